package com.solvevia.vietidsdk;

public class StyleIds {
    // The in-app keyboard's layout, read by new Keyboard(context, id)
    public static final int styleDialog = R.xml.keyboard;
}
