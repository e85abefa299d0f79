/*
 * Hosts a WebView sign-in flow. onCreate takes the start URL and flags from the intent or saved
 * state, binds the views and a custom keyboard, then showWebPage swaps the loading layout for the
 * web layout and setupWebView loads the URL. A WebViewClient watches each page start for the
 * configured base URL; when that redirect carries both a code and a state, exchangeToken trades
 * the code for a session on a worker thread, saves it and reports success to the LoginCallback
 * taken from the SDK config. Load errors, the invalid-app notice and redirects without usable
 * parameters finish the activity and, when a listener is set, pass it an AuthException with a
 * numeric code. Page JavaScript can show or hide the custom keyboard through a bridge registered
 * under "VietIdSDK".
 */
package com.solvevia.vietidsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sdk.common.util.NetworkUtils;
import sdk.common.util.keyboard.KeyboardHelper;
import com.solvevia.vietidsdk.keyboard.KingIdKeyboardView;
import com.solvevia.vietidsdk.model.ActionType;
import com.solvevia.vietidsdk.model.SessionStore;

import java.net.URL;
import java.util.Map;

public class VietIdAuthenActivity extends Activity {
    public WebView webView;
    public ImageView backButton;
    public RelativeLayout loadingLayout, webLayout;
    public TextView errorText;
    public ProgressDialog progressDialog;
    public LoginCallback listener;
    /**
     * url is assembled in onCreate and kept across recreation by onSaveInstanceState;
     * invalidAppUrl is replaced in onCreate with the sandbox or live notice address whenever an
     * SDK instance exists.
     */
    public String url = "", invalidAppUrl = "https://oauth.idservice.example/notice/invalidApp";
    public ActionType actionType;
    public boolean loginApple = false;

    public KingIdKeyboardView keyboardView;
    public Keyboard keyboard;
    public KeyboardHelper keyboardHelper;
    public RelativeLayout keyboardContainer;

    /**
     * Reads ANDROID_ID through the application context; any exception yields an empty string,
     * which then goes unchanged into the signed string in checkSession.
     */
    public final String getAndroidId(Context context) {
        try {
            return android.provider.Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Must run after bindViews, since loading pages reaches handleUrl, which calls
     * keyboardHelper.show(). The back button goes through onBackPressed, so it walks WebView
     * history before cancelling.
     */
    public final void showWebPage() {
        loadingLayout.setVisibility(View.GONE);
        webLayout.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setupWebView();
    }

    /**
     * The token call runs on a new thread, and every view and callback step is posted back with
     * runOnUiThread. A null session or an empty access token is reported as error 404.
     */
    public final void exchangeToken(String code, String redirectUri, String app_key) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VietIdSdk.Config config = VietIdSdk.getInstance().getConfig();
                String response = VietIdAuthentication.getToken(config.getClientKey(), config.getAppKeyValue(),
                        redirectUri, code, config.isSandbox());
                final SessionStore session = SessionStore.parse(response);

                if (session != null && !TextUtils.isEmpty(session.getAccessToken())) {
                    // Saving comes before the UI callback, so checkSession, which loads the stored
                    // session, sees the new token.
                    SessionStore.save(config.getContext(), session);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // The activity finishes before the listener is told; checkSession only
                            // runs when a listener is present.
                            finish();
                            if (listener != null) {
                                listener.onSuccess(session);
                                checkSession();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            finish();
                            if (listener != null) {
                                AuthException error = new AuthException(404, getString(R.string.tokenError));
                                listener.onError(error);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Dismissal errors, such as a dialog whose window is gone, are swallowed; after the field is
     * nulled, a repeated call only ends in the caught exception.
     */
    public final void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        progressDialog = null;
    }

    public final void bindViews() {
        keyboardView = findViewById(R.id.keyboardView);
        keyboardContainer = findViewById(R.id.keyboardContainer);
        // Builds the keyboard from R.xml.keyboard; the helper gets webView, so this must follow
        // the findViewById for webView in onCreate.
        keyboard = new Keyboard(this, R.xml.keyboard);

        keyboardHelper = new KeyboardHelper(
                keyboardContainer,
                keyboardView,
                keyboard,
                this,
                webView);
    }

    /**
     * Offline, the listener gets error 503 and nothing is sent; online, the stored token, device
     * id, client key and version fields are signed and recorded through saveDeviceLogin.
     */
    public final void checkSession() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (listener != null) {
                AuthException error = new AuthException(503, getString(R.string.networkError));
                listener.onError(error);
            }
        } else {
            SessionStore session = SessionStore.load(this);
            VietIdSdk.Config config = VietIdSdk.getInstance().getConfig();
            String deviceId = getAndroidId(this);
            String accessToken = session.getAccessToken();
            String clientKey = config.getClientKey();
            String platform = "VietID";
            // Milliseconds since the epoch, so every call produces a different signed string.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String sdkVersion = "1.0.0";
            String appVersion = VietIdSdk.getInstance().getAppVersion();

            // The field order here must match the argument order passed to saveDeviceLogin below,
            // since the signature covers this exact concatenation between the fixed prefix and
            // suffix.
            String signatureData = "CheckSession" + deviceId + accessToken + clientKey +
                    platform + timestamp + sdkVersion + appVersion + "EndCheckToken";
            String signature = CryptoUtils.signRequest(signatureData);

            VietIdAuthentication.saveDeviceLogin(deviceId, accessToken, clientKey, platform,
                    timestamp, sdkVersion, appVersion, signature);
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void setupWebView() {

        errorText.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        // History and cache are wiped so each launch starts without earlier pages or stored
        // responses; the no-cache mode is applied only above API 18.
        webView.clearHistory();
        webView.clearCache(true);
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 < Build.VERSION.SDK_INT) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Methods of JavaScriptBridge marked @JavascriptInterface become callable from page
        // scripts as properties of the "VietIdSDK" object.
        webView.addJavascriptInterface(new JavaScriptBridge(), "VietIdSDK");
        webView.setWebViewClient(new WebViewClient() {

            // INVISIBLE hides the button in sandbox mode but keeps its layout space; otherwise it
            // is shown. The button is re-enabled on every page event.
            public void updateBackButton(WebView view) {
                backButton.setEnabled(true);
                if (VietIdSdk.getInstance().isSandbox()) {
                    view.canGoBack();
                    backButton.setVisibility(View.INVISIBLE);
                } else {
                    backButton.setVisibility(View.VISIBLE);
                }
            }

            // Returns true to let the WebView load the URL and false to block it; the String
            // overload of shouldOverrideUrlLoading negates this result. An empty URL or the
            // invalid-app notice stops loading and finishes without a callback, while being
            // offline hides the WebView and shows a retry message whose click reloads the page.
            public final boolean handleUrl(WebView webView, String finalUrl) {
                if (TextUtils.isEmpty(finalUrl)) {
                    webView.stopLoading();
                    finish();
                    return false;
                } else {
                    errorText.setVisibility(View.GONE);
                    errorText.setOnClickListener(null);
                    dismissProgressDialog();

                    // Runs for every non-empty URL, before the offline and invalid-app checks.
                    keyboardHelper.show();

                    if (!NetworkUtils.isNetworkAvailable(VietIdAuthenActivity.this)) {
                        VietIdAuthenActivity.this.webView.setVisibility(View.GONE);
                        errorText.setText(
                                "You are offline. Please check your network. Click try again!");
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                VietIdAuthenActivity.this.webView.reload();
                            }

                        });
                        return false;
                    }
                    // Case-insensitive, so a notice URL differing only in letter case still closes
                    // the activity.
                    if (finalUrl.equalsIgnoreCase(invalidAppUrl)) {
                        webView.stopLoading();
                        finish();
                        return false;
                    }

                    VietIdAuthenActivity.this.webView.setVisibility(View.VISIBLE);
                }
                return true;
            }

            @Override
            public void onPageCommitVisible(WebView webView, String finalUrl) {
                super.onPageCommitVisible(webView, finalUrl);
            }

            // Pages whose current URL contains "apple.com" get a resizing window for the soft
            // keyboard; all others pan instead. The same rule is applied again in the
            // request-based shouldOverrideUrlLoading.
            @Override
            public void onPageFinished(WebView webView, String finalUrl) {
                updateBackButton(webView);
                super.onPageFinished(webView, finalUrl);

                if (webView.getUrl().contains("apple.com")) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                }
                dismissProgressDialog();

            }

            @Override
            public void onPageStarted(WebView webView, String finalUrl, Bitmap bitmap) {
                updateBackButton(webView);
                super.onPageStarted(webView, finalUrl, bitmap);

                errorText.setVisibility(View.GONE);

                dismissProgressDialog();
                if (finalUrl.equalsIgnoreCase(invalidAppUrl)) {
                    finish();
                    if (listener != null) {
                        AuthException error = new AuthException(100, getString(R.string.invalidApp));
                        listener.onError(error);
                    }
                    return;
                }

                VietIdSdk.Config config = VietIdSdk.getInstance().getConfig();
                String redirectUri = config.getBaseUrl();
                // The redirect back to the app carries the authorization code and state
                if (finalUrl.toLowerCase().startsWith(redirectUri.toLowerCase()))
                {
                    // Hides the WebView so the redirect target page is not shown while the code is
                    // handled.
                    VietIdAuthenActivity.this.webView.setVisibility(View.INVISIBLE);
                    try {
                        URL urlObject = new URL(finalUrl);
                        Map<String, String> queryParams = NetworkUtils.getQueryParams(urlObject);

                        // A code key with an empty code or state reports 505; a redirect without a
                        // code key, or one whose URL or query fails to parse, reports 401.
                        if (queryParams.containsKey("code")) {
                            String code = queryParams.get("code");
                            String app_key = queryParams.get("state");
                            if (TextUtils.isEmpty(code) || TextUtils.isEmpty(app_key)) {
                                dismissProgressDialog();
                                finish();
                                if (listener != null) {
                                    finish();
                                    AuthException error = new AuthException(505, getString(R.string.loginFailed));
                                    listener.onError(error);
                                }
                                return;
                            }
                            exchangeToken(code, redirectUri, app_key);
                        } else {
                            finish();
                            if (listener != null) {
                                AuthException error = new AuthException(401, getString(R.string.loginFailed));
                                listener.onError(error);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                        if (listener != null) {
                            AuthException error = new AuthException(401, getString(R.string.loginFailed));
                            listener.onError(error);
                        }
                        return;
                    }
                }

                showProgressDialog();

            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);

                updateBackButton(webView);
                dismissProgressDialog();

                VietIdAuthenActivity.this.webView.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                errorText.setText(description);

                finish();
                if (listener != null) {
                    AuthException error = new AuthException(errorCode, description);
                    listener.onError(error);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                updateBackButton(view);
                if (view.getUrl().contains("apple.com") || !request.isForMainFrame()) {
                    return;
                }

                dismissProgressDialog();

                webView.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);

                String message = getString(R.string.genericError);
                int code = 300;

                // finish is posted through runOnUiThread, so the listener call below still runs
                // before the activity finishes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    errorText.setText(error.getDescription());
                    message = String.valueOf(error.getDescription());
                    if (error != null) {
                        code = error.getErrorCode();
                    }
                } else {
                    errorText.setText(getString(R.string.genericError));
                }
                if (listener != null) {
                    AuthException er = new AuthException(code, message);
                    listener.onError(er);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                if (webView.getUrl().contains("apple.com")) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
                return super.shouldOverrideUrlLoading(webView, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String finalUrl) {
                return !handleUrl(webView, finalUrl);
            }

        });
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Loads the URL assembled in onCreate, or the one restored from saved state.
        webView.loadUrl(url);
    }

    /**
     * Creates a new dialog on every call and stores it in progressDialog. Cancelling it, for
     * example with the back key, finishes the activity; touches outside do not cancel it.
     * Exceptions while showing are swallowed.
     */
    public final void showProgressDialog() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        } catch (Exception e) {

        }

    }

    /**
     * Steps back through WebView history first; only when there is none does it finish and call
     * onCancel.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack())
            webView.goBack();
        else {
            finish();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vietid_authen);

        Intent intent = getIntent();

        // Extras are read only on a fresh launch; after recreation, only the action type and the
        // already-built URL come back from the bundle.
        if (savedInstanceState == null) {
            actionType = ActionType.WEB_DIALOG;
            if (intent.hasExtra("ACTION_TYPE")) {
                // valueOf throws IllegalArgumentException for a name that is not an ActionType
                // constant.
                actionType = ActionType.valueOf(intent.getStringExtra("ACTION_TYPE"));
            }
            if (intent.hasExtra("BACK_BUTTON")) {
                boolean isEnableBackButton = intent.getBooleanExtra("BACK_BUTTON", false);
            }
            // Read before URI, so the appleID parameter carries this value rather than the false
            // default.
            if (intent.hasExtra("LOGIN_APPLE")) {
                loginApple = intent.getBooleanExtra("LOGIN_APPLE", false);
            }
            if (intent.hasExtra("PACKAGE_SHARE_ACC")) {
                String packageShareAcc = intent.getStringExtra("PACKAGE_SHARE_ACC");
            }
            if (intent.hasExtra("URI")) {
                url = intent.getStringExtra("URI");
                assert url != null;
                // The parameter is appended with "&", so a URI of X?client=1 with LOGIN_APPLE true
                // becomes X?client=1&appleID=true; without a URI extra, the later append goes onto
                // the empty default.
                url = url.concat("&appleID=" + loginApple);
            }
            if (intent.hasExtra("IS_UPDATE_LINKHAY")) {
                boolean isUpdateLinkHay = intent.getBooleanExtra("IS_UPDATE_LINKHAY", false);
                url += "&linkhay_chat=" + isUpdateLinkHay;
            }
        } else {
            actionType = ActionType.valueOf(
                    savedInstanceState.getString("ACTION_TYPE", ActionType.WEB_DIALOG.name()));
            // The restored URL already contains the appended parameters, so they are not added a
            // second time.
            url = savedInstanceState.getString("URI");
        }

        // Gives dismissProgressDialog an instance to work on before any page event creates a new
        // one.
        progressDialog = new ProgressDialog(this);

        loadingLayout = findViewById(R.id.loadingLayout);
        webLayout = findViewById(R.id.webLayout);
        ImageView closeButton = findViewById(R.id.closeButton);
        backButton = findViewById(R.id.backButton);
        errorText = findViewById(R.id.errorText);
        WebView webViewPlaceholder = findViewById(R.id.webViewPlaceholder);
        webView = findViewById(R.id.webView);
        backButton.setVisibility(View.INVISIBLE);
        // Without an SDK instance, listener stays null, so callbacks are skipped, and
        // invalidAppUrl keeps its field default.
        if (VietIdSdk.getInstance() != null) {
            VietIdSdk.Config config = VietIdSdk.getInstance().getConfig();
            invalidAppUrl = config.isSandbox() ? "https://oauth.idservice2.example/notice/invalidApp"
                    : "https://oauth.idservice.example/notice/invalidApp";
            listener = config.getCallback();
        }

        // Must come after webView is bound and before showWebPage loads any page.
        bindViews(); // sets up the keyboard and its helper
        showWebPage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ACTION_TYPE", actionType.name());
        outState.putString("URI", url);
        super.onSaveInstanceState(outState);
    }

    /**
     * Static accessors let code holding an activity reference reach its fields and helpers;
     * JavaScriptBridge uses getKeyboardHelper.
     */
    public static KeyboardHelper getKeyboardHelper(VietIdAuthenActivity activity) {
        return activity.keyboardHelper;
    }

    /**
     * Starts the token exchange; the activity finishes later from exchangeToken's UI step, not
     * here.
     */
    public static void finishWithToken(
            VietIdAuthenActivity activity,
            String code,
            String redirectUri,
            String app_key) {
        activity.exchangeToken(code, redirectUri, app_key);
    }

    public static void dismissProgressStatic(VietIdAuthenActivity activity) {
        activity.dismissProgressDialog();
    }

    public static void checkSessionStatic(VietIdAuthenActivity activity) {
        activity.checkSession();
    }

    public static String getInvalidAppUrl(VietIdAuthenActivity activity) {
        return activity.invalidAppUrl;
    }

    public static LoginCallback getListener(VietIdAuthenActivity activity) {
        return activity.listener;
    }

    public static void showProgressStatic(VietIdAuthenActivity activity) {
        activity.showProgressDialog();
    }

    public static TextView getErrorText(VietIdAuthenActivity activity) {
        return activity.errorText;
    }

    public static ImageView getBackButton(VietIdAuthenActivity activity) {
        return activity.backButton;
    }

    public static WebView getWebView(VietIdAuthenActivity activity) {
        return activity.webView;
    }

    /**
     * The WebView calls these methods on its own background thread, so each one posts the keyboard
     * change to the UI thread.
     */
    public class JavaScriptBridge {

        @JavascriptInterface
        public void onHideKeyBoard() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getKeyboardHelper(VietIdAuthenActivity.this).hide();
                }
            });

        }

        @JavascriptInterface
        public void onShowKeyBoard() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getKeyboardHelper(VietIdAuthenActivity.this).show();
                }
            });

        }
    }
}
