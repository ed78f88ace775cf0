/*
 * Answers API calls from text files in the app's assets instead of the network, calling the
 * callback's onResponse at once on the caller's thread. Every call, post and authenticated variant
 * goes through getDummyApiResult, which keeps a per-name counter so repeated calls to one API read
 * a sequence of different files. Token refresh with an AuthInfo always answers "OK", the
 * callback-only refresh calls nothing, and the downloads report true or null without fetching
 * anything.
 */
package vaka.com.networking.caller;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class DummyHttpCaller extends HttpCaller {
    private Context mContext = null;
    private HashMap<String, Integer> mApiCount = null;

    public DummyHttpCaller(Context context) {
        mContext = context;
    }

    @Override
    public void setUA(String appId, String appVersion, String system) {

    }

    @Override
    public void call(String api, String[][] params, int type, HttpCallback callback) {
        callback.onResponse(getDummyApiResult(api));
    }

    @Override
    public void refreshToken(AuthInfo authInfo, HttpCallback callback) {
        callback.onResponse("OK");
    }

    @Override
    public void refreshToken(AuthHttpCallback callback) {

    }

    @Override
    public void post(String api, String[][] params, ArrayList<FileParam> files, HttpCallback callback) {
        callback.onResponse(getDummyApiResult(api));
    }

    @Override
    public void postWTR(String api, String[][] params, ArrayList<FileParam> files, AuthHttpCallback callback) {
        callback.onResponse(getDummyApiResult(api));
    }

    @Override
    public void callWTR(String api, String[][] params, int type, AuthHttpCallback callback) {
        callback.onResponse(getDummyApiResult(api));
    }

    private String getDummyApiResult(String api) {
        if (api.endsWith(".do")) {
            api = api.substring(0, api.length() - 3);
        }
        if (api.endsWith(".php")) {
            api = api.substring(0, api.length() - 4);
        }
        if (api.contains("/")) {
            api = api.substring(api.lastIndexOf("/") + 1);
        }

        int count = 0;
        if (mApiCount == null) {
            mApiCount = new HashMap<>();
        }
        if (mApiCount.containsKey(api)) {
            count = mApiCount.get(api);
        }
        mApiCount.remove(api);
        mApiCount.put(api, count + 1);

        StringBuilder response = new StringBuilder();
        try {
            String apiPath = "dummy_api/" + api + count + ".txt";
            InputStream stream = mContext.getAssets().open(apiPath);
            Log.w("dummyAPi", apiPath);
            BufferedReader rd = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                response.append(line + "\n");
            }
            rd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response.toString();
    }

    @Override
    public boolean download(String url, int reqWidth, int reqHeight, File saveFile) throws IOException {
        return true;
    }

    @Override
    public Bitmap download(String url, int reqWidth, int reqHeight) throws IOException {
        return null;
    }
}
