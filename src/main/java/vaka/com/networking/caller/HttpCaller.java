/*
 * Declares the network operations the app relies on, plain and authenticated calls, multipart
 * posts, token refresh and downloads, so OkHttpCaller and DummyHttpCaller can be used
 * interchangeably. It also holds the optional custom user-agent that implementations read when
 * building requests.
 */
package vaka.com.networking.caller;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class HttpCaller {
    /**
     * Request type codes for call and callWTR; OkHttpCaller rejects any other value with
     * onRequestFailure(-1).
     */
    public static final int TYPE_POST = 1;
    public static final int TYPE_GET = 2;

    public abstract void setUA(String appId, String appVersion, String system);
    public abstract boolean download(String imageUrl, int width, int height, File saveFile) throws IOException;
    public abstract Bitmap download(String imageUrl, int width, int height) throws IOException;
    public abstract void call(String api, String[][] para, int type, HttpCallback callback);
    public abstract void refreshToken(AuthInfo authInfo, HttpCallback callback);
    public abstract void refreshToken(AuthHttpCallback callback);
    public abstract void post(String api, String[][] para, ArrayList<FileParam> files, HttpCallback callback);
    public abstract void postWTR(String api, String[][] para, ArrayList<FileParam> files, AuthHttpCallback callback);
    public abstract void callWTR(String api, String[][] para, int type, AuthHttpCallback callback);


    // Custom user-agent header; overrides the default when set
    protected String mHeader = null;

    public void setHeader(String header) {
        mHeader = header;
    }
}
