package com.cyvabex.im.library.fresco;

import com.facebook.imagepipeline.producers.HttpUrlConnectionNetworkFetcher;

/**
 * The network fetcher of the image pipeline: downloads over HttpURLConnection.
 */
public class ContactStore extends HttpUrlConnectionNetworkFetcher {

    public ContactStore() {
        super();
    }
}
