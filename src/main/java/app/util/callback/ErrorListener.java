package app.util.callback;

import androidx.annotation.RecentlyNonNull;

public interface ErrorListener {
    /**
     * The error passed in is annotated non-null.
     */
    void onError(@RecentlyNonNull ErrorInfo error);
}
