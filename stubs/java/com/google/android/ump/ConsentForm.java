// Stand-in for Google's User Messaging Platform (consent SDK), which is not served here.
// show() puts up a simple dialog; its dismissal marks consent as obtained and reports back
// without an error.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ConsentForm {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    ConsentForm() {
    }

    public void show(final Activity activity, final OnConsentFormDismissedListener dismissedListener) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("Ads in this app may use cookies and device identifiers.")
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        UserMessagingPlatform.getConsentInformation(activity)
                                .setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
                        dismissedListener.onConsentFormDismissed(null);
                    }
                })
                .show();
    }
}
