/*
 * One-constant enum; the tests expect the sign-in activity's actionType to be WEB_DIALOG.
 */
package com.solvevia.vietidsdk.model;

public enum ActionType {
    WEB_DIALOG
}
