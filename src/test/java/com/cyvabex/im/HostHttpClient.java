package com.cyvabex.im;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part: Android's Apache client (DefaultHttpClient) takes each request's route from the
 * JVM's ProxySelector, as a phone's proxy setting; the upstream httpclient that stands for it on
 * this class path reads a proxy only from the request's params. This gives it Android's route
 * planner, so this machine's proxy setting reaches the app's Apache-client requests too.
 */
@Implements(value = AbstractHttpClient.class, isInAndroidSdk = false)
public class HostHttpClient {
    @RealObject
    private AbstractHttpClient client;

    @Implementation
    protected HttpRoutePlanner createHttpRoutePlanner() {
        return new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), null);
    }
}
