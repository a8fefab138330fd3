package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services' connection result. A result that needs sign-in resolves by
 * starting the device's Google account choice.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return errorCode == SIGN_IN_REQUIRED;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
        }
        // Starts the account chooser directly, unlike Play services, which starts the result's own
        // pending intent.
        activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                new String[] { "com.google" }, null, null, null, null), requestCode);
    }
}
