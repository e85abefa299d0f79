/*
 * Declares JNI entry points for token exchange, user info, logout, device-login recording and
 * login; each returns a String result to its Java caller.
 */
package com.solvevia.vietidsdk;

public class VietIdAuthentication {
    public static native String getToken(String clientKey, String appKey, String redirectUri, String code, boolean isLive);

    public static native String getUserInfo(String token, boolean isLive);

    public static native String logout(boolean isLive);

    /**
     * hash carries the signature checkSession builds from these same fields.
     */
    public static native String saveDeviceLogin(String deviceId, String accessToken, String clientKey
            , String platform, String time, String sdkVersion, String appVersion, String hash);

    public static native String login(String clientKey, boolean env, String type, boolean loginApple, String token,
                                      String actions, String actionLabel, String key1, String session, String data);

}
