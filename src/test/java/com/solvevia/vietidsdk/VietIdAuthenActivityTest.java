/*
 * Exercises the sign-in activity under Robolectric through its web view client, JavaScript bridge
 * and back button, checking what reaches a recording LoginCallback. Each test re-initialises the
 * SDK with the current Recorder before setting the activity up, then fires web view events by hand
 * and polls the main looper where results arrive later. Smaller tests pin the hash, query parsing,
 * token parsing and the rounded layout's mask.
 */
package com.solvevia.vietidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvevia.vietidsdk.model.ActionType;
import com.solvevia.vietidsdk.model.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sdk.common.util.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class VietIdAuthenActivityTest {
    /**
     * Every launch loads PAGE; BASE is the redirect target that the tests feed back through
     * onPageStarted.
     */
    static final String BASE = "https://host.example/callback", PAGE = "https://oauth.idservice.example/login?client_key=ck";

    static class Recorder implements LoginCallback {
        SessionStore session;
        AuthException error;
        boolean cancelled;

        public void onSuccess(SessionStore session) { this.session = session; }
        public void onError(AuthException error) { this.error = error; }
        public void onCancel() { cancelled = true; }
    }

    /**
     * Read at launch time, so reassigning it before start gives that activity a fresh Recorder.
     */
    Recorder callback = new Recorder();

    ActivityController<VietIdAuthenActivity> launch(String clientKey, Intent intent) {
        // init comes first so the SDK instance, and with it this callback, is in place before
        // setup() creates the activity.
        VietIdSdk.init(new VietIdSdk.Config(RuntimeEnvironment.getApplication(), clientKey, "app", BASE, false, callback));
        return Robolectric.buildActivity(VietIdAuthenActivity.class, intent.putExtra("URI", PAGE)).setup();
    }

    VietIdAuthenActivity start(String clientKey) {
        return launch(clientKey, new Intent(RuntimeEnvironment.getApplication(), VietIdAuthenActivity.class)).get();
    }

    static WebViewClient client(VietIdAuthenActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    // The token exchange answers from its own thread through runOnUiThread
    void awaitResult() throws InterruptedException {
        // Stops on the first session or error, or after about 5 seconds of 10 ms sleeps.
        for (int i = 0; i < 500 && callback.session == null && callback.error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensSignInPageAndKeepsItWhenRecreated() {
        ActivityController<VietIdAuthenActivity> controller = launch("ck", new Intent(RuntimeEnvironment.getApplication(),
                VietIdAuthenActivity.class).putExtra("LOGIN_APPLE", true).putExtra("IS_UPDATE_LINKHAY", true));
        VietIdAuthenActivity activity = controller.get();

        // The LOGIN_APPLE and IS_UPDATE_LINKHAY extras are expected to append appleID=true and
        // linkhay_chat=true, in that order, to the page URL.
        String expected = PAGE + "&appleID=true&linkhay_chat=true";
        assertEquals(expected, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.webLayout.getVisibility());
        assertEquals(View.GONE, activity.loadingLayout.getVisibility());
        // The page's bridge must be registered under the name VietIdSDK.
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("VietIdSDK"));

        // After recreation the activity must still hold the extended URL and the WEB_DIALOG action
        // type.
        activity = controller.recreate().get();
        assertEquals(expected, activity.url);
        assertEquals(ActionType.WEB_DIALOG, activity.actionType);
    }

    @Test
    public void signsInAndReportsTheDeviceLogin() throws Exception {
        VietIdAuthenActivity activity = start("ck");
        // Simulates the sign-in page returning to BASE with a code and the state app.
        client(activity).onPageStarted(activity.webView, BASE + "?code=abc&state=app", null);
        awaitResult();

        String token = callback.session.getAccessToken();
        assertTrue(token.length() > 0);
        assertEquals(token, SessionStore.load(activity).getAccessToken());
        // The device-login report's arguments in order: index 1 is the access token, 2 the client
        // key and 7 the hash, expected as 64 lowercase hex characters like signRequest output.
        String[] report = ShadowVietIdAuthentication.lastDeviceLogin;
        assertEquals(token, report[1]);
        assertEquals("ck", report[2]);
        assertTrue(report[7].matches("[0-9a-f]{64}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failuresReachOnError() throws Exception {
        // Each row is client key, URL the page starts, expected error code: the invalidApp notice
        // gives 100, BASE with no query 401, an empty code 505, and an empty client key with a
        // valid code 404.
        String[][] cases = {
                {"ck", "https://oauth.idservice.example/notice/invalidApp", "100"},
                {"ck", BASE, "401"},
                {"ck", BASE + "?code=&state=app", "505"},
                {"", BASE + "?code=abc&state=app", "404"}};
        for (String[] c : cases) {
            // A new Recorder per row, so an error left by the previous row cannot satisfy
            // awaitResult.
            callback = new Recorder();
            VietIdAuthenActivity activity = start(c[0]);
            client(activity).onPageStarted(activity.webView, c[1], null);
            awaitResult();
            // The URL is the assertion message, so a failing row names itself.
            assertEquals(c[1], Integer.parseInt(c[2]), callback.error.getCode());
            assertTrue(activity.isFinishing());
        }

        // A favicon or image that fails is not a failed sign-in
        callback = new Recorder();
        VietIdAuthenActivity activity = start("ck");
        client(activity).onReceivedError(activity.webView, subResource(), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
        assertNull(callback.error);
        assertFalse(activity.isFinishing());

        // The older main-page overload is expected to pass its code and description straight into
        // the AuthException, here -2 and "host not found".
        client(activity).onReceivedError(activity.webView, -2, "host not found", PAGE);
        assertEquals(-2, callback.error.getCode());
        assertEquals("host not found", callback.error.getMessage());
    }

    /**
     * A request for the page's favicon, with isForMainFrame false so it is not the page itself.
     */
    static WebResourceRequest subResource() {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://oauth.idservice.example/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void offlineShowsErrorTextAndFailsTheDeviceLogin() throws Exception {
        VietIdAuthenActivity activity = start("ck");
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes NetworkUtils.isNetworkAvailable return false from here on.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Navigating while offline must show errorText beginning "You are offline".
        client(activity).shouldOverrideUrlLoading(activity.webView, PAGE + "&next=1");
        assertEquals(View.VISIBLE, activity.errorText.getVisibility());
        assertTrue(activity.errorText.getText().toString().startsWith("You are offline"));

        client(activity).onPageStarted(activity.webView, BASE + "?code=abc&state=app", null);
        awaitResult();
        // The token exchange still succeeds, so onSuccess gets a session, and the failed
        // device-login report is expected to arrive as onError with 503.
        assertNotNull(callback.session);
        assertEquals(503, callback.error.getCode());
    }

    @Test
    public void backWithNoHistoryCancels() {
        VietIdAuthenActivity activity = start("ck");
        // With no web history to go back through, back must cancel and finish.
        activity.onBackPressed();
        assertTrue(callback.cancelled);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = KeyRecordingWebView.class)
    public void keyboardFollowsThePageAndTypesIntoTheWebView() {
        VietIdAuthenActivity activity = start("ck");
        VietIdAuthenActivity.JavaScriptBridge bridge =
                (VietIdAuthenActivity.JavaScriptBridge) shadowOf(activity.webView).getJavascriptInterface("VietIdSDK");
        // The page's show and hide calls toggle the keyboard container between VISIBLE and GONE.
        bridge.onShowKeyBoard();
        assertEquals(View.VISIBLE, activity.keyboardContainer.getVisibility());
        bridge.onHideKeyBoard();
        assertEquals(View.GONE, activity.keyboardContainer.getVisibility());

        activity.keyboardHelper.onKey('a', null);
        activity.keyboardHelper.onKey(Keyboard.KEYCODE_DELETE, null);
        // Only down events are recorded, so the delete's down/up pair adds one KEYCODE_DEL.
        assertEquals(List.of(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DEL), KeyRecordingWebView.typed);
    }

    // Robolectric's web view drops key events; this one records those that reach it
    @Implements(WebView.class)
    public static class KeyRecordingWebView extends ShadowWebView {
        /**
         * Static and never cleared, so the exact-list assertion relies on no other test using this
         * shadow before it.
         */
        static final List<Integer> typed = new ArrayList<>();

        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event) {
            // ArrayList.add returns true, so a down event is recorded and reported handled; any
            // other action returns false without recording.
            return event.getAction() == KeyEvent.ACTION_DOWN && typed.add(event.getKeyCode());
        }
    }

    @Test
    public void rulesUnderTheJobs() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CryptoUtils.signRequest("abc"));
        // %20 decodes to a space, %2B to a plus, and the bare flag to an empty value.
        Map<String, String> params = NetworkUtils.getQueryParams(new URL(BASE + "?code=a%20b%2Bc&flag"));
        assertEquals(Map.of("code", "a b+c", "flag", ""), params);
        // HTML is not JSON, so parse returns null rather than a session.
        assertNull(SessionStore.parse("<html>not json</html>"));
    }

    @Test
    public void roundedCornerLayoutMasksTheWholeCanvas() {
        RoundedCornerLayout layout = new RoundedCornerLayout(RuntimeEnvironment.getApplication(), null);
        // Drawing a 40 by 30 canvas must size the mask to match.
        layout.draw(new Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(40, layout.mask.getWidth());
        assertEquals(30, layout.mask.getHeight());

        // Resized, as on rotation: the mask follows the new size
        layout.draw(new Canvas(Bitmap.createBitmap(60, 50, Bitmap.Config.ARGB_8888)));
        assertEquals(60, layout.mask.getWidth());
        assertEquals(50, layout.mask.getHeight());
    }
}
