package app.util.callback;

import androidx.annotation.RecentlyNonNull;

public class ErrorInfo {
    /**
     * errorMessage is annotated non-null; pass a string even without details.
     */
    public ErrorInfo(int errorCode, @RecentlyNonNull String errorMessage) {}
}
