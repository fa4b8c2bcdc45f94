/*
 * Failure callback for loading the consent form. It does not store the activity and does not react
 * to the error, so a failed load ends the consent flow here.
 */
package app.alarm.ui;

import app.util.callback.FormError;
import app.util.callback.OnConsentFormLoadFailureListener;

import com.raltelio.talkalarmclock.MainActivity;

public class ConsentFormLoadFailureListener implements OnConsentFormLoadFailureListener  {
    public ConsentFormLoadFailureListener(MainActivity activity) {
    }

    /**
     * The error is ignored; this listener keeps no state.
     */
    @Override
    public void onConsentFormLoadFailure(FormError error) { }
}
