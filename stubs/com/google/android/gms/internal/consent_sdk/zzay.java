// Stand-in for the UMP consent SDK's zzay, which no registry serves: the loaded consent form.
// a(activity, callback) shows it; the stand-in's form is dismissed straight away, later on the
// main looper as a user's answer would come: the status becomes obtained (3) and the callback is
// told of the dismissal with no error (null).
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.util.callback.ConsentForm;

public final class zzay implements ConsentForm {
    private final zzk information;

    zzay(zzk information) {
        this.information = information;
    }

    public void a(Activity activity, final ConsentForm.OnConsentFormDismissedListener dismissedCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                information.obtained();
                dismissedCallback.onConsentFormDismissed(null);
            }
        });
    }
}
