/*
 * Turns each outcome of an authenticated HTTP call into either a success call to the subclass or
 * one AppError passed to the optional CommonCallback's onFail. Connection, HTTP status, body-read,
 * token-refresh and JSON-parse failures, and JSON bodies whose status is not OK, each become an
 * AppError with a type and a numeric code. Token storage and lookup go through UserService with
 * the application given to the constructor. The constructor logs the request. When Config printLog
 * is on, it also records a start time that the connection-failure and response hooks turn into an
 * elapsed duration.
 */
package com.pelterel.cloudstorage.ApiManager;

import com.rensaren.Config;
import com.pelterel.cloudstorage.CloudStorageApplication;
import com.pelterel.cloudstorage.Common.AppError;
import com.pelterel.cloudstorage.GreenDao.Service.UserService;
import com.pelterel.cloudstorage.LogManager.MyLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

import vaka.com.networking.caller.AuthHttpCallback;
import vaka.com.networking.caller.AuthInfo;

public abstract class APICallback extends AuthHttpCallback {

    private String mApi = null;

    private CommonCallback mCallback = null;

    private boolean mIsJsonResult = true;

    /**
     * Holds the start timestamp until a response or connection failure, then the elapsed
     * milliseconds; it stays 0 while printLog is off.
     */
    private long mApiResponseTimeMs = 0;
    private CloudStorageApplication mApp;

    public APICallback(CloudStorageApplication app, String api, String[][] params, CommonCallback callback, boolean isJsonResult) {
        mApi = api;
        mCallback = callback;
        mIsJsonResult = isJsonResult;
        mApp = app;

        // Each param row must have at least two entries (key, value), or indexing throws; for
        // example {{"id","5"}} logs "      id=5\n".
        String httpParams = "";
        if (params != null) {
            for (String[] param : params) {
                httpParams += "      " + param[0] + "=" + param[1] + "\n";
            }
        }
        MyLog.INSTANCE.print(MyLog.INSTANCE.getAPI_REQUEST(), mApi + "\n" + httpParams);

        if (Config.INSTANCE.getPrintLog()) {
            mApiResponseTimeMs = System.currentTimeMillis();
        }
    }

    public APICallback(CloudStorageApplication app, String api, String[][] params, CommonCallback callback) {
        // Defaults to JSON mode, so the body's status field is checked before success is reported.
        this(app, api, params, callback, true);
    }

    @Override
    public void onAccessTokenChange(String newToken) {
        UserService.INSTANCE.updateAccessToken(mApp, newToken);
    }

    @Override
    public AuthInfo getAuthInfo() {
        return UserService.INSTANCE.getAuthInfo(mApp);
    }

    @Override
    public void onGotoRefreshToken() {
        MyLog.INSTANCE.print(MyLog.INSTANCE.getAPI_REQUEST(), mApi + " go to refresh token....");
    }

    @Override
    public void onConnectionFailure(IOException err) {
        String stacktrace = "";
        String msg = "";
        if (err != null) {
            StringWriter sw = new StringWriter();
            err.printStackTrace(new PrintWriter(sw));
            stacktrace = sw.toString();
            // A null error leaves both the log text and the AppError detail empty rather than
            // throwing.
            msg = err.getMessage() + ":\n" + stacktrace;
        }
        MyLog.INSTANCE.print(MyLog.INSTANCE.getAPI_REQUEST(), mApi + ": " + msg);

        if (mCallback != null) {
            // Network failures always carry code 1.
            mCallback.onFail(new AppError(AppError.Type.NETWORK_CONNECTION, mApi, 1, err != null ? err.getMessage() + ", " + err.toString() : ""));
        }

        if (Config.INSTANCE.getPrintLog()) {
            mApiResponseTimeMs = System.currentTimeMillis() - mApiResponseTimeMs;
        }
    }

    @Override
    public void onRequestFailure(int statusCode) {
        MyLog.INSTANCE.print(MyLog.INSTANCE.getAPI_REQUEST(), mApi + " fail: " + statusCode);

        if (mCallback != null) {
            mCallback.onFail(new AppError(AppError.Type.SERVER_REQUEST, mApi, statusCode, ""));
        }
    }

    @Override
    public void onResponse(String responseBody) {
        MyLog.INSTANCE.print(MyLog.INSTANCE.getAPI_REQUEST(), mApi + " return: " + responseBody);
        if (Config.INSTANCE.getPrintLog()) {
            mApiResponseTimeMs = System.currentTimeMillis() - mApiResponseTimeMs;
        }

        // In raw mode the body is handed over unchecked, so no status check or JSON parsing
        // happens.
        if (!mIsJsonResult) {
            onAPIReturnOK(responseBody);
            return;
        }

        // The type starts as JSON_INVALID so a parse exception is reported that way; it is
        // switched to UI_ERROR just before onAPIReturnOK, so an exception thrown by the subclass's
        // handler lands in the same catch with a different type.
        AppError.Type errType = AppError.Type.JSON_INVALID;
        try {
            JSONObject json = new JSONObject(responseBody);
            // A missing status reads as "" and counts as a failure; for example
            // {"status":"FAIL","code":"INVALID_MSISDN"} yields INVALID_MSISDN with code 24.
            if (!"OK".equals(json.optString("status", ""))) {
                String code = json.optString("code", "");
                // Known codes map to fixed numbers (proxy 8, MSISDN 24, subscription 25, balance
                // 26, file name length 27, pending deprovision 34); any other code falls to
                // API_RETURN with code 4 and the raw code as detail.
                if (code.equals("INVALID_PROXY_ERROR")) {
                    String result = "";
                    try {
                        result = json.optString("result", "");
                    } catch (Exception e) {
                    }
                    AppError err = new AppError(AppError.Type.INVALID_PROXY_ERROR, mApi, 8, result);
                    if (mCallback != null) {
                        mCallback.onFail(err);
                    }
                } else if (code.equals("INVALID_MSISDN")) {
                    if (mCallback != null) {
                        mCallback.onFail(new AppError(AppError.Type.INVALID_MSISDN, mApi, 24, "INVALID_MSISDN"));
                    }
                } else if (code.equals("INVALID_SERVICE_SUBSCRIBED")) {
                    if (mCallback != null) {
                        mCallback.onFail(new AppError(AppError.Type.INVALID_SERVICE_SUBSCRIBED, mApi, 25, "INVALID_SERVICE_SUBSCRIBED"));
                    }
                } else if (code.equals("INVALID_INSUFFICIENT_BALANCE")) {
                    if (mCallback != null) {
                        mCallback.onFail(new AppError(AppError.Type.INVALID_INSUFFICIENT_BALANCE, mApi, 26, "INVALID_INSUFFICIENT_BALANCE"));
                    }
                } else if (code.equals("INVALID_FILE_NAME_LENGTH")) {
                    if (mCallback != null) {
                        mCallback.onFail(new AppError(AppError.Type.INVALID_FILE_NAME_LENGTH, mApi, 27, "INVALID_FILE_NAME_LENGTH"));
                    }
                } else if(code.equals("INVALID_PEND_DEPROVISION")){
                    if (mCallback != null) {
                        mCallback.onFail(new AppError(AppError.Type.HAS_PENDING_DEACTIVATE_PLAN_IN_SMC, mApi, 34, "HAS_PENDING_DEACTIVATE_PLAN_IN_SMC"));
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onFail(new AppError(AppError.Type.API_RETURN, mApi, 4, json.optString("code", "")));
                    }
                }
                // Returning here keeps a failed status from ever reaching onAPIReturnOK.
                return;
            }
            errType = AppError.Type.UI_ERROR;
            onAPIReturnOK(responseBody);
        } catch (Exception ex) {
            ex.printStackTrace();
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();
            if (mCallback != null) {
                // Exceptions get code 0, with the stack trace prefixed by the method name as
                // detail.
                mCallback.onFail(new AppError(errType, mApi, 0, "APICallback.onResponse: " + stacktrace));
            }
        }
    }

    @Override
    public void onResponseBodyFailure(IOException err) {
        // Only the exception message is logged here, without the API name.
        MyLog.INSTANCE.print(MyLog.INSTANCE.getAPI_REQUEST(), err == null ? "" : err.getMessage());

        if (mCallback != null) {
            mCallback.onFail(new AppError(AppError.Type.RESPONSE_BODY, mApi, 0, err != null ? err.getMessage() : ""));
        }
    }

    @Override
    public void onRefreshTokenFailure(IOException err, int statusCode, String responseBody) {
        // The exception message is preferred over the response body; if both are null the detail
        // is empty, and the refresh call's status code is passed through unchanged.
        String message = "";
        if (err != null) {
            message = err.getMessage();
        } else if (responseBody != null) {
            message = responseBody;
        }
        if (mCallback != null) {
            mCallback.onFail(new AppError(AppError.Type.REFRESH_TOKEN, mApi, statusCode, message));
        }
    }

    @Override
    public void onParseJsonError(Exception ex, String responseBody) {
        // With a null exception only the prefix is logged and the body is left out.
        MyLog.INSTANCE.print(MyLog.INSTANCE.getAPI_REQUEST(), "onParseJsonError:" + (ex == null ? "" : ex.getMessage() + "\nBy " + mApi + ", response body:\n" + responseBody));

        if (mCallback != null) {
            mCallback.onFail(new AppError(AppError.Type.RESPONSE_BODY, mApi, 0, ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Receives the unparsed body string, in JSON mode only after its status was "OK".
     */
    public abstract void onAPIReturnOK(String result);
}
