/*
 * Checked exception pairing a numeric error code with its message for LoginCallback.onError.
 */
package com.solvevia.vietidsdk;

public class AuthException extends Exception {
    public final int code;

    public AuthException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
