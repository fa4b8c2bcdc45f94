/*
 * Consent form type whose only member is the nested dismissal callback.
 */
package app.util.callback;

public interface ConsentForm {
    /**
     * Receives a FormError describing how the operation ended.
     */
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
