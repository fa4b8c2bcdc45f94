/*
 * Failure callback for the consent information update. It adds no methods, so from here no form is
 * loaded and no banner ad is started.
 */
package app.alarm.ui;

import app.util.callback.ConsentInformation;

import com.raltelio.talkalarmclock.MainActivity;

/**
 * Holds no state; the activity passed in is discarded.
 */
public class ConsentInfoUpdateFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener  {
    public ConsentInfoUpdateFailureListener(MainActivity activity){
    }
}
