/*
 * A KeyboardView with only the Context-and-AttributeSet constructor, the one layout XML inflation
 * calls.
 */
package com.solvevia.vietidsdk.keyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class KingIdKeyboardView extends KeyboardView {
    public KingIdKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
