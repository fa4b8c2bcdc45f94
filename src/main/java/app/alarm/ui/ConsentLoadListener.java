package app.alarm.ui;

import app.util.callback.Markers;

import com.google.android.gms.internal.consent_sdk.zzd;
import com.raltelio.talkalarmclock.MainActivity;

/**
 * Once the consent information is updated, loads the consent form with a ConsentInfoListener and
 * a ConsentFormListener, as ConsentInfoListener's dismissed callback does.
 */
public class ConsentLoadListener implements Markers.FirstMarker {
    public final MainActivity activity;
    public ConsentLoadListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        ConsentInfoListener consentInfoListener = new ConsentInfoListener(activity);
        ConsentFormListener consentFormListener = new ConsentFormListener(activity);
        zzd.a(activity)
                .c()
                .a(consentInfoListener, consentFormListener);
    }
}
