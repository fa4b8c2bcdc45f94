/*
 * Handles a loaded consent form by reading the status from activity.consentInfo. For status 2 it
 * shows the form. When the form is dismissed, it hands new listeners to the same call that
 * ConsentInfoUpdateSuccessListener uses, so a successful reload comes back to this method. For 1
 * or 3 it starts the banner ad through MainActivity.initBannerAd.
 */
package app.alarm.ui;

import app.util.callback.OnConsentFormLoadSuccessListener;
import app.util.callback.FormError;
import app.util.callback.ConsentForm;

import com.google.android.gms.internal.consent_sdk.zzay;
import com.google.android.gms.internal.consent_sdk.zzd;
import com.raltelio.talkalarmclock.MainActivity;

/**
 * Acts on the status from activity.consentInfo: 2 goes through the form, while 1 and 3 start the
 * banner ad.
 */
public class ConsentFormLoadSuccessListener implements OnConsentFormLoadSuccessListener  {
    public final MainActivity activity;
    public ConsentFormLoadSuccessListener(MainActivity activity){
        this.activity = activity;
    }
    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        // a() is read again in each of the three checks rather than stored once.
        if (activity.consentInfo.a() == 2) {
            ((zzay) consentForm).a(activity,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError consentError) {
                            // In the form callback consentError is not inspected; fresh
                            // ConsentFormLoadSuccessListener and ConsentFormLoadFailureListener
                            // instances are handed to zzd.a(activity).c().a.
                            ConsentFormLoadSuccessListener loadSuccessListener = new ConsentFormLoadSuccessListener(activity);
                            ConsentFormLoadFailureListener loadFailureListener = new ConsentFormLoadFailureListener(activity);
                            zzd.a(activity)
                                    .c()
                                    .a(loadSuccessListener, loadFailureListener);
                        }
                    });
        }
        // Any status other than 1 or 3 leaves the banner ad unstarted here.
        if (activity.consentInfo.a() == 1) {
            MainActivity.initBannerAd(activity);
        }
        if (activity.consentInfo.a() == 3) {
            MainActivity.initBannerAd(activity);
        }
    }
}
