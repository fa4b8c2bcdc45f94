package app.util.callback;

public interface ResultListener {
    /**
     * Receives an ErrorInfo describing how the operation ended.
     */
    interface ResultCallback {
        void onResult(ErrorInfo error);
    }
}
