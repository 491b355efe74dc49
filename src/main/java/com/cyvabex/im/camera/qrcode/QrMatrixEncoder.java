/*
 * Encodes text as a QR code with ZXing's Encoder and renders it into a BitMatrix scaled to the
 * requested size. The bitmap is returned together with the QR version that Encoder picked.
 * encodeWithVersion checks its arguments, reads error correction and margin from the hints,
 * encodes, then hands the code to renderResult.
 */
package com.cyvabex.im.camera.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.HashMap;
import java.util.Map;

/**
 * ZXing's QRCodeWriter that also hands back the QR version chosen: the result map holds the
 * BitMatrix under 1001 and the Version under 1002.
 */
public class QrMatrixEncoder {

    /**
     * Default margin in modules on each side, used unless the MARGIN hint is given.
     */
    private static final int QUIET_ZONE_SIZE = 4;

    public Map<Integer, Object> encodeWithVersion(String contents, BarcodeFormat format, int width, int height,
                                                  Map<EncodeHintType, ?> hints) throws WriterException {
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }
        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }
        // Zero is allowed: the output then takes the size of the code plus its margin.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }

        // Hint values are read through toString, so ERROR_CORRECTION accepts an enum constant or
        // its name and MARGIN an Integer or a numeric string; anything else throws.
        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = QUIET_ZONE_SIZE;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
        }

        // The hints also reach Encoder, which reads others from them, such as the character set.
        QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
        Map<Integer, Object> result = new HashMap<>();
        result.put(1001, renderResult(code, width, height, quietZone));
        result.put(1002, code.getVersion());
        return result;
    }

    // As QRCodeWriter.renderResult: each module scaled to whole pixels and centred.
    private static BitMatrix renderResult(QRCode code, int width, int height, int quietZone) {
        ByteMatrix input = code.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        int qrWidth = inputWidth + (quietZone * 2);
        int qrHeight = inputHeight + (quietZone * 2);
        // The output is never smaller than the code plus its margin.
        int outputWidth = Math.max(width, qrWidth);
        int outputHeight = Math.max(height, qrHeight);

        // Largest whole-pixel module size fitting both axes: a 21-module code with margin 4 asked
        // for at 200x200 gives qrWidth 29 and multiple 6, so the code spans 126 pixels and starts
        // 37 pixels from the left.
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // The margin is not painted; it becomes part of the empty centring padding.
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);
        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                // Only dark modules are painted; a new BitMatrix starts all light.
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }
        return output;
    }
}
