package com.solvevia.vietidsdk;

public class StringRes {
    public static final int tokenError = R.string.tokenError;
    public static final int networkError = R.string.networkError;
    public static final int invalidApp = R.string.invalidApp;
    public static final int loginFailed = R.string.loginFailed;
    public static final int genericError = R.string.genericError;
    public static final int loading = R.string.loading;
}
