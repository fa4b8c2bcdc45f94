/*
 * Runs the alarm list screen. It reads the alarms from SQLite in device-protected storage, shows
 * how long until the earliest enabled alarm, and sets up notification channels, consent, ads,
 * text-to-speech and app update checks. onCreate prepares storage, prefs and channels, calls
 * redirectIfAlarmActive, then starts a TTS data check whose result flows through onActivityResult
 * and a new TextToSpeech into onInit. onResume either rebuilds the list with loadAlarms or only
 * refreshes the countdown, then starts ClockTickHandler, which calls updateAlarmAnnouncement at
 * each minute boundary. The countdown fields and the alarmActive/previewActive flags are shared
 * state: they decide whether update, rating and TTS dialogs may appear.
 */
package com.raltelio.talkalarmclock;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.callback.ConsentRequestParameters;

import app.alarm.ui.AdLayoutChangeListener;
import app.alarm.ui.AlarmDatabaseHelper;
import app.alarm.ui.AlarmItem;
import app.alarm.ui.AlarmListAdapter;
import app.alarm.ui.AlarmRecord;
import app.alarm.ui.AlarmScheduler;
import app.alarm.ui.BatteryOptimizationDialog;
import app.alarm.ui.ConsentInfoUpdateSuccessListener;
import app.alarm.ui.ConsentInfoUpdateFailureListener;
import app.alarm.ui.EmptyMainDialogListener;
import app.alarm.ui.BugReportClickListener;
import app.alarm.ui.MistakeReportClickListener;
import app.alarm.ui.MainAdLoadCallback;
import app.alarm.ui.OtherAppDialog;
import app.alarm.ui.RateAppClickListener;
import app.alarm.ui.DeclineRatingClickListener;
import app.alarm.ui.ResetRatingClickListener;
import app.alarm.ui.TimeFormatter;
import app.alarm.ui.TtsDialog;
import app.alarm.ui.UpdateInProgressListener;
import app.alarm.ui.UpdateAvailableListener;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.internal.consent_sdk.zzd;
import com.google.android.gms.internal.consent_sdk.zzk;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Being the TextToSpeech.OnInitListener makes onInit receive the engine start result for every
 * TextToSpeech created here; the adapter also calls back into this activity through AlarmCallback.
 */
public class MainActivity extends AppCompatActivity implements AlarmListAdapter.AlarmCallback, TextToSpeech.OnInitListener {

    /**
     * Set while the update-cancelled dialog is pending; while true, onResume goes to
     * checkRatingPrompt instead of starting another update check.
     */
    public boolean updateDialogShown = false;
    /**
     * Only ever combined with |=, so once any Wi-Fi network was seen connected it stays true for
     * this instance.
     */
    public boolean wifiConnected = false;
    /**
     * True only when loadAlarms found an enabled alarm earlier than its two-years-ahead starting
     * point; updateAlarmAnnouncement shows the countdown only then.
     */
    public boolean hasUpcomingAlarm;
    public Calendar earliestAlarmTime;
    /**
     * Scratch value for the row being read in loadAlarms; it can end up shared with
     * earliestAlarmTime, because that assignment copies the reference.
     */
    public Calendar nextAlarmTime;
    public Context storageContext;
    /**
     * These three are written by updateAlarmAnnouncement and reused by onResume and
     * onActivityResult for the rule that dialogs appear only when the alarm is more than 30
     * minutes away.
     */
    public int daysUntilAlarm = 0;
    public int hoursUntilAlarm = 0;
    public int minutesUntilAlarm = 0;
    public Menu optionsMenu;
    public int notifyPermissionCount;
    /**
     * Single editor shared by the whole activity; each put is followed by commit, so values are
     * written synchronously before the next step reads them.
     */
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences prefs;
    public RecyclerView alarmList;
    /**
     * Opened by redirectIfAlarmActive and loadAlarms, closed by each of them and again in onPause.
     */
    public SQLiteDatabase database;
    public boolean dbErrorFound;

    /**
     * Read from the database by redirectIfAlarmActive; while either is true, dialogs are
     * suppressed and the activity hands off to StopActivity.
     */
    public boolean alarmActive;
    public boolean previewActive;
    public TextToSpeech tts;
    /**
     * Starts true in the constructor and is cleared by any failed TTS check or missing language;
     * saveTtsFlags stores it as "tts_engine_flg".
     */
    public boolean ttsAvailable;
    public boolean useEnglishTts;
    public ClockTickHandler clockHandler;
    public boolean ttsDialogEnabled;
    /**
     * Limits TtsDialog to one showing per activity instance, even though showTtsInstallDialog can
     * be reached from onCreate, onActivityResult and onInit.
     */
    public boolean ttsDialogShown;

    /**
     * False right after a (re)start, so the first handler pass only schedules the next tick and
     * does not refresh the text.
     */
    public boolean clockTickPrimed;
    /**
     * Delay in milliseconds from now to the next full minute, recomputed before each scheduling.
     */
    public int msToNextMinute;

    public boolean use24HourFormat;
    public boolean headphoneIgnore;
    public boolean rockDisplay;
    public Parcelable alarmListState;
    public FrameLayout adContainer;
    public AdView bannerAdView;
    public AdRequest adRequest;
    /**
     * Height of the ad frame in pixels, taken from prefs or from screen width; the add-button
     * margin is derived from it.
     */
    public int adFrameHeight;
    public InterstitialAd interstitialAd;
    public Button rateButton, laterButton, bugReportButton, mistakeReportButton, noButton;
    /**
     * Permission request codes; they share values 1 and 2 with the TTS and update request codes,
     * but permission results arrive in onRequestPermissionsResult, not onActivityResult, so they
     * do not collide.
     */
    public int rationaleRequestCode = 1;
    public int permissionRequestCode = 2;
    /**
     * Obtained in onCreate and given the request parameters together with the success and failure
     * listeners.
     */
    public zzk consentInfo;
    /**
     * While this stays 0, every layout change of the ad frame recomputes the add-button margin.
     */
    public int adAreaHeight = 0;
    /**
     * Set by initBannerAd; onStop loads an interstitial only when this is true and none is held
     * yet.
     */
    public boolean interstitialReady = false;
    public boolean personalizedAds = true;
    public AppUpdateManager appUpdateManager;

    /**
     * Sets defaults before onCreate; the no-argument Handler constructor binds clockHandler to the
     * looper of the thread that constructs the activity.
     */
    public MainActivity() {
        ttsAvailable = true;
        useEnglishTts = false;
        clockHandler = new ClockTickHandler();
        ttsDialogShown = false;
    }

    /**
     * Runs the startup order: storage and prefs, notification channels, ads and consent, ad frame
     * sizing, first-run settings, alarm redirect, TTS check, notification permission and the add
     * button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Device-protected storage is readable before the user unlocks the device, so prefs and
        // the alarm database live there from Android N on; older versions use the normal context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = createDeviceProtectedStorageContext();
        } else {
            storageContext = this;
        }

        // Creates a low-importance "general" channel and a high-importance "alarm" channel;
        // creating a channel that already exists is allowed and does not reset user settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = Globals.appContext.getString(R.string.generalChannel_name);
            String description = Globals.appContext.getString(R.string.generalChannel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("general", name, importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = Globals.appContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            CharSequence alarmName = Globals.appContext.getString(R.string.alarmChannel_name);
            String alarmDescription = Globals.appContext.getString(R.string.alarmChannel_description);
            int alarmImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel alarmChannel = new NotificationChannel("alarm", alarmName, alarmImportance);
            alarmChannel.setDescription(alarmDescription);
            alarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager alarmNotificationManager = Globals.appContext.getSystemService(NotificationManager.class);
            alarmNotificationManager.createNotificationChannel(alarmChannel);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(storageContext);
        prefsEditor = prefs.edit();

        // The completion callback is empty, so nothing here waits for ad initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Both flags are overwritten on every launch, so personalizedAds reads back true here.
        prefsEditor.putBoolean("adPersonalFlg", true);
        prefsEditor.commit();
        prefsEditor.putBoolean("euFlg", false);
        prefsEditor.commit();
        personalizedAds = prefs.getBoolean("adPersonalFlg", true);

        ConsentRequestParameters.Builder parametersBuilder = new ConsentRequestParameters.Builder();
        parametersBuilder.tagForUnderAgeOfConsent = false;
        ConsentRequestParameters parameters = new ConsentRequestParameters(parametersBuilder);

        consentInfo = zzd.a(this).b();
        consentInfo.c(this, parameters, new ConsentInfoUpdateSuccessListener(this), new ConsentInfoUpdateFailureListener(this));

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Uses the cached "ad_view_waku_height" if it is positive, otherwise 15.5% of the screen
        // width rounded up; for example, 1080 px gives 167.4, so 168 px.
        adFrameHeight = prefs.getInt("ad_view_waku_height", 0);
        if (adFrameHeight <= 0) {
            adFrameHeight = (int) Math.ceil(dm.widthPixels * 0.155D);
        }
        findViewById(R.id.ad_view_waku).getLayoutParams().height = adFrameHeight;
        findViewById(R.id.ad_view_waku).requestLayout();

        // The new bottom margin works out to 15 + adFrameHeight + spacer height, because
        // currentMargin cancels out, so repeated layout passes do not pile up margin; for example,
        // 168 and 20 give 203 px.
        findViewById(R.id.ad_view_waku).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (adAreaHeight == 0 && adFrameHeight > 0) {
                    FloatingActionButton addBtn = findViewById(R.id.add_btn);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) addBtn.getLayoutParams();
                    int currentMargin = params.bottomMargin;
                    int gap = 15;
                    int totalGap = currentMargin + gap;
                    int spacerHeight = findViewById(R.id.ad_view_yohaku).getHeight();
                    int newMargin = totalGap + (adFrameHeight + spacerHeight) - currentMargin;
                    params.setMargins(
                            params.leftMargin,
                            params.topMargin,
                            params.rightMargin,
                            newMargin
                    );
                    addBtn.setLayoutParams(params);
                }
            }
        });

        // First-run defaults, guarded by "setting_flg": the 24-hour flag follows the system
        // setting, and the headphone and lock-display flags start true.
        if (!prefs.getBoolean("setting_flg", false)) {
            if(DateFormat.is24HourFormat(this)){
                prefsEditor.putBoolean("jikan24_flg", true);
            }else{
                prefsEditor.putBoolean("jikan24_flg", false);
            }
            prefsEditor.commit();
            prefsEditor.putBoolean("setting_flg", true);
            prefsEditor.commit();
            prefsEditor.putBoolean("headphoneIgnoreFlg", true);
            prefsEditor.commit();
            prefsEditor.putBoolean("rockDisplayFlg", true);
            prefsEditor.commit();

            // Only Android N and later use a separate storage context, so only then do the values
            // need copying into the default prefs of this context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                prefs = PreferenceManager.getDefaultSharedPreferences(storageContext);
                use24HourFormat = prefs.getBoolean("jikan24_flg", false);
                headphoneIgnore = prefs.getBoolean("headphoneIgnoreFlg", false);
                rockDisplay = prefs.getBoolean("rockDisplayFlg", false);

                // Copy the initial settings to the credential protected storage as well
                SharedPreferences.Editor userEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                userEditor.putBoolean("jikan24_flg", use24HourFormat);
                userEditor.commit();
                userEditor.putBoolean("headphoneIgnoreFlg", headphoneIgnore);
                userEditor.commit();
                userEditor.putBoolean("rockDisplayFlg", rockDisplay);
                userEditor.commit();
            }
        }
        // Setting "alarmReedFlg" makes the first onResume after creation rebuild the list from the
        // database.
        prefsEditor.putBoolean("alarmReedFlg", true);
        prefsEditor.commit();
        prefsEditor.putBoolean("directBootFlg", false);
        prefsEditor.commit();

        ttsDialogEnabled = prefs.getBoolean("ttsdialog_flg", true);

        // Runs before the TTS check so that alarmActive and previewActive are known when deciding
        // whether to show TTS dialogs; finish() inside it does not stop the rest of this method.
        redirectIfAlarmActive();

        // The check result comes back in onActivityResult with request code 1; if no activity
        // handles the intent, the engine is created at once and marked unavailable.
        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try {
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            tts = new TextToSpeech(this, this);
            ttsAvailable = false;
            this.useEnglishTts = false;

            if (!alarmActive && !previewActive) {
                showTtsInstallDialog();
            }
        }

        // Notification permission exists only from Android 13; the request code records whether a
        // rationale was due, but both codes are handled alike.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    boolean showRequestPermissionRationale = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        showRequestPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
                    }
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            showRequestPermissionRationale ? rationaleRequestCode : permissionRequestCode);
                }
            }
        }

        // Opens the alarm editor in "add" mode by explicit class name.
        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName("com.raltelio.talkalarmclock", "com.raltelio.talkalarmclock.AlarmActivity");
                intent.putExtra("mode", "add");
                startActivity(intent);
            }
        });
    }

    /**
     * Keeps the menu so onResume can redo the stopwatch entry check after the user returns.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        optionsMenu = menu;
        Intent stopwatchIntent = new Intent().setComponent(new ComponentName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.MainActivity"));
        // The entry for the stopwatch app is hidden once that app is installed
        boolean stopwatchInstalled = Globals.appContext.getPackageManager().resolveActivity(stopwatchIntent, PackageManager.MATCH_ALL) != null;
        if (stopwatchInstalled) {
            menu.findItem(R.id.action_app).setVisible(false);
        }
        return true;
    }

    /**
     * Choosing the rating entry stores "hyoukaFlg" and "hyoukaDate"; checkRatingPrompt then stops
     * offering the rating dialog and uses the date for the other-app dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.action_settings) {
            intent = new Intent(this, SettingActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.app_hyouka) {
            Uri uri = Uri.parse(Globals.appPlayStoreUrl);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            prefsEditor.putBoolean("hyoukaFlg", true);
            prefsEditor.commit();
            prefsEditor.putLong("hyoukaDate", Calendar.getInstance().getTimeInMillis());
            prefsEditor.commit();
            return true;
        } else if (id == R.id.action_app) {
            OtherAppDialog dialog = new OtherAppDialog();
            dialog.show(this, this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Disabling the tick makes a pending message stop the cycle when it arrives, because
     * handleMessage then removes it and does not schedule again.
     */
    @Override
    public void onPause() {
        super.onPause();
        clockHandler.tickEnabled = false;
        clockTickPrimed = false;
        if (database != null) {
            database.close();
        }
    }

    /**
     * Checks for an update in progress, reloads the display prefs, redirects if an alarm is
     * ringing, then refreshes the list or countdown, the clock tick, the menu and any pending
     * interstitial.
     */
    @Override
    public void onResume() {
        super.onResume();
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new UpdateInProgressListener(this));
        ttsDialogEnabled = prefs.getBoolean("ttsdialog_flg", true);
        use24HourFormat = prefs.getBoolean("jikan24_flg", false);

        redirectIfAlarmActive();

        // A set "alarmReedFlg" means a full reload; the flag is cleared afterwards, so the
        // following resumes only refresh the countdown. A set "saveFlg" shows the battery
        // optimization dialog once.
        if (prefs.getBoolean("alarmReedFlg", true)) {
            loadAlarms();
            if (prefs.getBoolean("saveFlg", false)) {
                BatteryOptimizationDialog dialog = new BatteryOptimizationDialog();
                dialog.show(this, this);
                prefsEditor.putBoolean("saveFlg", false);
                prefsEditor.commit();
            }
            prefsEditor.putBoolean("alarmReedFlg", false);
            prefsEditor.commit();
        } else {
            updateAlarmAnnouncement();

            // Dialogs appear only when no alarm is pending or it is more than 30 minutes away; 0 d
            // 0 h 25 min blocks them, 0 d 1 h 5 min allows them.
            if (!alarmActive && !previewActive) {
                if (!hasUpcomingAlarm ||
                        daysUntilAlarm > 0 ||
                        hoursUntilAlarm > 0 ||
                        minutesUntilAlarm > 30) {
                    if (!updateDialogShown) {
                        // Checks every network and ORs in the connected state of each Wi-Fi one.
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        Network[] networks = cm.getAllNetworks();
                        for (Network network : networks) {
                            NetworkInfo networkInfo = cm.getNetworkInfo(network);
                            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                wifiConnected |= networkInfo.isConnected();
                            }
                        }
                        appUpdateManager = AppUpdateManagerFactory.create(this);
                        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new UpdateAvailableListener(this));
                    } else {
                        checkRatingPrompt();
                    }
                }
            }
        }

        // For example, at 42.300 s past the minute, 60000 − 42300 = 17700 ms; the direct call then
        // only primes the handler and schedules the first real tick for the minute boundary.
        Calendar now = Calendar.getInstance();
        msToNextMinute = 60000 - ((now.get(Calendar.SECOND) * 1000) + now.get(Calendar.MILLISECOND));
        clockTickPrimed = false;
        clockHandler.tickEnabled = true;
        clockHandler.handleMessage(new Message());

        // Hides the stopwatch entry when its activity resolves and shows it again otherwise, since
        // that app may have been added or removed while this screen was away.
        if (optionsMenu != null) {
            MenuItem appMenuItem = optionsMenu.findItem(R.id.action_app);
            Intent stopwatchIntent = new Intent().setComponent(new ComponentName("com.raltelio.talkstopwatch",
                    "com.raltelio.talkstopwatch.MainActivity"));
            boolean stopwatchInstalled = Globals.appContext.getPackageManager().resolveActivity(stopwatchIntent, PackageManager.MATCH_ALL) != null;
            if (stopwatchInstalled) {
                appMenuItem.setVisible(false);
            } else {
                appMenuItem.setVisible(true);
            }
        }

        // The interstitial is shown at most once per "interAdFlg" request; the flag is cleared
        // even when no ad was ready.
        if (prefs.getBoolean("interAdFlg", false)) {
            if (interstitialReady && interstitialAd != null) {
                interstitialAd.show(this);
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
            prefsEditor.putBoolean("interAdFlg", false);
            prefsEditor.commit();
        }
    }

    /**
     * Loads an interstitial when ads are set up and none is held; MainAdLoadCallback receives the
     * result.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (interstitialReady && interstitialAd == null) {
            InterstitialAd.load(this, Globals.mainInterstitialAdUnitId, adRequest, new MainAdLoadCallback(this));
        }
    }

    // Refreshes the alarm announcement at every full minute
    public class ClockTickHandler extends Handler {
        /**
         * Cleared in onPause and set in onResume; it is the only thing that ends the
         * self-rescheduling loop.
         */
        public boolean tickEnabled;

        /**
         * removeMessages(0) keeps a single tick pending even when onResume calls this directly.
         * Each real tick recomputes the delay, so drift does not build up; for example, delivered
         * at 0.050 s past the minute gives 59950 ms.
         */
        @Override
        public void handleMessage(Message msg) {
            removeMessages(0);
            if (tickEnabled) {
                if (clockTickPrimed) {
                    Calendar now = Calendar.getInstance();
                    msToNextMinute = 60000 - ((now.get(Calendar.SECOND) * 1000) + now.get(Calendar.MILLISECOND));
                    updateAlarmAnnouncement();
                } else {
                    clockTickPrimed = true;
                }
                sendMessageDelayed(obtainMessage(0), msToNextMinute);
            }
        }
    }

    /**
     * Looks for a row that is switched on or previewing. The flags are stored as the strings
     * 'true' and 'false', and 'true' sorts after 'false', so DESC ordering puts preview rows
     * first, then ringing ones. Only the first row is read. If the database cannot open or no row
     * matches, the two flags keep their earlier values.
     */
    public final void redirectIfAlarmActive() {
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(storageContext);
        try {
            this.database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }
        Cursor cursor = database.rawQuery("select * from alarm_table " +
                " where switch = 'true' or " +
                "( switch = 'false' and " +
                "      previewFlg = 'true' " +
                ")" +
                "order by  previewFlg DESC, " +
                "alarmFlg DESC", null);
        if (cursor.moveToFirst()) {
            previewActive = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("previewFlg")));
            alarmActive = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("alarmFlg")));
        }
        cursor.close();
        database.close();

        // Clears "alarmReedFlg" before handing over to StopActivity, so returning here does not
        // force a reload from that state.
        if (alarmActive || previewActive) {
            prefsEditor.putBoolean("alarmReedFlg", false);
            prefsEditor.commit();
            Intent intent = new Intent();
            intent.setClassName("com.raltelio.talkalarmclock", "com.raltelio.talkalarmclock.StopActivity");
            startActivity(intent);
            finish();
        }
    }

    /**
     * Rebuilds the adapter from all rows and finds the earliest upcoming enabled alarm. It
     * reschedules stale ones, and then either reports a database error or reschedules through
     * AlarmScheduler.
     */
    public final void loadAlarms() {
        AlarmDatabaseHelper dbHelper = new AlarmDatabaseHelper(storageContext);
        try {
            this.database = dbHelper.getWritableDatabase();
        } catch (SQLiteException exc) {
            return;
        }

        this.alarmList = findViewById(R.id.lv_alarm);
        this.alarmList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.alarmList.setLayoutManager(layoutManager);

        ArrayList<AlarmItem> list = new ArrayList<>();
        // The start value lies two years ahead, so any enabled alarm with a real next time
        // replaces it and sets hasUpcomingAlarm.
        this.earliestAlarmTime = Calendar.getInstance();
        this.earliestAlarmTime.add(Calendar.YEAR, 2);
        hasUpcomingAlarm = false;
        dbErrorFound = false;

        // Enabled rows come first ('true' sorts after 'false' under DESC), then alarms by time of
        // day, then rows with earlier weekdays set.
        Cursor cursor = this.database.rawQuery(
                "select * from alarm_table order by switch DESC, " +
                        "hour,minute," +
                        "monday DESC,tuesday DESC,wednesday DESC,thursday DESC,friday DESC,saturday DESC,sunday DESC", null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                Boolean switchOn = Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("switch")));
                int hour = cursor.getInt(cursor.getColumnIndexOrThrow("hour"));
                int minute = cursor.getInt(cursor.getColumnIndexOrThrow("minute"));
                // Zero-pads both parts; hour 7 and minute 5 give "07" and "05" joined by the colon
                // string.
                String clockText = String.format("%02d", hour) + getString(R.string.colon) + String.format("%02d", minute);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                TimeFormatter tf = new TimeFormatter();
                String formattedTime = tf.formatTime(calendar, false, false);
                // The -1 limit keeps trailing empty fields, so the three parts (prefix, time,
                // suffix) are all present even when the last is empty.
                String[] timeParts = formattedTime.split(" ", -1);
                String periodText = timeParts[0];
                String weekDayStr = "";
                // An empty prefix or suffix part gets no extra space, so nothing is padded when it
                // is left out.
                if (!periodText.equals("")) {
                    periodText = periodText + " ";
                }
                String timeText = timeParts[1];
                String ampmText = timeParts[2];
                if (!ampmText.equals("")) {
                    ampmText = " " + ampmText;
                }
                String alarmName = cursor.getString(cursor.getColumnIndexOrThrow("alarm_name"));
                String bitDayWeek;

                // English day names are cut to two letters, other languages to one.
                int dayNameLength = getString(R.string.language_str).equals("english") ? 2 : 1;

                // bitDayWeek is the clock text followed by seven digits from Monday to Sunday, '0'
                // for a set day and '1' otherwise; 07:05 on Monday and Friday gives the clock text
                // plus "0111011".
                if (Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("monday")))) {
                    weekDayStr = weekDayStr + getString(R.string.monday_name).substring(0, dayNameLength) + getString(R.string.comma);
                    bitDayWeek = clockText + "0";
                } else {
                    bitDayWeek = clockText + "1";
                }
                if (Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("tuesday")))) {
                    weekDayStr = weekDayStr + getString(R.string.tuesday_name).substring(0, dayNameLength) + getString(R.string.comma);
                    bitDayWeek = bitDayWeek + "0";
                } else {
                    bitDayWeek = bitDayWeek + "1";
                }
                if (Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("wednesday")))) {
                    weekDayStr = weekDayStr + getString(R.string.wednesday_name).substring(0, dayNameLength) + getString(R.string.comma);
                    bitDayWeek = bitDayWeek + "0";
                } else {
                    bitDayWeek = bitDayWeek + "1";
                }
                if (Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("thursday")))) {
                    weekDayStr = weekDayStr + getString(R.string.thursday_name).substring(0, dayNameLength) + getString(R.string.comma);
                    bitDayWeek = bitDayWeek + "0";
                } else {
                    bitDayWeek = bitDayWeek + "1";
                }
                if (Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("friday")))) {
                    weekDayStr = weekDayStr + getString(R.string.friday_name).substring(0, dayNameLength) + getString(R.string.comma);
                    bitDayWeek = bitDayWeek + "0";
                } else {
                    bitDayWeek = bitDayWeek + "1";
                }
                if (Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("saturday")))) {
                    weekDayStr = weekDayStr + getString(R.string.saturday_name).substring(0, dayNameLength) + getString(R.string.comma);
                    bitDayWeek = bitDayWeek + "0";
                } else {
                    bitDayWeek = bitDayWeek + "1";
                }
                if (Boolean.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("sunday")))) {
                    weekDayStr = weekDayStr + getString(R.string.sunday_name).substring(0, dayNameLength) + getString(R.string.comma);
                    bitDayWeek = bitDayWeek + "0";
                } else {
                    bitDayWeek = bitDayWeek + "1";
                }
                if (weekDayStr.length() > 0) {
                    weekDayStr = weekDayStr.substring(0, weekDayStr.length() - dayNameLength);
                }
                list.add(new AlarmItem(id, switchOn, bitDayWeek, periodText, timeText, ampmText, alarmName, weekDayStr));
                // A stored next time more than an hour in the past is recomputed through
                // scheduleNext; a result of 0 ms marks a database error.
                if (switchOn) {
                    this.nextAlarmTime = Calendar.getInstance();
                    this.nextAlarmTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("nextAlarm")));
                    Calendar oneHourAgo = Calendar.getInstance();
                    oneHourAgo.add(Calendar.HOUR_OF_DAY, -1);
                    if (this.nextAlarmTime.compareTo(oneHourAgo) < 0) {
                        this.nextAlarmTime = new AlarmRecord().scheduleNext(id);
                        if (this.nextAlarmTime.getTimeInMillis() == 0) {
                            dbErrorFound = true;
                        }
                    }
                    // Keeps the smallest next time seen across enabled rows.
                    if (this.nextAlarmTime.compareTo(this.earliestAlarmTime) < 0) {
                        this.earliestAlarmTime = this.nextAlarmTime;
                        hasUpcomingAlarm = true;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        this.database.close();

        // The adapter reports item actions back to this activity through AlarmCallback.
        AlarmListAdapter adapter = new AlarmListAdapter(list);
        adapter.listener = this;
        this.alarmList.setAdapter(adapter);
        updateAlarmAnnouncement();

        // On a database error the dialog is shown and AlarmScheduler is skipped.
        if (dbErrorFound) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Dialog);
            dialog.setTitle(R.string.db_err_title);
            dialog.setMessage(R.string.db_err_message);
            dialog.setPositiveButton(R.string.ok_name, new EmptyMainDialogListener(this));
            dialog.setCancelable(true);
            dialog.show();
            return;
        }
        new AlarmScheduler().schedule();
    }

    /**
     * Adding 60000 ms rounds the remainder up to the next whole minute. For example, 1 d 2 h 3 min
     * 30 s is 93,810,000 ms, plus 60000 gives 93,870,000, which splits into 1 day, 2 hours and 4
     * minutes. Days and hours appear only when above zero, minutes always.
     */
    public final void updateAlarmAnnouncement() {
        Calendar currentCal = Calendar.getInstance();
        TextView announce = findViewById(R.id.t_announce);

        if (hasUpcomingAlarm) {
            long millis = (this.earliestAlarmTime.getTimeInMillis() - currentCal.getTimeInMillis()) + 60000;
            this.daysUntilAlarm = (int) (millis / 24 / 60 / 60 / 1000);
            millis -= this.daysUntilAlarm * 24 * 60 * 60 * 1000;
            this.hoursUntilAlarm = (int) (millis / 60 / 60 / 1000);
            millis -= this.hoursUntilAlarm * 60 * 60 * 1000;
            this.minutesUntilAlarm = (int) (millis / 60 / 1000);

            String dateDiff = getString(R.string.alarm_announce);
            if (this.daysUntilAlarm > 0) {
                dateDiff = dateDiff + daysUntilAlarm + getString(R.string.alarm_announce2);
            }
            if (this.hoursUntilAlarm > 0) {
                dateDiff = dateDiff + hoursUntilAlarm + getString(R.string.alarm_announce3);
            }
            announce.setText(dateDiff + this.minutesUntilAlarm + getString(R.string.alarm_announce4));
            return;
        }
        announce.setText(R.string.non_announce);
    }

    /**
     * Stores the current engine and English-fallback state so other screens can read it from
     * prefs.
     */
    public final void saveTtsFlags() {
        prefsEditor.putBoolean("tts_engine_flg", ttsAvailable);
        prefsEditor.commit();
        prefsEditor.putBoolean("tts_english_flg", useEnglishTts);
        prefsEditor.commit();
    }

    /**
     * Saves the TTS state and the dialog setting first, so the prefs are current even when the
     * dialog is not shown.
     */
    public final void showTtsInstallDialog() {
        saveTtsFlags();
        prefsEditor.putBoolean("ttsdialog_flg", ttsDialogEnabled);
        prefsEditor.commit();
        if (ttsDialogEnabled && !this.ttsDialogShown) {
            this.ttsDialogShown = true;
            TtsDialog dialog = new TtsDialog();
            dialog.showTtsDialog(this, this);
        }
    }

    /**
     * Request code 1 is the TTS data check from onCreate; request code 2 covers update results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Any result other than CHECK_VOICE_DATA_PASS marks the engine as unavailable but still
            // creates it.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                this.tts = new TextToSpeech(this, this);
            } else {
                this.ttsAvailable = false;
                this.useEnglishTts = false;
                if (!alarmActive && !previewActive) {
                    showTtsInstallDialog();
                    tts = new TextToSpeech(this, this);
                } else {
                    tts = new TextToSpeech(this, this);
                }
            }
        } else if (requestCode == 2) {
            // Any result other than RESULT_OK is treated as a cancelled update, and the dialog is
            // offered only under the same quiet-time rule as in onResume.
            if (resultCode != RESULT_OK && !this.alarmActive && !this.previewActive &&
                    (!this.hasUpcomingAlarm ||
                    this.daysUntilAlarm > 0 ||
                    this.hoursUntilAlarm > 0 ||
                    this.minutesUntilAlarm > 30)) {
                this.updateDialogShown = true;
                AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Dialog);
                dialog.setTitle(R.string.update_cancel_title);
                dialog.setMessage(R.string.update_message);
                dialog.setPositiveButton(R.string.update_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        updateDialogShown = false;
                        Uri uri = Uri.parse(Globals.appPlayStoreUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                this.updateDialogShown = false;
            }
        }
    }

    /**
     * Releases the engine created by the TTS check path.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.shutdown();
        }
    }

    /**
     * Tries the best locale first, then UK English, which sets useEnglishTts but marks the engine
     * unavailable, then gives up; the flags are saved in every case. For example, English text on
     * a Japanese device picks UK directly.
     */
    @Override
    public void onInit(int status) {
        // With English app text on a non-English device, UK English is preferred.
        if (status == TextToSpeech.SUCCESS) {
            Locale best = Locale.getDefault();
            if (getString(R.string.language_str).equals("english") &&
                    !best.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                best = Locale.UK;
            }
            // Results of LANG_AVAILABLE or higher mean the language is usable; negative results
            // mean missing data or an unsupported language.
            if (this.tts.isLanguageAvailable(best) >= TextToSpeech.LANG_AVAILABLE) {
                this.tts.setLanguage(best);
            } else if (this.tts.isLanguageAvailable(Locale.UK) >= TextToSpeech.LANG_AVAILABLE) {
                this.tts.setLanguage(Locale.UK);
                this.useEnglishTts = true;
                this.ttsAvailable = false;
                if (!alarmActive && !previewActive) {
                    showTtsInstallDialog();
                }
            } else {
                this.useEnglishTts = false;
                this.ttsAvailable = false;
                if (!alarmActive && !previewActive) {
                    showTtsInstallDialog();
                }
            }
        } else {
            this.ttsAvailable = false;
        }
        saveTtsFlags();
    }

    /**
     * An empty result array, as when the request is interrupted, counts as a denial for both
     * request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == rationaleRequestCode) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showNotificationPermissionDialog();
            }
        } else if (requestCode == permissionRequestCode) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showNotificationPermissionDialog();
            }
        }
    }

    /**
     * The persisted "NotifyPerCnt" counts both button choices, so counts 0, 1 and 2 show the
     * dialog and from 3 on it is never shown again.
     */
    public final void showNotificationPermissionDialog() {
        notifyPermissionCount = prefs.getInt("NotifyPerCnt", 0);
        if (notifyPermissionCount < 3) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Dialog);
            dialog.setTitle(R.string.notifications_permission_title);
            dialog.setMessage(R.string.notifications_permission_message);
            dialog.setPositiveButton(R.string.ok_name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // Opens this app's details page in system settings, where notifications can be
                    // enabled.
                    notifyIntent.setData(Uri.parse("package:com.raltelio.talkalarmclock"));
                    startActivity(notifyIntent);
                    notifyPermissionCount++;
                    prefsEditor.putInt("NotifyPerCnt", notifyPermissionCount);
                    prefsEditor.commit();
                }
            });
            dialog.setNegativeButton(R.string.cancel_name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyPermissionCount++;
                    prefsEditor.putInt("NotifyPerCnt", notifyPermissionCount);
                    prefsEditor.commit();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Before rating, the dialog needs "hyoukaCnt" of at least 7. After rating, the other-app
     * dialog is offered once the rating day is strictly before today. Fixed-width yyyyMMdd strings
     * compare in date order, and a missing date of 0 gives the epoch, which is always earlier.
     */
    public final void checkRatingPrompt() {
        if (!prefs.getBoolean("hyoukaFlg", false)) {
            int hyoukaCnt = prefs.getInt("hyoukaCnt", 0);
            if (hyoukaCnt >= 7) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The button listeners are attached after show(), using buttons from the inflated
                // layout; each listener gets the dialog so it can act on it.
                View layout = inflater.inflate(R.layout.hyouka_dialog, findViewById(R.id.hyouka_layout));
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Dialog);
                String title = getString(R.string.hyouka_title);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setView(layout);
                rateButton = layout.findViewById(R.id.hyouka_button);
                laterButton = layout.findViewById(R.id.atode_button);
                bugReportButton = layout.findViewById(R.id.fugu_button);
                mistakeReportButton = layout.findViewById(R.id.miss_button);
                noButton = layout.findViewById(R.id.no_button);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                rateButton.setOnClickListener(new RateAppClickListener(this, alertDialog));
                laterButton.setOnClickListener(new ResetRatingClickListener(this, alertDialog));
                noButton.setOnClickListener(new DeclineRatingClickListener(this, alertDialog));
                mistakeReportButton.setOnClickListener(new MistakeReportClickListener(this, alertDialog));
                bugReportButton.setOnClickListener(new BugReportClickListener(this, alertDialog));
            }
        } else if (prefs.getBoolean("appOtherDialogFlg", true)) {
            Calendar oldTime = Calendar.getInstance();
            oldTime.setTimeInMillis(prefs.getLong("hyoukaDate", 0L));
            Calendar currentTime = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            if (simpleDateFormat.format(oldTime.getTime()).compareTo(simpleDateFormat.format(currentTime.getTime())) < 0) {
                OtherAppDialog dialog = new OtherAppDialog();
                // When the stopwatch app is already present, "appOtherDialogFlg" is cleared, so
                // this branch stops running on later resumes.
                if (dialog.isStopwatchAppMissing()) {
                    dialog.show(this, this);
                } else {
                    prefsEditor.putBoolean("appOtherDialogFlg", false);
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Builds the ad request, adding "npa" = "1" when personalized ads are off. The adaptive banner
     * width is the screen width in dp; for example, 1080 px at density 2.625 gives 411 dp. It then
     * marks interstitials ready with none held, so the next onStop loads one.
     */
    public static void initBannerAd(final MainActivity activity) {
        AdRequest.Builder adBuilder;
        if (activity.personalizedAds) {
            adBuilder = new AdRequest.Builder();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adBuilder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        activity.adRequest = adBuilder.build();
        activity.adContainer = activity.findViewById(R.id.ad_view_container);
        activity.bannerAdView = new AdView(activity);
        activity.bannerAdView.setAdUnitId(Globals.mainBannerAdUnitId);
        activity.adContainer.addView(activity.bannerAdView);
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adViewWidthPixels = outMetrics.widthPixels;
        float adViewWidthDP = adViewWidthPixels / density;
        int adViewWidthDPI = (int) adViewWidthDP;
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adViewWidthDPI);
        activity.bannerAdView.setAdSize(adSize);
        activity.bannerAdView.loadAd(activity.adRequest);
        activity.interstitialAd = null;
        activity.interstitialReady = true;
        activity.adContainer.addOnLayoutChangeListener(new AdLayoutChangeListener(activity));
    }
}
