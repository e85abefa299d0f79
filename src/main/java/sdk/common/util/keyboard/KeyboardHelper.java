/*
 * The constructor sets the layout and registers this helper as the listener, so every key press
 * reaches onKey. Only the container is shown or hidden. Typed keys become synthetic KeyEvents for
 * the web view's focused field. Shift lives in the Keyboard as a toggle that stays on until
 * pressed again.
 */
package sdk.common.util.keyboard;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.solvevia.vietidsdk.keyboard.KingIdKeyboardView;

// Puts the in-app keyboard on its view and types its keys into the web view's focused field
public class KeyboardHelper implements KeyboardView.OnKeyboardActionListener {
    public final RelativeLayout container;
    public final KingIdKeyboardView keyboardView;
    public final Keyboard keyboard;
    public final Activity activity;
    public final WebView webView;

    public KeyboardHelper(RelativeLayout container, KingIdKeyboardView keyboardView, Keyboard keyboard,
                          Activity activity, WebView webView) {
        this.container = container;
        this.keyboardView = keyboardView;
        this.keyboard = keyboard;
        this.activity = activity;
        this.webView = webView;
        keyboardView.setKeyboard(keyboard);
        keyboardView.setOnKeyboardActionListener(this);
    }

    public void show() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Dismisses the system soft keyboard for the web view's window first, so the two keyboards
        // do not show together.
        imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE, not INVISIBLE, so the container gives its space back to the layout.
        container.setVisibility(View.GONE);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // Sends a complete press, a down then an up, as a hardware backspace would.
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            keyboard.setShifted(!keyboard.isShifted());
            keyboardView.invalidateAllKeys();
        } else if (primaryCode == Keyboard.KEYCODE_DONE) {
            hide();
        } else {
            // The code is used as a UTF-16 char: 97 is 'a', and with shift on it becomes 'A'
            // before mapping.
            char c = (char) primaryCode;
            if (keyboard.isShifted()) {
                c = Character.toUpperCase(c);
            }
            // The virtual keyboard map turns the char into the key events that would type it,
            // including any modifier presses, and each is sent in order.
            KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[]{c});
            for (KeyEvent event : events) {
                webView.dispatchKeyEvent(event);
            }
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
