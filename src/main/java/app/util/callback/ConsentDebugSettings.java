/*
 * Debug settings for consent with a nested builder; the builder holds the application context and
 * an entry list, while the settings hold only an enabled flag.
 */
package app.util.callback;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    public static class Builder {

        public final Context appContext;

        /**
         * The list reference is final, but the list itself stays modifiable.
         */
        public final List<String> entries;

        /**
         * Keeps the application context rather than the given one, so the builder never holds an
         * activity.
         */
        public Builder(@RecentlyNonNull Context context) {
            // Entries always start empty.
            entries = new ArrayList<>();
            this.appContext = context.getApplicationContext();
        }

    }

    public final boolean enabled;

    public ConsentDebugSettings(boolean enabled, Builder builder) {
        this.enabled = enabled;
    }
}
