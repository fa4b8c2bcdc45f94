package app.util.callback;

import androidx.annotation.RecentlyNonNull;

public interface CallbackListener {
    /**
     * The result listener passed in is annotated non-null.
     */
    void onCallback(@RecentlyNonNull ResultListener resultListener);
}
