/*
 * Result hooks for one HTTP call: the body on success, else a hook for connection, body-read,
 * status or JSON failure.
 */
package vaka.com.networking.caller;

import java.io.IOException;

public abstract class HttpCallback {
    public abstract void onResponse(String response);
    public abstract void onConnectionFailure(IOException e) ;
    public abstract void onResponseBodyFailure(IOException e);
    public abstract void onRequestFailure(int responseCode);
    public abstract void onParseJsonError(Exception e, String response);
}
