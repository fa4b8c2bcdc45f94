/*
 * Callback told when a consent form fails to load, with the FormError.
 */
package app.util.callback;

import androidx.annotation.RecentlyNonNull;

public interface OnConsentFormLoadFailureListener {
    /**
     * The error passed in is annotated non-null.
     */
    void onConsentFormLoadFailure(@RecentlyNonNull FormError error);
}
