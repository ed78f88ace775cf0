/*
 * Replacement for net.gotev:uploadservice-okhttp, which no registry serves: the HTTP stack the
 * uploads are sent on, an OkHttpClient.
 */
package net.gotev.uploadservice.okhttp;

import okhttp3.OkHttpClient;

public class OkHttpStack {
    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
