/*
 * Builds a platform-styled TimePicker whose context forces UK English when the app's language_str
 * resource reads "english" and the device's default language is not English. LocaleContext copies
 * the caller's configuration, puts the UK locale into the copy and applies it as an override.
 * Below Android N it also replaces the process-wide default locale while the superclass
 * constructor runs. The CustomTimePicker constructor then puts the saved default back, so the
 * wrapper's work must finish before that restore step runs.
 */
package com.raltelio.talkalarmclock;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TimePicker;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.Locale;

public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context, AttributeSet attributeSet) {
        // The style attribute id is looked up by name in the framework's resources at run time, so
        // the picker takes the platform's default time picker style.
        super(new LocaleContext(context, Locale.UK), attributeSet
                , Resources.getSystem().getIdentifier("timePickerStyle", "attr", "android"));
        // getContext returns the LocaleContext handed to super, so the cast holds.
        LocaleContext localeContext = (LocaleContext) getContext();
        // Restore the default locale that was replaced while the picker was being built. The
        // default is UK English by now, so only previousLocale tells whether it was replaced.
        if (localeContext.getString(R.string.language_str).equals("english") & Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (localeContext.previousLocale != null)
                Locale.setDefault(localeContext.previousLocale);
        }
    }

    public static class LocaleContext extends ContextThemeWrapper {
        public Locale previousLocale = null;

        private LocaleContext(Context context, Locale localeUk) {
            super(context, context.getTheme());
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            if (context.getString(R.string.language_str).equals("english") & !Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From N on, setLocale and setLayoutDirection set the locale and text
                    // direction together; older releases only offer the public locale field.
                    configuration.setLocale(localeUk);
                    configuration.setLayoutDirection(localeUk);
                } else {
                    configuration.locale = localeUk;
                }
            }
            // ContextThemeWrapper accepts an override only before its resources are first fetched,
            // so this call must stay ahead of any getResources use on this wrapper.
            applyOverrideConfiguration(configuration);
            if (context.getString(R.string.language_str).equals("english") & !Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (!Locale.getDefault().equals(previousLocale)) {
                        // The old default is kept here so the picker constructor can restore it
                        // once building is done.
                        previousLocale = Locale.getDefault();
                        Locale.setDefault(localeUk);
                    }
                }
            }
        }
    }

}
