/*
 * Runs one whole sign-in under Robolectric and prints the outcome rather than asserting it. The
 * callback given to init only writes a description into result. The sign-in URL then goes to the
 * activity as its URI extra, and the redirect is fed straight to the web view client. A polling
 * loop then waits for the callback.
 */
package com.solvevia.vietidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solvevia.vietidsdk.model.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host app's part: set the SDK up, open the sign-in page, get the result.
// Run with: mvn test -Dtest=LoginExample
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
    static final String CLIENT_KEY = "demo-client", APP_KEY = "demo-app", BASE_URL = "https://app.example/callback";
    /**
     * Stays null until a callback fires; the wait loop ends on the first value.
     */
    String result;

    @Test
    public void signIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VietIdSdk.init(new VietIdSdk.Config(context, CLIENT_KEY, APP_KEY, BASE_URL, false, new LoginCallback() {
            public void onSuccess(SessionStore session) { result = "onSuccess: access token " + session.getAccessToken(); }
            public void onError(AuthException error) { result = "onError " + error.getCode() + ": " + error.getMessage(); }
            public void onCancel() { result = "onCancel"; }
        }));
        // The sandbox flag is read back from the SDK just initialised, so it is false here.
        String url = VietIdAuthentication.login(CLIENT_KEY, VietIdSdk.getInstance().isSandbox(), "login", false,
                "", "", "", "", "", "");
        Intent intent = new Intent(context, VietIdAuthenActivity.class).putExtra("URI", url);
        VietIdAuthenActivity activity = Robolectric.buildActivity(VietIdAuthenActivity.class, intent).setup().get();
        WebView webView = VietIdAuthenActivity.getWebView(activity);
        System.out.println("Sign-in page loaded: " + shadowOf(webView).getLastLoadedUrl());

        // What the sign-in page does on a device: return to the base URL with a code and a state
        shadowOf(webView).getWebViewClient().onPageStarted(webView, BASE_URL + "?code=demo-code&state=" + APP_KEY, null);
        // 500 rounds of 10 ms cap the wait near 5 seconds; idling the main looper runs work posted
        // to it, and if time runs out "null" is printed.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(result);
    }
}
