/*
 * Starts the consent flow shown here. A successful information update leads to a form load, whose
 * result goes to ConsentFormLoadSuccessListener or ConsentFormLoadFailureListener.
 */
package app.alarm.ui;

import app.util.callback.ConsentInformation;

import com.google.android.gms.internal.consent_sdk.zzd;
import com.raltelio.talkalarmclock.MainActivity;

/**
 * Once the consent information is updated, loads the consent form with a
 * ConsentFormLoadSuccessListener and a ConsentFormLoadFailureListener, as
 * ConsentFormLoadSuccessListener's dismissed callback does.
 */
public class ConsentInfoUpdateSuccessListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final MainActivity activity;
    public ConsentInfoUpdateSuccessListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        // New listener objects are made on each call, so they carry nothing over from an earlier
        // load.
        ConsentFormLoadSuccessListener loadSuccessListener = new ConsentFormLoadSuccessListener(activity);
        ConsentFormLoadFailureListener loadFailureListener = new ConsentFormLoadFailureListener(activity);
        zzd.a(activity)
                .c()
                .a(loadSuccessListener, loadFailureListener);
    }
}
