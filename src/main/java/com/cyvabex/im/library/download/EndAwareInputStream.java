package com.cyvabex.im.library.download;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Once the wrapped stream reports end of data, this stream keeps returning -1 without reading from
 * it again.
 */
public class EndAwareInputStream extends FilterInputStream {

    private boolean ended = false;

    public EndAwareInputStream(final InputStream inner) {
        super(inner);
    }

    /**
     * FilterInputStream.read(byte[]) routes through this overload, but read() and skip() still
     * reach the inner stream.
     */
    @Override
    public int read(final byte[] buffer, final int offset, final int count) throws IOException {
        if (!ended) {
            int bytesRead = super.read(buffer, offset, count);
            if (bytesRead != -1) {
                return bytesRead;
            }
            // We mark the end of the stream and prevent future reads.
            ended = true;
        }
        // Once ended, super.read() is not called again.
        return -1;
    }

}
