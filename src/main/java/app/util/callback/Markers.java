package app.util.callback;

/**
 * The consent information update's listeners: FirstMarker is told of success; SecondMarker, the
 * failure listener, declares no method.
 */
public interface Markers {
    public static interface FirstMarker {
        /** The consent information is up to date; its status can be read. */
        void onConsentInfoUpdateSuccess();
    }

    public static interface SecondMarker {}
}
