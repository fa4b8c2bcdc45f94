/*
 * Formats a Calendar's time as text, choosing 12- or 24-hour form from the "jikan24_flg"
 * preference and choosing the 12-hour style from the language_str resource and the english
 * argument. Every field is overwritten on each call and holds the last call's values. Results for
 * 12:30 noon without seconds: 24-hour " 12:30 ", forced-English " 12:30 PM", and the Japanese
 * style "<am/pm marker> 00:30 ". Only the 24-hour result has spaces on both sides.
 */
package app.alarm.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import com.raltelio.talkalarmclock.Globals;
import com.raltelio.talkalarmclock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeFormatter {
    public Context context;
    public SharedPreferences prefs;
    public boolean is24Hour;
    public SimpleDateFormat formatter;
    public String text;
    public Locale savedLocale;

    public String formatTime(Calendar calendar, boolean english, boolean includeSecond) {
        // From API 24 the preferences come from Globals.storageContext; older versions read them
        // through the app context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = Globals.storageContext;
        } else {
            context = Globals.appContext;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit();
        // When the key is absent the default is false, which gives the 12-hour form.
        is24Hour = prefs.getBoolean("jikan24_flg", false);
        if (is24Hour) {//24時間表記
            String pattern;
            if (includeSecond) {
                pattern = "HH:mm:ss";
            } else {
                pattern = "HH:mm";
            }
            // Without a locale argument, SimpleDateFormat takes the current default locale.
            formatter = new SimpleDateFormat(pattern);
            text = " " + formatter.format(calendar.getTime()) + " ";
        } else {//12時間表記
            // The english argument forces this branch even when the resource says Japanese.
            if (!Globals.appContext.getString(R.string.language_str).equals("japanese") || english) { //日本語以外の時
                boolean localeChanged = false;
                //強制的に英語
                if (english || Globals.appContext.getString(R.string.language_str).equals("english")) {
                    // When the default language is already English, no switch happens and
                    // localeChanged stays false, so the restore step below is skipped.
                    if (!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {//英語以外だったら
                        localeChanged = true;
                        savedLocale = Locale.getDefault(); //ローケルをリネームで上書きするので元の設定を取っておく
                        // The default locale has to be UK before the formatter is built so that
                        // the am/pm marker comes out in English.
                        Locale.setDefault(Locale.UK);
                        Configuration config = new Configuration();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            config.setLocale(Locale.UK);
                            config.setLayoutDirection(Locale.UK);
                        } else {
                            config.locale = Locale.UK;
                        }
                        // Resources are updated together with the default locale, and both are put
                        // back after formatting.
                        Globals.appContext.getResources().updateConfiguration(config, null);
                    }
                }
                String pattern;
                if (includeSecond) {
                    pattern = "hh:mm:ss a";
                } else {
                    pattern = "hh:mm a";
                }
                // Built while UK is the default, so "hh" gives 12 for noon and "a" gives AM or PM.
                formatter = new SimpleDateFormat(pattern);
                text = " " + formatter.format(calendar.getTime());
                if (localeChanged) {//コンフィグ、ロケールを戻す
                    Locale.setDefault(savedLocale);
                    Configuration config = new Configuration();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        config.setLocale(savedLocale);
                        config.setLayoutDirection(savedLocale);
                    } else {
                        config.locale = savedLocale;
                    }
                    Globals.appContext.getResources().updateConfiguration(config, null);
                }
            } else { //日本語の時
                String pattern;
                if (includeSecond) {
                    // KK counts hours from 0 to 11, so noon shows as 00, unlike hh in the English
                    // branch.
                    pattern = "a KK:mm:ss";
                } else {
                    pattern = "a KK:mm";
                }
                formatter = new SimpleDateFormat(pattern);
                text = formatter.format(calendar.getTime()) + " ";
            }
        }
        return text;
    }
}
