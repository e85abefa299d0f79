/*
 * STAND-IN, not the real thing: VietIdAuthentication's native methods are the maker's native
 * library and its sign-in server, which can't be had here. This Robolectric shadow answers them
 * instead, each answer computed from its arguments. Listed in robolectric.properties (shadows=).
 */
package com.solvevia.vietidsdk;

import static org.json.JSONObject.quote;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

@Implements(VietIdAuthentication.class)
public class ShadowVietIdAuthentication {
    // What the last device-login report sent: deviceId, accessToken, clientKey, platform, time, sdkVersion, appVersion, hash
    public static String[] lastDeviceLogin;

    @Implementation
    protected static String login(String clientKey, boolean env, String type, boolean loginApple, String token,
                                  String actions, String actionLabel, String key1, String session, String data) {
        return "https://oauth." + (env ? "idservice2" : "idservice") + ".example/login?client_key="
                + URLEncoder.encode(clientKey, StandardCharsets.UTF_8) + "&type=" + URLEncoder.encode(type, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static String getToken(String clientKey, String appKey, String redirectUri, String code, boolean isLive) {
        if (clientKey == null || clientKey.isEmpty() || code == null || code.isEmpty()) {
            return "{\"error\": \"invalid_request\", \"error_description\": \"client key and code are required\"}";
        }
        String token = UUID.nameUUIDFromBytes((clientKey + ":" + appKey + ":" + code).getBytes(StandardCharsets.UTF_8)).toString();
        return "{\"access_token\": " + quote(token) + ", \"token_type\": \"Bearer\"}";
    }

    @Implementation
    protected static String getUserInfo(String token, boolean isLive) {
        String id = UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
        return "{\"user_id\": " + quote(id) + ", \"access_token\": " + quote(token) + "}";
    }

    @Implementation
    protected static String logout(boolean isLive) {
        return "{\"status\": \"logged_out\", \"live\": " + isLive + "}";
    }

    @Implementation
    protected static String saveDeviceLogin(String deviceId, String accessToken, String clientKey, String platform,
                                            String time, String sdkVersion, String appVersion, String hash) {
        lastDeviceLogin = new String[]{deviceId, accessToken, clientKey, platform, time, sdkVersion, appVersion, hash};
        return "{\"status\": \"saved\", \"device_id\": " + quote(deviceId) + "}";
    }
}
