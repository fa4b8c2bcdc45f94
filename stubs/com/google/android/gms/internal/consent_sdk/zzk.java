// Stand-in for the UMP consent SDK's zzk, which no registry serves: the consent information.
// a() is the status: 1 not required (the stand-in's answer), 2 required, 3 obtained (after the
// form was shown). c(...) requests an update and reports success to the success listener, later on
// the main looper as the SDK's network request does; the under-age tag in the parameters changes
// nothing here.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.callback.ConsentInformation;
import app.util.callback.ConsentRequestParameters;

public final class zzk {
    private int status = 1;

    zzk() {
    }

    /**
     * For tests: sets the status the consent information of the context's application reports,
     * e.g. 2 (required) before the main screen starts, so the form is shown.
     */
    public static void setStatus(Context context, int status) {
        zzd.a(context).b().status = status;
    }

    public int a() {
        return status;
    }

    public void c(Activity activity, ConsentRequestParameters parameters,
                  final ConsentInformation.OnConsentInfoUpdateSuccessListener successListener,
                  ConsentInformation.OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                successListener.onConsentInfoUpdateSuccess();
            }
        });
    }

    void obtained() {
        status = 3;
    }
}
