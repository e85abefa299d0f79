package com.solvevia.vietidsdk;

public class IdRes {
    public static final int loadingLayout = R.id.loadingLayout;
    public static final int webLayout = R.id.webLayout;
    public static final int closeButton = R.id.closeButton;
    public static final int backButton = R.id.backButton;
    public static final int errorText = R.id.errorText;
    public static final int webViewPlaceholder = R.id.webViewPlaceholder;
    public static final int webView = R.id.webView;
    public static final int keyboardContainer = R.id.keyboardContainer;
    public static final int keyboardView = R.id.keyboardView;
}
