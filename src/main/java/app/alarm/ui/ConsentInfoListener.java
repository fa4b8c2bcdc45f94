package app.alarm.ui;

import app.util.callback.CallbackListener;
import app.util.callback.ErrorInfo;
import app.util.callback.ResultListener;

import com.google.android.gms.internal.consent_sdk.zzay;
import com.google.android.gms.internal.consent_sdk.zzd;
import com.google.android.gms.internal.consent_sdk.zzk;
import com.raltelio.talkalarmclock.MainActivity;

/**
 * Acts on the status from activity.consentInfo: 2 goes through the form, while 1 and 3 start the
 * banner ad.
 */
public class ConsentInfoListener implements CallbackListener  {
    public final MainActivity activity;
    public ConsentInfoListener(MainActivity activity){
        this.activity = activity;
    }
    @Override
    public void onCallback(ResultListener result) {
        if (((zzk) activity.consentInfo).a() == 2) {
            ((zzay) result).a(activity,
                    new ResultListener.ResultCallback() {
                        @Override
                        public void onResult(ErrorInfo consentError) {
                            // In the form callback consentError is not inspected; fresh
                            // ConsentInfoListener and ConsentFormListener instances are handed to
                            // zzd.a(activity).c().a.
                            ConsentInfoListener consentFirstInfoListener = new ConsentInfoListener(activity);
                            ConsentFormListener consentFormListener = new ConsentFormListener(activity);
                            zzd.a(activity)
                                    .c()
                                    .a(consentFirstInfoListener, consentFormListener);
                        }
                    });
        }
        // Any status other than 1 or 3 leaves the banner ad unstarted here.
        if (((zzk) activity.consentInfo).a() == 1) {
            MainActivity.initBannerAd(activity);
        }
        if (((zzk) activity.consentInfo).a() == 3) {
            MainActivity.initBannerAd(activity);
        }
    }
}
