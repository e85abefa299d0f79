package com.solvevia.vietidsdk;

public class LayoutIds {
    public static final int layoutPrimary = R.layout.vietid_authen;
}
