/*
 * Builds the text for one spoken part chosen by selector and keeps it in dateText between calls,
 * so a case that sets nothing returns what an earlier call produced. The time case delegates to
 * TimeFormatter. The date case may switch both the JVM default locale and the system Resources
 * configuration to UK English around a single DateUtils call, then restores both.
 */
package app.alarm.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.R;

import java.util.Locale;

/**
 * Returns a string picked by selector: 1 the current time, 2 alarmName when talkNameFlg, 3 an
 * English date when talkDateFlg. In any other case dateText keeps its previous value, which
 * is null on first use.
 */
public class DateTimeFormatterHelper {
    public String dateText;
    public Context context;
    public SharedPreferences prefs;
    public Locale savedLocale;
    public java.util.Calendar calendar;

    public DateTimeFormatterHelper() {

    }

    public String format(String alarmName, boolean talkNameFlg,
                         boolean talkDateFlg, boolean ttsFallback, int selector) {
        // Chooses the context the same way as the list adapter; context and prefs are reassigned
        // on every call.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            context = Globals.storageContext;
        } else {
            context = Globals.appContext;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        switch (selector) {
        case 1: {
            // A new Calendar each call, so the text reflects the moment of this call.
            calendar = java.util.Calendar.getInstance();
            TimeFormatter timeFormatter = new TimeFormatter();

            // Passes ttsFallback as the english argument; trim drops leading and trailing spaces.
            dateText = timeFormatter.formatTime(calendar, ttsFallback, false);
            dateText = dateText.trim();
            break;
        }
        case 2: {
            if (talkNameFlg) dateText = alarmName;
            break;
        }
        case 3: {
            if (talkDateFlg) {
                // Records whether the locale was switched, so the restore step runs only in that
                // case.
                boolean requireChange = false;
                savedLocale = Locale.getDefault();
                // Temporarily switch to UK English so the date is formatted in English
                if (Globals.appContext.getString(R.string.language_str).equals("english") && !Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                    // The switch happens only when the app's language_str resource is "english"
                    // and the default locale's language is not already English: a Japanese default
                    // triggers it, en_US does not.
                    requireChange = true;
                    Locale.setDefault(Locale.UK);
                    Resources resources = Resources.getSystem();
                    Configuration config = new Configuration(resources.getConfiguration());
                    // From API 24 the locale and layout direction are set through setLocale and
                    // setLayoutDirection; older versions assign config.locale directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        config.setLocale(Locale.UK);
                        config.setLayoutDirection(Locale.UK);
                    } else {
                        config.locale = Locale.UK;
                    }
                    resources.updateConfiguration(config, resources.getDisplayMetrics());
                }
                java.util.Calendar cal = java.util.Calendar.getInstance();
                // Weekday, date and abbreviated month, formatted with Globals.appContext.
                dateText = DateUtils.formatDateTime(Globals.appContext, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
                if (requireChange) {
                    // Restores the saved locale in the same two places it was changed, so later
                    // formatting sees the original language again.
                    Locale.setDefault(savedLocale);
                    Resources resources = Resources.getSystem();
                    Configuration config = new Configuration(resources.getConfiguration());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        config.setLocale(savedLocale);
                        config.setLayoutDirection(savedLocale);
                    } else {
                        config.locale = savedLocale;
                    }
                    resources.updateConfiguration(config, resources.getDisplayMetrics());
                }
            }
            break;
        }
    }

        return dateText;
    }
}
