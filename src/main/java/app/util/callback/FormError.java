/*
 * A consent form error, created from an int code and a message.
 */
package app.util.callback;

import androidx.annotation.RecentlyNonNull;

public class FormError {
    /**
     * errorMessage is annotated non-null; pass a string even without details.
     */
    public FormError(int errorCode, @RecentlyNonNull String errorMessage) {}
}
