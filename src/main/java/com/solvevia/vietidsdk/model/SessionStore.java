/*
 * Holds one access token and moves it between a JSON token response and a private
 * SharedPreferences file, kept under the access_token key in both.
 */
package com.solvevia.vietidsdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStore {
    public static final String PREFS = "vietid_session", KEY_ACCESS_TOKEN = "access_token";
    public final String accessToken;

    public SessionStore(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    // The token response; null for text that is not JSON
    public static SessionStore parse(String response) {
        try {
            // A JSON object without access_token still yields a session, with an empty token, so a
            // non-null result does not mean a token came back.
            return new SessionStore(new JSONObject(response).optString(KEY_ACCESS_TOKEN, ""));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void save(Context context, SessionStore session) {
        prefs(context).edit().putString(KEY_ACCESS_TOKEN, session.getAccessToken()).apply();
    }

    public static SessionStore load(Context context) {
        // Never returns null: with nothing saved the token is the empty string.
        return new SessionStore(prefs(context).getString(KEY_ACCESS_TOKEN, ""));
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
