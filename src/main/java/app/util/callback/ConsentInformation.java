/*
 * Namespace for the two consent information update callbacks. Nested interfaces are implicitly
 * public and static, so the modifiers written here change nothing.
 */
package app.util.callback;

/**
 * The consent information update's listeners: OnConsentInfoUpdateSuccessListener is told of
 * success; OnConsentInfoUpdateFailureListener, the failure listener, declares no method.
 */
public interface ConsentInformation {
    public static interface OnConsentInfoUpdateSuccessListener {
        /** The consent information is up to date; its status can be read. */
        void onConsentInfoUpdateSuccess();
    }

    public static interface OnConsentInfoUpdateFailureListener {}
}
