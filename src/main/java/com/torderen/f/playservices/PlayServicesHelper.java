package com.torderen.f.playservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

public class PlayServicesHelper {
    /**
     * Returns true only when a resolution activity was started; a reply then arrives with
     * requestCode. When neither an intent nor a Play Services dialog is available, the plain
     * errorMessage text is shown instead.
     */
    public static boolean resolveOrShowError(Activity context, GoogleApiClient googleApiClient, ConnectionResult result, int requestCode, String errorMessage) {
        boolean resolvedError = false;
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(context, requestCode);
                resolvedError = true;
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                googleApiClient.connect();
            }
        } else {
            // Show dialog using GooglePlayServicesUtil.getErrorDialog()
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), context, requestCode);
            // getErrorDialog gives null for codes it has no dialog for, so the message dialog is
            // the fallback.
            if (errorDialog != null) {
                errorDialog.show();
            } else {
                showMessageDialog(context, errorMessage);
            }
        }
        
        return resolvedError;
    }

    /**
     * Passing null as the button listener makes OK just dismiss the dialog.
     */
    public static void showMessageDialog(Activity context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
