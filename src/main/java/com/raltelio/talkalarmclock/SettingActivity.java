/*
 * Builds a settings screen from R.xml.preference, wires click handlers that open dialogs, links
 * and email drafts, and removes entries that do not apply to this device or user. onCreate picks a
 * storage context (device-protected on API 24+), reads flags from that context's default
 * preferences, and starts loading an interstitial ad that onBackPressed shows before leaving.
 * onResume and onPause register and unregister a listener that refreshes the version summary. On
 * API 24+, onPause also copies three boolean settings from the activity's default preferences into
 * the storage-context preferences.
 */
package com.raltelio.talkalarmclock;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.WindowManager;

import app.alarm.ui.AdDismissCallback;
import app.alarm.ui.BatteryOptimizationDialog;
import app.alarm.ui.TtsDialog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Calendar;
import java.util.List;

public class SettingActivity extends PreferenceActivity {

    // SharedPreferences Object
    public SharedPreferences prefs;
    /**
     * A single editor shared by every click handler; on API 24+ onPause replaces it with a new
     * editor on the storage-context preferences.
     */
    public SharedPreferences.Editor prefsEditor;

    /**
     * Overwritten in onCreate from "tts_engine_flg" (default false); when true, the TTS dialog
     * entry is removed from the screen.
     */
    public boolean ttsEngineFlag = true;
    /**
     * Starts true so the TTS entry is removed at most once per instance; cleared right after the
     * removal.
     */
    public boolean ttsDialogPending = true;
    /**
     * Used only in onPause to carry three settings from one preference store to the other.
     */
    public boolean jikan24Flag;
    public boolean headphoneIgnoreFlag;
    public boolean rockDisplayFlag;

    /**
     * Null until the load callback succeeds, and reset to null on failure; onBackPressed uses this
     * to choose between showing the ad and finishing.
     */
    public InterstitialAd interstitialAd;
    /**
     * The device-protected storage context on API 24+, otherwise the activity itself; set in
     * onCreate before prefs is read.
     */
    public Context storageContext;

    /**
     * Any key change refreshes the summaries; it is active only between onResume and onPause.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            refreshSummaries();
        }
    };

    /**
     * Kept as a field because onCreate later removes it from the "settings" group; its click
     * handler only consumes the click.
     */
    public PreferenceScreen consentFormScreen;

    /**
     * Hides the soft keyboard and sets the "version" summary to Globals.versionName; the "version"
     * key must exist in R.xml.preference, or setSummary throws a NullPointerException.
     */
    public final void refreshSummaries() {

        this.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        PreferenceScreen versionPreference = (PreferenceScreen) getPreferenceScreen().findPreference("version");
        versionPreference.setSummary(Globals.versionName);  // バージョンの設定

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, since every key looked up is defined in
        // this XML.
        addPreferencesFromResource(R.xml.preference);

        // ストレージコンテキストの設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = createDeviceProtectedStorageContext();
        } else {
            storageContext = this;
        }
        // Reads "adPersonalFlg", "tts_engine_flg" and "euFlg" from device-protected storage on API
        // 24+.
        prefs = PreferenceManager.getDefaultSharedPreferences(storageContext);
        prefsEditor = prefs.edit();
        // インタースティシャル広告の作成
        AdRequest.Builder builder ;
        // A missing "adPersonalFlg" counts as true and gives a plain request; otherwise the AdMob
        // adapter gets an extras bundle with "npa" set to "1", asking for non-personalized ads.
        if (prefs.getBoolean("adPersonalFlg", true)) {
            builder = new AdRequest.Builder();
        } else {
            // NPA に対応する
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder  = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest adRequest = builder.build();
        // Loading is asynchronous, so a back press before onAdLoaded arrives finishes the activity
        // without an ad.
        InterstitialAd.load(this, Globals.settingInterstitialAdUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("SettingActivity", "onAdLoaded");
                        interstitialAd.setFullScreenContentCallback(
                                new AdDismissCallback(SettingActivity.this));
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("SettingActivity", loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });
        // Because the default is false, the TTS entry stays visible unless the flag was stored as
        // true.
        ttsEngineFlag = prefs.getBoolean("tts_engine_flg", false);
        refreshSummaries();

        PreferenceScreen ttsDialogPreference = (PreferenceScreen) findPreference("ttsdialog_open");
        ttsDialogPreference .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TtsDialog ttsDialog = new TtsDialog();
                ttsDialog.showTtsDialog(SettingActivity.this, SettingActivity.this);
                return true;
            }
        });

        PreferenceScreen batteryDialogPreference = (PreferenceScreen) findPreference("batterydialog_open");
        batteryDialogPreference .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Commits "settingActivityFlg" synchronously, so the stored value is in place
                // before the battery dialog is shown.
                prefsEditor.putBoolean("settingActivityFlg", true);
                prefsEditor.commit();
                BatteryOptimizationDialog batteryOptimizationDialog = new BatteryOptimizationDialog();
                batteryOptimizationDialog.show(SettingActivity.this, SettingActivity.this);
                return true;
            }
        });

        consentFormScreen = (PreferenceScreen) findPreference("consentForm_open");
        consentFormScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });

        PreferenceScreen stopwatchPreference = (PreferenceScreen) findPreference("stopwatch");
        stopwatchPreference .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse(Globals.stopwatchAppUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return true;
            }
        });

        PreferenceScreen privacyPreference = (PreferenceScreen) findPreference("privacy_policy");
        privacyPreference .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse(Globals.driveLink);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return true;
            }
        });

        PreferenceScreen appPreference = (PreferenceScreen) findPreference("app_hyouka_open");
        appPreference .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse(Globals.appPlayStoreUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);

                // Records that the rating link was opened and when, as epoch milliseconds; each
                // commit writes synchronously.
                prefsEditor.putBoolean("hyoukaFlg", true);
                prefsEditor.commit();

                Calendar c = Calendar.getInstance();
                prefsEditor.putLong("hyoukaDate", c.getTimeInMillis());
                prefsEditor.commit();
                return true;
            }
        });

        PreferenceScreen missPreference = (PreferenceScreen) findPreference("hyouka_miss_open");
        missPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // ACTION_SENDTO with a mailto: URI is handled only by email apps. The subject is
                // the localized label followed by the app name. If no app can handle it, the
                // exception is swallowed and the click still counts as handled.
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + Globals.contactEmail));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hyouka_miss) + " " + getString(R.string.app_name));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    // no mail app on the device
                }

                return true;
            }
        });

        PreferenceScreen fuguPreference = (PreferenceScreen) findPreference("hyouka_fugu_open");
        fuguPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Same email flow as the previous handler, with R.string.hyouka_fugu as the
                // subject label.
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + Globals.contactEmail));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hyouka_fugu) + " " + getString(R.string.app_name));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    // no mail app on the device
                }

                return true;
            }
        });

        // Once the TTS engine flag is set, the entry that opens the TTS dialog is removed from the
        // "settings" group.
        if (ttsEngineFlag && ttsDialogPending) {
            PreferenceScreen ttsDialogLaunch = (PreferenceScreen) getPreferenceScreen().findPreference("ttsdialog_open");
            PreferenceGroup settingsCat = (PreferenceGroup) findPreference("settings");
            settingsCat.removePreference(ttsDialogLaunch);
            ttsDialogPending = false;
        }
        int api = Build.VERSION.SDK_INT;
        boolean isHuawei = false;
        // Huawei系の設定
        if (api >= Build.VERSION_CODES.O && api <= Build.VERSION_CODES.Q) {
            Intent backgroundHuawei = new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            if ( Globals.appContext.getPackageManager().resolveActivity(backgroundHuawei, PackageManager.MATCH_ALL) != null ) {
                final List<ResolveInfo> list  = Globals.appContext.getPackageManager().queryIntentActivities(backgroundHuawei, PackageManager.MATCH_ALL) ;
                if  (list.size() > 0)  {
                    isHuawei = true;
                }
            }
        }
        // On every other device and API level, the battery dialog entry is removed from
        // "settings".
        if (!isHuawei) {
            PreferenceScreen batteryDialogLaunch = (PreferenceScreen) getPreferenceScreen().findPreference("batterydialog_open");
            PreferenceGroup settingsCat = (PreferenceGroup) findPreference("settings");
            settingsCat.removePreference(batteryDialogLaunch);
        }

        // Because "euFlg" defaults to false, the consent entry stays only when that flag was
        // stored as true.
        if (!prefs.getBoolean("euFlg", false)) {
            // 同意管理ボタンの解除
            PreferenceGroup settingsCat = (PreferenceGroup) findPreference("settings");
            settingsCat.removePreference(consentFormScreen);
        }

        // 他アプリのエントリー
        boolean stopwatchInstalled = false;
        // Talk Stopwatch
        Intent intentTSP = new Intent().setComponent(new ComponentName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.MainActivity"));
        if ( Globals.appContext.getPackageManager().resolveActivity(intentTSP, PackageManager.MATCH_ALL) != null ) {
            stopwatchInstalled = true;
        }
        // The stopwatch link is removed when the stopwatch app's MainActivity resolves on this
        // device.
        if (stopwatchInstalled) {
            PreferenceScreen stopwatchDialogLaunch = (PreferenceScreen) getPreferenceScreen().findPreference("stopwatch");
            PreferenceGroup appOtherCat = (PreferenceGroup) findPreference("appOther");
            appOtherCat.removePreference(stopwatchDialogLaunch);
        }

        // 一つもない場合には、AppOtherカテゴリを外す
        boolean appOtherFlag = false;
        // Repeats the same resolve check. When it succeeds, appOtherFlag stays false and the whole
        // "appOther" category is removed from "settingsDisplay". When it fails, the category stays
        // with the stopwatch link in it.
        Intent intentTS = new Intent().setComponent(new ComponentName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.MainActivity"));
        if ( Globals.appContext.getPackageManager().resolveActivity(intentTS, PackageManager.MATCH_ALL) == null ) {
            appOtherFlag = true;
        }
        if  (!appOtherFlag){
            PreferenceScreen settingsDisplayScreen = (PreferenceScreen) findPreference("settingsDisplay");
            PreferenceCategory appOther = (PreferenceCategory) findPreference("appOther");
            settingsDisplayScreen.removePreference(appOther);
        }

    }


    @Override
    public void onBackPressed() {
        // finish() is called only in the no-ad branch; when an ad is shown, what happens next is
        // left to the callback attached in onAdLoaded.
        if (interstitialAd != null) {
            interstitialAd.show(SettingActivity.this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
            finish();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        // The screen's widgets write to the activity's default preferences, which on API 24+
        // differ from the storageContext ones. So the three flags are copied across with defaults
        // of false, each with its own commit. Below API 24 both stores are the same, so no copy is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);   // デフォルトのコンテキストを取得
            jikan24Flag = prefs.getBoolean("jikan24_flg", false);
            headphoneIgnoreFlag = prefs.getBoolean("headphoneIgnoreFlg", false);
            rockDisplayFlag = prefs.getBoolean("rockDisplayFlg", false);
            prefs = PreferenceManager.getDefaultSharedPreferences(storageContext);   // 保護ストレージのコンテキストを取得
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("jikan24_flg", jikan24Flag);
            prefsEditor.commit();
            prefsEditor.putBoolean("headphoneIgnoreFlg", headphoneIgnoreFlag);
            prefsEditor.commit();
            prefsEditor.putBoolean("rockDisplayFlg", rockDisplayFlag);
            prefsEditor.commit();
        }
    }


    @Override
    public void onResume() {

        super.onResume();
        // Commits "alarmReedFlg" as true every time the screen resumes, through whichever editor
        // prefsEditor currently holds.
        prefsEditor.putBoolean("alarmReedFlg", true);
        prefsEditor.commit();

        //  Listenerの登録
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);

    }
}
