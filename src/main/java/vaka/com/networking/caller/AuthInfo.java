/*
 * Mutable credentials read when building authenticated requests and refreshing tokens; every field
 * starts null.
 */
package vaka.com.networking.caller;

public class AuthInfo {
    public String refreshTokenApi = null;
    public String userId = null;
    public String deviceId = null;
    public String accessToken = null;
    public String refreshToken = null;
}
