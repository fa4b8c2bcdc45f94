/*
 * Callback handed the loaded ConsentForm once a consent form has loaded successfully.
 */
package app.util.callback;

import androidx.annotation.RecentlyNonNull;

public interface OnConsentFormLoadSuccessListener {
    /**
     * The consent form passed in is annotated non-null.
     */
    void onConsentFormLoadSuccess(@RecentlyNonNull ConsentForm consentForm);
}
