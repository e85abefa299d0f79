/*
 * Receives one sign-in outcome: a session, an AuthException, or cancellation.
 */
package com.solvevia.vietidsdk;

import com.solvevia.vietidsdk.model.SessionStore;

public interface LoginCallback {
    void onSuccess(SessionStore session);

    void onError(AuthException error);

    void onCancel();
}
