/*
 * Keeps the host app's settings behind a static singleton: init wraps a Config in a new VietIdSdk
 * and stores it, and getInstance hands that object to later callers. The accessors only read the
 * Config, whose fields are final and set once in its constructor.
 */
package com.solvevia.vietidsdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class VietIdSdk {
    /**
     * Null before init runs; each init replaces it, so the last Config passed in wins.
     */
    public static VietIdSdk instance;
    public final Config config;

    public VietIdSdk(Config config) {
        this.config = config;
    }

    public static VietIdSdk init(Config config) {
        instance = new VietIdSdk(config);
        return instance;
    }

    public static VietIdSdk getInstance() {
        return instance;
    }

    public Config getConfig() {
        return config;
    }

    public boolean isSandbox() {
        return config.isSandbox();
    }

    public String getAppVersion() {
        Context context = config.getContext();
        try {
            // Looks up this app's own package and returns its versionName; a lookup failure
            // returns the empty string instead of throwing.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static class Config {
        public final Context context;
        public final String clientKey, appKeyValue, baseUrl;
        public final boolean sandbox;
        /**
         * Receives the sign-in outcome; the tests hand a recording callback here through init.
         */
        public final LoginCallback callback;

        public Config(Context context, String clientKey, String appKeyValue, String baseUrl,
                      boolean sandbox, LoginCallback callback) {
            this.context = context;
            this.clientKey = clientKey;
            this.appKeyValue = appKeyValue;
            this.baseUrl = baseUrl;
            this.sandbox = sandbox;
            this.callback = callback;
        }

        public Context getContext() {
            return context;
        }

        public String getClientKey() {
            return clientKey;
        }

        public String getAppKeyValue() {
            return appKeyValue;
        }

        // The redirect URI that the sign-in page returns to
        public String getBaseUrl() {
            return baseUrl;
        }

        public boolean isSandbox() {
            return sandbox;
        }

        public LoginCallback getCallback() {
            return callback;
        }
    }
}
