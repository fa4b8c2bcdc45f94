package app.util.callback;

/**
 * Marker interfaces with no members; they add no behaviour.
 */
public interface Markers {
    public static interface FirstMarker {}

    public static interface SecondMarker {}
}
