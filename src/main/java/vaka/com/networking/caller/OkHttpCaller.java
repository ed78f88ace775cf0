/*
 * Sends the app's HTTP requests through OkHttp and reports results to HttpCallback hooks, which
 * run on OkHttp's background threads. Every API call funnels into the private call(Request, ...),
 * which enqueues the request and retries once after a 400 or 404. The authenticated path builds a
 * bearer header from the callback's AuthInfo, inspects the JSON reply and, on an invalid or
 * expired token, refreshes the token and resends a rebuilt request. A static flag shared by all
 * instances lets only one refresh run at a time while other callers block until it clears.
 * Downloads run synchronously on the calling thread.
 */
package vaka.com.networking.caller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpCaller extends HttpCaller {
    /**
     * Default user-agent, static so setUA on any instance changes it for all; requests use it only
     * while mHeader is null.
     */
    private static String USER_AGENT_STR = "ANDROID_CLOUD_STORAGE";

    /**
     * Each instance builds its own client and so its own connection pool.
     */
    protected OkHttpClient client = null;

    /**
     * The pool keeps at most 5 idle connections, each for 5 seconds; the default constructor waits
     * up to 180 seconds to connect, read and write.
     */
    private static final int MAX_IDLE_CONNECTIONS = 5;
    private static final int KEEP_ALIVE_DURATION_SECOND = 5;
    private static final int CONNECTION_TIMEOUT_SECOND = 180;
    private static final int READ_TIMEOUT_SECOND = 180;
    private static final int WRITE_TIMEOUT_SECOND = 180;

    /**
     * True while a token refresh request is in flight, across all instances; each outcome hook of
     * that request clears it.
     */
    private static final AtomicBoolean sRefreshingToken = new AtomicBoolean(false);

    /**
     * OkHttp's own connection retries are turned off, so a failed connection reaches
     * onConnectionFailure; the only retry is the 400/404 one in call(Request, ...).
     */
    public OkHttpCaller() {
        client = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT_SECOND, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .writeTimeout(WRITE_TIMEOUT_SECOND, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECOND, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(MAX_IDLE_CONNECTIONS, KEEP_ALIVE_DURATION_SECOND, TimeUnit.SECONDS))
                .build();
    }

    /**
     * Same client with caller-chosen timeouts in seconds; the pool limits stay fixed.
     */
    public OkHttpCaller(int connectionTimeOutSecond, int readTimeOutSecond, int writeTimeOutSecond) {
        client = new OkHttpClient.Builder()
                .connectTimeout(connectionTimeOutSecond, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .writeTimeout(writeTimeOutSecond, TimeUnit.SECONDS)
                .readTimeout(readTimeOutSecond, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(MAX_IDLE_CONNECTIONS, KEEP_ALIVE_DURATION_SECOND, TimeUnit.SECONDS))
                .build();
    }

    @Override
    public void setUA(String appId, String appVersion, String system) {
        // For example appVersion 2.1, appId app and system android give
        // ANDROID_CIRCLE/2.1/app/android.
        USER_AGENT_STR = "ANDROID_CIRCLE/" + appVersion + "/" + appId + "/" + system;
    }

    /**
     * Blocks until the whole body has been written, so it must run off the main thread. width and
     * height are not used. Returns false, saving nothing, when the server answers with an error
     * status.
     */
    public boolean download(String imageUrl, int width, int height, File saveFile) throws IOException {
        Request request = new Request.Builder()
                .url(imageUrl)
                .addHeader("user-agent", (mHeader == null) ? USER_AGENT_STR : mHeader)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return false;
            // An IOException while opening the file or copying propagates after the streams and
            // response close, leaving any bytes already written in the file.
            try (InputStream is = response.body().byteStream();
                 OutputStream os = new BufferedOutputStream(new FileOutputStream(saveFile))) {
                byte data[] = new byte[1024];
                int count;

                while ((count=is.read(data))!=-1) {
                    os.write(data, 0, count);
                }
            }
        }

        return true;
    }

    /**
     * Blocks the calling thread, buffers the whole body in memory, then decodes it twice: once for
     * its size and once scaled down. Only width guides the scaling; height is not read. Returns
     * null when decoding throws.
     */
    public Bitmap download(String imageUrl, int width, int height) throws IOException {

        Bitmap bitmap = null;
        Request request = new Request.Builder()
                .url(imageUrl)
                .addHeader("user-agent", (mHeader == null) ? USER_AGENT_STR : mHeader)
                .build();

        Response response = client.newCall(request).execute();
        InputStream is = response.body().byteStream();

        final int bufferSize = 1024;
        int rd;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[bufferSize];
        // The finally closes the stream and body even if reading fails; that IOException then
        // reaches the caller.
        try {
            while((rd = is.read(buf)) >= 0) {
                baos.write(buf, 0, rd);
            }
        } finally {
            is.close();
            response.body().close();
        }

        byte[] byteArr = baos.toByteArray();

        // Two streams over the same bytes, because the bounds-only decode consumes the first.
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArr);
        ByteArrayInputStream bais2 = new ByteArrayInputStream(byteArr);
        try {


            BitmapFactory.Options dbo = new BitmapFactory.Options();
            // With inJustDecodeBounds set the decoder fills outWidth and outHeight without
            // allocating pixels and returns null.
            dbo.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeStream(bais, null, dbo);

            // Halve the sample size until the image fits the requested width
            int scale = 1;
            // scale doubles while the width after one more halving would still reach the requested
            // width, so the decoded image stays roughly at or above it. For example outWidth 1000
            // and width 300: 1000/1/2 = 500 ≥ 300 gives 2, then 1000/2/2 = 250 < 300 stops,
            // decoding about 500 pixels wide.
            if (dbo.outWidth > width) {
                scale = 1;
                while (dbo.outWidth / scale / 2 >= width) {
                    scale *= 2;
                }
            }

            // A body that is not an image leaves outWidth at -1, so scale stays 1 and the second
            // decode returns null.
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // A power of two, so the decoder keeps one source pixel in scale along each direction.
            o2.inSampleSize = scale;
            dbo.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(bais2, null, o2);
        }
        catch(Exception e)
        {
            // Any decode exception yields null rather than propagating.
            e.printStackTrace();
            response.body().close();
            return null;
        }
        return bitmap;
    }

    @Override
    public void call(String api, String[][] para, int type, HttpCallback callback) {

        // Plain calls carry no token, so the Authorization header is a bare "Bearer ". A type
        // other than GET or POST fails at once, on the caller's thread, with code -1 and no
        // request sent.
        Request request = null;
        if (type == TYPE_GET) {
            request = createGetRequest(api, para, null);
        } else if (type == TYPE_POST) {
            request = createPostRequest(api, para, null);
        } else {
            callback.onRequestFailure(-1);
            return;
        }

        call(request, callback);
    }

    /**
     * Keys are appended raw and values URL-encoded as UTF-8, null becoming empty; every pair ends
     * with &. For example {{"q","a b"},{"n",null}} gives api?q=a+b&n=& and a null para gives api?.
     */
    private Request createGetRequest(String api, String[][] para, AuthInfo authInfo) {
        String query = "";

        if (para != null)
            for (String[] arrStr : para) {
                try {
                    query += arrStr[0] + "=" + (arrStr[1] == null ? "" : URLEncoder.encode(arrStr[1], "UTF-8")) + "&";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        String accessToken = authInfo == null ? null : authInfo.accessToken;
        accessToken = accessToken == null ? "" : accessToken;

        Request request = new Request.Builder()
                .url(api + "?" + query)
                .addHeader("user-agent", (mHeader == null) ? USER_AGENT_STR : mHeader)
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();
        return request;
    }

    /**
     * Form-encoded POST; para must not be null since it is iterated, and a null value is sent as
     * an empty field.
     */
    private Request createPostRequest(String api, String[][] para, AuthInfo authInfo) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (String[] arrStr : para) {
            formBuilder.add(arrStr[0], arrStr[1] == null ? "" : arrStr[1]);
        }
        RequestBody formBody = formBuilder.build();

        String accessToken = authInfo == null ? null : authInfo.accessToken;
        accessToken = accessToken == null ? "" : accessToken;

        Request request = new Request.Builder()
                .url(api)
                .post(formBody)
                .addHeader("user-agent", (mHeader == null) ? USER_AGENT_STR : mHeader)
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();
        return request;
    }

    /**
     * Multipart POST; para and files must not be null. Files that are null or absent on disk are
     * skipped without notice, and each remaining file is sent under its own file name with the
     * given media type.
     */
    private Request createPostRequest(String api, String[][] para, ArrayList<FileParam> files, AuthInfo authInfo) {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] keyVal : para) {
            bodyBuilder.addFormDataPart(keyVal[0], keyVal[1]);
        }
        for (FileParam fileParam : files) {
            if (fileParam.fileToUpload == null || !fileParam.fileToUpload.exists()) {
                continue;
            }
            bodyBuilder.addFormDataPart(fileParam.paramName, fileParam.fileToUpload.getName()
                    , RequestBody.create(MediaType.parse(fileParam.fileType), fileParam.fileToUpload));
        }

        String accessToken = authInfo == null ? null : authInfo.accessToken;
        accessToken = accessToken == null ? "" : accessToken;
        MultipartBody body = bodyBuilder.build();
        Request req = new Request.Builder()
                .url(api)
                .post(body)
                .addHeader("user-agent", (mHeader == null) ? USER_AGENT_STR : mHeader)
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();
        return req;
    }

    /**
     * Any type but GET builds a POST, multipart only when files is non-empty; used to rebuild a
     * request with fresh credentials after a token refresh.
     */
    private Request createRequest(int type, String api, String[][] para, ArrayList<FileParam> files, AuthInfo authInfo) {
        Request request = null;
        if (type == TYPE_GET) {
            request = createGetRequest(api, para, authInfo);
        } else {
            if (files != null && files.size() > 0) {
                request = createPostRequest(api, para, files, authInfo);
            } else {
                request = createPostRequest(api, para, authInfo);
            }
        }

        return request;
    }

    @Override
    public void post(String api, String[][] para, ArrayList<FileParam> files, HttpCallback callback) {
        // Always multipart and without a token, so files must not be null.
        call(createPostRequest(api, para, files, null), callback);
    }

    /**
     * isFinal is empty on the first attempt and set on the retry, so a request is resent at most
     * once. Results arrive on an OkHttp thread; callbacks that touch views must switch threads
     * themselves.
     */
    private void call(Request request, HttpCallback callback, Boolean... isFinal) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onConnectionFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    int code = response.code();
                    // Retry once after a short delay on 400/404
                    if ((isFinal == null || isFinal.length == 0) && (code == 400 || code == 404)) {
                        response.body().close();
                        try {
                            // The one-second pause blocks this OkHttp thread; the same Request is
                            // then resent, and a second failure of any status goes to
                            // onRequestFailure.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        call(request, callback, true);
                    } else {
                        response.body().close();
                        callback.onRequestFailure(code);
                    }
                } else {
                    try {
                        // The whole body is read as a string before closing; a read error is
                        // reported through onResponseBodyFailure instead.
                        String jsonData = response.body().string();
                        response.body().close();
                        callback.onResponse(jsonData);
                    } catch (IOException e) {
                        callback.onResponseBodyFailure(e);
                    }
                }
            }
        });
    }

    /**
     * Reads credentials once from the callback to build the first request. Failures pass through
     * unchanged; a 2xx reply must be a JSON object with a status field. A reply that is not such
     * an object, or a non-OK reply without code, throws inside the try and is reported through
     * onParseJsonError.
     */
    private void callWTR(String api,
                         String[][] para,
                         ArrayList<FileParam> files,
                         int type,
                         AuthHttpCallback callback) {
        if (type != TYPE_GET && type != TYPE_POST) {
            callback.onRequestFailure(-1);
            return;
        }

        AuthInfo tokenInfo = callback.getAuthInfo();
        Request request = null;
        if (type == TYPE_GET) {
            request = createGetRequest(api, para, tokenInfo);
        } else {
            if (files != null && files.size() > 0) {
                request = createPostRequest(api, para, files, tokenInfo);
            } else {
                request = createPostRequest(api, para, tokenInfo);
            }
        }

        call(request, new HttpCallback() {
            @Override
            public void onConnectionFailure(IOException e) {
                callback.onConnectionFailure(e);
            }

            @Override
            public void onRequestFailure(int responseCode) {
                callback.onRequestFailure(responseCode);
            }

            @Override
            public void onParseJsonError(Exception e, String response) {
                callback.onParseJsonError(e, response);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JsonObject result = (JsonObject) (new JsonParser()).parse(response);
                    if ("OK".equals(result.get("status").getAsString())) {
                        callback.onResponse(response);
                    } else {
                        // Non-OK replies with other codes still go to onResponse, so the caller
                        // checks status itself.
                        String code = result.get("code").getAsString();
                        // refreshToken may block this OkHttp thread while another refresh
                        // finishes.
                        if (code != null && (code.equals("INVALID_TOKEN") || code.equals("INVALID_EXPIRED_TOKEN"))) {
                            // refresh token when EXPIRED or INVALID
                            refreshToken(tokenInfo, new RefreshTokenCallback(callback) {
                                @Override
                                public void onTokenRefreshedByOthers() {
                                    // The retry reads getAuthInfo again so it carries the token
                                    // the other refresh stored, and its reply goes straight to the
                                    // caller's callback, so it is not checked for token errors and
                                    // no second refresh follows.
                                    AuthInfo authInfo = callback.getAuthInfo();
                                    Request request = createRequest(type, api, para, files, authInfo);
                                    call(request, callback);
                                }
                                @Override
                                public void onTokenRefreshed() {
                                    // If getAuthInfo throws, the error is reported and the request
                                    // is still resent with a fresh AuthInfo whose token is null,
                                    // giving an empty bearer token.
                                    AuthInfo authInfo = new AuthInfo();
                                    try {
                                        authInfo = callback.getAuthInfo();
                                    }
                                    catch(Exception e)
                                    {
                                        callback.onParseJsonError(e,"onTokenRefreshed");
                                    }
                                    // Rebuilt after onAccessTokenChange has run, so it sees the
                                    // new token if the callback stored it.
                                    Request request = createRequest(type, api, para, files, authInfo);
                                    call(request, callback);
                                }
                            });

                        } else {
                            callback.onResponse(response);
                        }
                    }
                } catch (Exception e) {
                    callback.onParseJsonError(e, response);
                }
            }

            @Override
            public void onResponseBodyFailure(IOException e) {
                callback.onResponseBodyFailure(e);
            }
        });
    }

    @Override
    public void postWTR(String api, String[][] para, ArrayList<FileParam> files, AuthHttpCallback callback) {
        // POST, multipart when files is non-empty.
        callWTR(api, para, files, TYPE_POST, callback);
    }

    @Override
    public void callWTR(String api, String[][] para, int type, AuthHttpCallback callback) {
        // No files, so a POST here is form-encoded.
        callWTR(api, para, null, type, callback);
    }

    /**
     * Blocks the calling thread while another refresh is running, so it belongs off the main
     * thread.
     */
    @Override
    public void refreshToken(AuthHttpCallback callback) {
        // Success, whether the token was refreshed here or by another caller, is signalled as
        // onResponse(""). Failures arrive through onRefreshTokenFailure, an unreadable reply through
        // onParseJsonError.
        refreshToken(callback.getAuthInfo(), new RefreshTokenCallback(callback) {
            @Override
            public void onTokenRefreshedByOthers() {
                callback.onResponse("");
            }

            @Override
            public void onTokenRefreshed() {
                callback.onResponse("");
            }
        });

    }

    @Override
    public void refreshToken(AuthInfo authInfo, HttpCallback callback) {
        // The cast makes a RefreshTokenCallback a requirement; any other HttpCallback throws
        // ClassCastException.
        final RefreshTokenCallback refreshCallback = (RefreshTokenCallback) callback;
        // Another refresh is in progress: wait for it instead of starting a new one. Checking and
        // setting the flag is one atomic step, so two callers cannot both start a refresh.
        if (!sRefreshingToken.compareAndSet(false, true)) {
            // Polls every 500 ms on the calling thread, then reports onTokenRefreshedByOthers
            // whether that other refresh succeeded or failed.
            while (sRefreshingToken.get()) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
            refreshCallback.onTokenRefreshedByOthers();
            return;
        }


        // Sent as a form POST to refreshTokenApi through the plain call, so without a bearer token
        // and with the 400/404 retry.
        String[][] para = {
                {"deviceId", authInfo.deviceId},
                {"refreshToken", authInfo.refreshToken}
        };

        // Each hook forwards first and clears the flag after, so waiters resume only once
        // onAccessTokenChange and onTokenRefreshed have run for a successful refresh.
        call(authInfo.refreshTokenApi, para, TYPE_POST, new HttpCallback() {
            @Override
            public void onConnectionFailure(IOException e) {
                refreshCallback.onConnectionFailure(e);
                sRefreshingToken.set(false);
            }

            @Override
            public void onRequestFailure(int responseCode) {
                refreshCallback.onRequestFailure(responseCode);
                sRefreshingToken.set(false);
            }

            @Override
            public void onResponse(String response) {
                refreshCallback.onResponse(response);
                sRefreshingToken.set(false);
            }

            @Override
            public void onResponseBodyFailure(IOException e) {
                refreshCallback.onResponseBodyFailure(e);
                sRefreshingToken.set(false);
            }

            @Override
            public void onParseJsonError(Exception e, String response) {
                refreshCallback.onParseJsonError(e, response);
                sRefreshingToken.set(false);
            }
        });
    }

    /**
     * Maps the refresh request's outcome onto the caller's hooks: connection and body-read errors
     * become onRefreshTokenFailure(e, 0, null), an error status onRefreshTokenFailure(null, code,
     * null), and a non-OK reply onRefreshTokenFailure(null, 0, body). Subclasses decide what
     * follows a success.
     */
    private abstract class RefreshTokenCallback extends HttpCallback {
        private AuthHttpCallback mCallerCallback = null;

        public RefreshTokenCallback(AuthHttpCallback callback) {
            mCallerCallback = callback;
        }

        @Override
        public void onConnectionFailure(IOException e) {
            mCallerCallback.onRefreshTokenFailure(e, 0, null);
        }

        @Override
        public void onParseJsonError(Exception e, String response) {
            mCallerCallback.onParseJsonError(e, response);
        }

        @Override
        public void onRequestFailure(int responseCode) {
            mCallerCallback.onRefreshTokenFailure(null, responseCode, null);
        }

        /**
         * Expects {"status":"OK","result":{"token":...}}; the token goes to onAccessTokenChange
         * before onTokenRefreshed so a resend built there can read it. An exception thrown by
         * either hook is caught below too and reported as a JSON error.
         */
        @Override
        public void onResponse(String response) {
            try {
                JsonObject result = (JsonObject) (new JsonParser()).parse(response);
                if ("OK".equals(result.get("status").getAsString())) {
                    JsonObject jsonResult = result.getAsJsonObject("result");
                    String accessToken = jsonResult.get("token").getAsString();
                    mCallerCallback.onAccessTokenChange(accessToken);
                    onTokenRefreshed();
                } else {
                    mCallerCallback.onRefreshTokenFailure(null, 0, response);
                }
            } catch (Exception e) {
                // A body that is not JSON, or lacks the token, fails the refresh like callWTR's
                // replies do.
                onParseJsonError(e, response);
            }
        }

        @Override
        public void onResponseBodyFailure(IOException e) {
            mCallerCallback.onRefreshTokenFailure(e, 0, null);
        }

        /**
         * Called after waiting out another caller's refresh, without checking its result.
         */
        public abstract void onTokenRefreshedByOthers();
        /**
         * Called after this refresh succeeded and the new token was passed on.
         */
        public abstract void onTokenRefreshed();
    }

}
