/*
 * Extends the plain HTTP result hooks with what an authenticated call needs: the caller supplies
 * current credentials through getAuthInfo, receives a new access token through
 * onAccessTokenChange, and hears of a failed token refresh through onRefreshTokenFailure.
 */
package vaka.com.networking.caller;

import java.io.IOException;

public abstract class AuthHttpCallback extends HttpCallback {

    public abstract void onResponse(String response);
    public abstract void onConnectionFailure(IOException e) ;
    public abstract void onResponseBodyFailure(IOException e);
    public abstract void onRequestFailure(int responseCode);
    public abstract void onParseJsonError(Exception e, String response);
    public abstract void onRefreshTokenFailure(IOException e, int responseCode, String response);
    public abstract AuthInfo getAuthInfo();
    public abstract void onAccessTokenChange(String accessToken);
    public abstract void onGotoRefreshToken();
}
