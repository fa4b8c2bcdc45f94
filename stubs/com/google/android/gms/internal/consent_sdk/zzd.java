// Stand-in for the UMP consent SDK's zzd, which no registry serves: the SDK's entry point, one per
// application. b() gives the consent information (zzk); c().a(success, failure) loads the consent
// form and hands it (a zzay) to the success listener, later on the main looper as the SDK's
// network load does.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.callback.OnConsentFormLoadSuccessListener;
import app.util.callback.OnConsentFormLoadFailureListener;

public final class zzd {
    private static zzd current;

    private final Context appContext;
    private final zzk information = new zzk();
    private final FormLoader formLoader = new FormLoader();

    private zzd(Context appContext) {
        this.appContext = appContext;
    }

    /** The instance of the context's application; a new application (as in each test) gets a new one. */
    public static synchronized zzd a(Context context) {
        Context app = context.getApplicationContext();
        if (current == null || current.appContext != app) {
            current = new zzd(app);
        }
        return current;
    }

    public zzk b() {
        return information;
    }

    public FormLoader c() {
        return formLoader;
    }

    /** Loads the consent form; the stand-in's load always succeeds. */
    public final class FormLoader {
        public void a(final OnConsentFormLoadSuccessListener successListener,
                      OnConsentFormLoadFailureListener failureListener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    successListener.onConsentFormLoadSuccess(new zzay(information));
                }
            });
        }
    }
}
