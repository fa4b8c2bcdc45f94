/*
 * Runs the screen shown while an alarm rings, where the user stops or snoozes it, and keeps a date
 * line, a clock and a snooze countdown up to date. onResume reads the first matching row of
 * alarm_table into fields, starts AlarmService and kicks CountdownHandler, which re-posts itself
 * every second while snoozing or at each minute boundary otherwise. The stop and snooze buttons
 * act at once, ask for confirmation, or open QuestionActivity. When onResume later finds
 * "questionFlg" set, stopSnoozeState decides whether to stop or snooze. stopAlarm and snoozeAlarm
 * write the row back, mirror snooze state into the "snoozeFlg" preference and call
 * checkStartupState to reschedule.
 */
package com.raltelio.talkalarmclock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.alarm.ui.AlarmRecord;
import app.alarm.ui.StopAdLoadCallback;
import app.alarm.ui.TimeFormatter;
import app.alarm.ui.AlarmScheduler;
import app.alarm.ui.AlarmDatabaseHelper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

//	アラーム鳴動中に表示される停止・スヌーズ画面
@SuppressWarnings("CommitPrefEdits")
public class StopActivity extends AppCompatActivity
{
	/**
	 * Default passed when reading the "hyoukaCnt" preference in stopAlarm.
	 */
	public static final int			zero					= 0;
	/**
	 * Loaded from the row's previewFlg column in onResume. It decides how the back key behaves and
	 * whether stopAlarm finishes only this screen or the whole task.
	 */
	public boolean 	previewMode								= false;
	/**
	 * Request code passed to requestPermissions for READ_EXTERNAL_STORAGE.
	 */
	public int			storageRequestCode						= 1;
	/**
	 * Request code passed to requestPermissions for READ_MEDIA_AUDIO.
	 */
	public int			mediaRequestCode						= 2;

	/**
	 * Row count returned by the last database.update. A negative value is handled as a database
	 * error.
	 */
	public long		updateResult;

	/**
	 * Read from the snoozeTime column. When it is 0, updateButtonVisibility hides the snooze
	 * button. snoozeAlarm adds it to the current time.
	 */
	public int			snoozeMinutes;
	public String		gozengogoText;
	public String		timeText;
	public String		ampmText;
	/**
	 * 0 means a stop question was launched and 1 means a snooze question was launched. onResume
	 * sets it to 9, so a later question result is only acted on after a button press.
	 */
	public int			stopSnoozeState;
	/**
	 * Milliseconds until CountdownHandler runs again: 1000 while snoozing, otherwise the time left
	 * to the next whole minute.
	 */
	public int			tickDelay;

	public boolean		alarmEnabled;
	/**
	 * In-memory copy of the "snoozeFlg" preference. It is saved on pause and on every change.
	 */
	public boolean		snoozeActive;

	public Calendar	currentTime;
	/**
	 * Target of the snooze countdown. It is loaded from the nextSnooze column in onResume and must
	 * be loaded before snoozeAlarm reuses it.
	 */
	public Calendar	nextSnoozeCalendar;
	public String		alarmName;

	public int			repeatFlag;
	public int			stopMethod;
	public int			stopDifficulty;
	public int			stopQuestion;
	public int			snoozeMethod;
	public int			snoozeDifficulty;
	public int			snoozeQuestion;

	/**
	 * On API 24+ this is the device-protected storage context, so preferences and the database can
	 * be read before the user unlocks the device after boot.
	 */
	public Context		appContext;

	public PowerManager.WakeLock	wakeLock;

	/**
	 * _id of the alarm row this screen handles. It is used as the where-argument in both database
	 * updates.
	 */
	public Integer		alarmId;

	public Calendar	nextAlarmCalendar;
	public Locale		savedLocale;
	public SharedPreferences			preferences;
	public SharedPreferences.Editor	preferencesEditor;
	/**
	 * Opened afresh by each method that needs it and closed before that method returns.
	 */
	public SQLiteDatabase	database;
	public ContentValues	values;


	// AdMob
	public AdView								adView;
	public AdRequest							adRequest;
	public InterstitialAd						interstitialAd;
	public FrameLayout							adContainer;
	/**
	 * Height of the ad slot in pixels. It is cached in the "ad_view_waku_height" preference so
	 * later launches reserve the right space before the banner loads.
	 */
	public int									adContainerHeight;


	/**
	 * Drives the periodic refresh. onResume and snoozeAlarm start it by calling handleMessage
	 * directly.
	 */
	public CountdownHandler announceHandler = new CountdownHandler();
	/**
	 * Each run redraws the snooze countdown, the date and the clock, then posts message 0 again
	 * after tickDelay. The loop keeps going only while running is true.
	 */
	public class CountdownHandler extends Handler {
		public boolean running;

		@Override
		public void handleMessage(Message msg) {

			// Drops any pending tick first, so a direct call from onResume or snoozeAlarm does not
			// leave two loops posting in parallel.
			this.removeMessages(0);

			// onPause clears running. The tick already queued then lands here and ends the loop
			// without re-posting.
			if ( running != true ) {
				return;
			}


			boolean localeChanged;

			TextView announceText	= findViewById(R.id.t_announce);

			Calendar currentTime;


			// アラーム鳴動案内コメント　表示
			if ( snoozeActive == true ) {			// スヌーズ中
				currentTime	= Calendar.getInstance();

				long targetTime = nextSnoozeCalendar.getTimeInMillis();
				// Milliseconds left until the snooze fires. A negative value means the snooze time
				// has already passed.
				long remainingMillis			= targetTime - currentTime.getTimeInMillis();

				// 時間からの数値を、分と秒に分けて変換
				if ( remainingMillis >= 0 ) {

					int numberM = (int) (remainingMillis /(1000 * 60));
					// Example: 125400 ms left gives numberM = 2 and numberS = (125400 - 120000) /
					// 1000 = 5, shown as "02:05".
					int numberS = (int) ((remainingMillis - numberM *1000 * 60) / 1000);

					announceText.setText(new StringBuilder().append(getString(R.string.alarm_announce))
							.append(String.format("%02d", numberM)).append(getString(R.string.colon))
							.append(String.format("%02d", numberS)).toString());
				} else {
					// Once the snooze time has passed, the screen returns to the ringing layout.
					// tickDelay is still 1000 here, so the next tick takes the else branch and
					// realigns to the minute.
					snoozeActive = false;
					preferencesEditor.putBoolean("snoozeFlg", snoozeActive);
					preferencesEditor.commit();

					updateButtonVisibility();
				}
			} else {
				currentTime	= Calendar.getInstance();
				// Example: at 10:15:42.300 this gives 60000 - 42300 = 17700 ms, so the next redraw
				// lands on 10:16:00.
				tickDelay = (60000 - (currentTime.get(Calendar.SECOND) * 1000 + currentTime.get(Calendar.MILLISECOND)));
			}

			// 英語表示の場合、日付表示の間だけロケールを英国に切り替える
			savedLocale = Locale.getDefault();
			localeChanged = false;
			// The UK locale is used only when the app's language resource says "english" and the
			// default language is not already English. It is undone at the localeChanged block
			// below.
			if (Globals.appContext.getString(R.string.language_str).equals("english") &&
					!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
				Locale setLocale = Locale.UK;
				Locale.setDefault(setLocale);

				// Changes the configuration of the shared system Resources, which is why it is
				// restored right after the date is formatted.
				Resources resources = Resources.getSystem();
				Configuration configuration = new Configuration(resources.getConfiguration());
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					configuration.setLocale(setLocale);
					configuration.setLayoutDirection(setLocale);
				} else {
					configuration.locale = setLocale;
				}
				resources.updateConfiguration(configuration, resources.getDisplayMetrics());
				localeChanged = true;
			}

			Calendar calendar;

			// 現在日付の表示
			calendar	= Calendar.getInstance();
			StringBuilder dateStr		= new StringBuilder();

			// 標準形式より日付+曜日 表示
			dateStr.append(DateUtils.formatDateTime(StopActivity.this, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL));

			// 画面に日付を表示
			TextView dateText = findViewById(R.id.t_dateAndWeek);
			// The date is formatted while the temporary locale is in effect. That is why this
			// happens before the restore.
			dateText.setText(dateStr.toString());

			if ( localeChanged ) {
				Locale setLocale = savedLocale;
				Locale.setDefault(setLocale);

				Resources resources = Resources.getSystem();
				Configuration configuration = new Configuration(resources.getConfiguration());
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					configuration.setLocale(setLocale);
					configuration.setLayoutDirection(setLocale);
				} else {
					configuration.locale = setLocale;
				}
				resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			}

			// 現在時刻を表示
			calendar			= Calendar.getInstance();
			// The -1 limit keeps empty fields, so a result of the form " 10:15 " still splits into
			// three entries with an empty first and last. This relies on formatTime returning a
			// string with at least two spaces.
			String[] timeSt	= new TimeFormatter().formatTime(calendar, false, false).split(" ", -1);
			gozengogoText	= timeSt[0];
			// A separating space is added only when there is text, so an empty prefix or suffix
			// leaves no gap beside the time.
			if	( ! gozengogoText.equals("") )			{
				gozengogoText = gozengogoText + " ";
			}
			timeText		= timeSt[1];
			ampmText		= timeSt[2];
			if	( ! ampmText.equals("") )			{
				ampmText = " " + ampmText;
			}

			TextView gozengogoTtext	= (findViewById(R.id.t_gozengogo));
			TextView timeTtext		= ( findViewById(R.id.t_time));
			TextView ampmTtext		= (findViewById(R.id.t_ampm));

			gozengogoTtext.setText(gozengogoText);
			timeTtext.setText(timeText);
			ampmTtext.setText(ampmText);

			// Schedules the next run. When snoozing began inside this run, tickDelay is 1000.
			sendMessageDelayed(obtainMessage(0), tickDelay);
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stop);

		// ツールバーをアクションバーとして使用
		this.setSupportActionBar(this.findViewById(R.id.toolbar));

		// API 24+ uses device-protected storage. Older versions use the activity itself.
		if	( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )	{
			appContext	= this.createDeviceProtectedStorageContext();
		} else {
			appContext = this;
		}
		preferences			= PreferenceManager.getDefaultSharedPreferences(appContext);
		preferencesEditor	= preferences.edit();

		// Ads are set up only when "directBootFlg" is false. Otherwise adView, adRequest and the
		// ad slot size are left unset.
		if ( preferences.getBoolean("directBootFlg", false) == false )
		{
			// AdMob
			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
				}
			});

			// Personalised ads are the default until the preference turns them off.
			boolean	adPersonal	= preferences.getBoolean("adPersonalFlg", true);

			AdRequest.Builder	adReqBuilder;
			if	( adPersonal )	{
				adReqBuilder = new AdRequest.Builder();
			} else {
				// パーソナライズしない広告リクエストを作成
				Bundle	extras	= new Bundle();
				extras.putString("npa", "1");
				adReqBuilder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
			// 広告リクエストを作成
			adRequest = adReqBuilder.build();


			// 広告枠のサイズ取得
			final Display	display	= this.getWindowManager().getDefaultDisplay();
			DisplayMetrics	metrics	= new DisplayMetrics();
			display.getMetrics(metrics);

			int		screenWidth		= metrics.widthPixels;

			final double	AD_HEIGHT_RATIO	= 0.155;			// 画面幅に対する広告枠の高さの比率

			adContainerHeight	= preferences.getInt("ad_view_waku_height", 0);
			if	( adContainerHeight <= 0 )	{
				// Example: a screen 1080 px wide gives ceil(1080 × 0.155) = ceil(167.4) = 168 px
				// for the slot.
				adContainerHeight = (int) (Math.ceil(screenWidth * AD_HEIGHT_RATIO));
			}
			View	adWakuView = (findViewById(R.id.ad_view_waku));
			android.view.ViewGroup.LayoutParams	layoutParams = adWakuView.getLayoutParams();
			// Reserves the slot height before the banner arrives, so the layout does not jump when
			// it loads.
			layoutParams.height = adContainerHeight;	// 高さ指定
			adWakuView.requestLayout();

			adContainer	= findViewById(R.id.ad_view_container);
			adView = new AdView(this);
			adView.setAdUnitId(Globals.stopBannerAdUnitId) ;
			adContainer.addView(adView);
			// AdViewにアダプティブバナーのサイズを設定
			metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float		widthPixels	= metrics.widthPixels;
			float		density		= metrics.density;
			// Converts pixels to dp for the adaptive size. For example, 1080 px at density 2.625
			// gives 411 dp.
			int			adWidth	= (int) (widthPixels / density);
			AdSize		adaptiveSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
			adView.setAdSize(adaptiveSize);
			// Start loading the ad in the background.
			adView.loadAd(adRequest);

			// As soon as the container has a non-zero height, the fixed slot height is replaced by
			// wrap-content and the real height is saved for the next launch.
			adContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					adContainerHeight = adContainer.getHeight();
					if (adContainerHeight != 0)
					{
						findViewById(R.id.ad_view_waku).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						adContainerHeight = adContainer.getHeight();
						preferencesEditor.putInt("ad_view_waku_height", adContainerHeight);
						preferencesEditor.commit();
					}
				}
			});

			AdRequest.Builder	interstitialReqBuilder;
			if	( adPersonal )	{
				interstitialReqBuilder = new AdRequest.Builder();
			} else {
				// パーソナライズしない広告リクエストを作成
				Bundle	extras	= new Bundle();
				extras.putString("npa", "1");
				interstitialReqBuilder	= new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
			// 広告リクエストを作成
			adRequest	= interstitialReqBuilder.build();

			interstitialAd = null;
		}
		// Clears any leftover question result, so the first onResume does not stop or snooze on
		// its own.
		preferencesEditor.putBoolean("questionFlg", false);
		preferencesEditor.commit();

		// The three notice flags are checked in order, and at most one dialog is shown.
		if ( preferences.getBoolean("defaultAlarmFlg", false) == true )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.Dialog)
					.setTitle(R.string.defaultAlarm_title)
					.setMessage(R.string.defaultAlarm_message)
					.setPositiveButton(R.string.ok_name,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// OK ボタンをタップしたときの処理
								}
							});
			// ダイアログをキャンセル可能に
			builder.setCancelable(true);
			builder.show();
		}
		else if	( preferences.getBoolean("strDefaultAlarmFlg", false) == true )
		{
			AlertDialog.Builder builder;
			// Up to API 32 storage read permission is requested. Newer versions ask for
			// READ_MEDIA_AUDIO instead.
			if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 ) {
				builder = new AlertDialog.Builder(this, R.style.Dialog)
						.setTitle(R.string.defaultAlarm_title)
						.setMessage(R.string.strDefaultAlarm_message)
						.setPositiveButton(R.string.ok_name,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// OK ボタンをタップしたときの処理
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											// If the system will show a rationale, the permission
											// is requested again. Otherwise the app's details page
											// in system settings is opened so the user can grant
											// it there.
											if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
												StopActivity.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, StopActivity.this.storageRequestCode);
											} else {
												Intent intent = new Intent();
												intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
												Uri uri = Uri.parse("package:com.raltelio.talkalarmclock");
												intent.setData(uri);
												StopActivity.this.startActivity(intent);
											}
										}
									}
								});
			} else {
				// ストレージアクセス権の代わりにメディアアクセス権を要求
				builder	= new AlertDialog.Builder(this, R.style.Dialog)
						.setTitle(R.string.defaultAlarm_title)
						.setMessage(R.string.strDefaultAlarm_message2)
						.setPositiveButton(R.string.ok_name,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										// OK ボタンをタップしたときの処理
										if	( shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO) )	{
											StopActivity.this.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, StopActivity.this.mediaRequestCode);
										} else {
											Intent	intent	= new Intent();
											intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											Uri	uri			= Uri.parse("package:com.raltelio.talkalarmclock");
											intent.setData(uri);
											StopActivity.this.startActivity(intent);
										}
									}
								});
			}
			builder.setNegativeButton(this.getString(R.string.cancel_name), null);
			// ダイアログをキャンセル可能に
			builder.setCancelable(true);
			builder.show();
		}
		else if	( preferences.getBoolean("nonDefaultAlarmFlg", false) == true )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.Dialog)
					.setTitle(R.string.defaultAlarm_title)
					.setMessage(R.string.nonDefaultAlarm_message)
					.setPositiveButton(R.string.ok_name,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// OK ボタンをタップしたときの処理
								}
							});
			// ダイアログをキャンセル可能に
			builder.setCancelable(true);
			builder.show();
		}

		//アラーム停止ボタンがクリックされた時に呼び出されるイベントの登録
		Button b = this.findViewById(R.id.b_stop);

		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Method 0 stops at once, 1 asks for confirmation first, and 2 to 4 require a
				// question. Any other value also stops at once.
				if	( stopMethod == 0 )
				{
					StopActivity.this.stopAlarm();
				}
				else if	( stopMethod == 1 )
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(StopActivity.this, R.style.Dialog)
							.setTitle(R.string.stop_check)
							.setMessage(R.string.stop_check_message)
							.setPositiveButton(R.string.ok_name,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// OK ボタンをタップしたときの処理
											StopActivity.this.stopAlarm();
										}
									});
					builder.setNegativeButton(getString(R.string.cancel_name), null);
					// ダイアログをキャンセル可能に
					builder.setCancelable(true);
					builder.show();
				}
				else if	( ( stopMethod == 2 ) || ( stopMethod == 3 ) || ( stopMethod == 4 ) )
				{		// 問題停止の場合
					// Read back in onResume once QuestionActivity returns, to choose stopAlarm.
					stopSnoozeState = 0;
					Intent intent = new Intent();
					intent.setClassName("com.raltelio.talkalarmclock", "com.raltelio.talkalarmclock.QuestionActivity");
					intent.putExtra("stopSnoozeFlg", stopSnoozeState);
					intent.putExtra("method", stopMethod);
					intent.putExtra("difficulty", stopDifficulty);
					intent.putExtra("question", stopQuestion);
					StopActivity.this.startActivity(intent);
				}
				else
				{
					StopActivity.this.stopAlarm();
				}
			}
		});
		//スヌーズボタンがクリックされたときに呼び出されるイベントの登録
		b = this.findViewById(R.id.b_snooze);

		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if	( snoozeMethod == 0 )
				{
					StopActivity.this.snoozeAlarm();
				}
				else if	( snoozeMethod == 1 )
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(StopActivity.this, R.style.Dialog)
							.setTitle(R.string.snooze_check)
							.setMessage(R.string.snooze_check_message)
							.setPositiveButton(R.string.ok_name,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// OK ボタンをタップしたときの処理
											StopActivity.this.snoozeAlarm();
										}
									});
					builder.setNegativeButton(getString(R.string.cancel_name), null);
					// ダイアログをキャンセル可能に
					builder.setCancelable(true);
					builder.show();
				}
				else if	( ( snoozeMethod == 2 ) || ( snoozeMethod == 3 ) || ( snoozeMethod == 4 ) )
				{		// 問題停止の場合
					// Read back in onResume once QuestionActivity returns, to choose snoozeAlarm.
					stopSnoozeState = 1;
					Intent intent = new Intent();
					intent.setClassName("com.raltelio.talkalarmclock", "com.raltelio.talkalarmclock.QuestionActivity");
					intent.putExtra("stopSnoozeFlg", stopSnoozeState);
					intent.putExtra("method", snoozeMethod);
					intent.putExtra("difficulty", snoozeDifficulty);
					intent.putExtra("question", snoozeQuestion);
					StopActivity.this.startActivity(intent);
				}
				else
				{
					StopActivity.this.snoozeAlarm();
				}
			}
		});
	}
	// プレビュー中は確認ダイアログを出し、それ以外はアプリを終了
	@Override
	public void onBackPressed() {
		// During a preview, back asks whether to end it and then runs stopAlarm. Otherwise back
		// closes every activity in the task without touching the alarm row.
		if ( previewMode == true ) { // プレビュー動作の場合
			AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.Dialog)
					.setTitle(R.string.cancel_title)
					.setMessage(R.string.cancelPreview_message)
					.setPositiveButton(R.string.ok_name,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// 停止ルーチンを呼び出す
									StopActivity.this.stopAlarm();
								}
							});
			builder.setNegativeButton(getString(R.string.cancel_name), null);
			// ダイアログをキャンセル可能に
			builder.setCancelable(true);
			builder.show();
		}else {
			finishAffinity();
		}
	}
	@Override
	public void onPause() {
		super.onPause();

		// Stops the tick loop while the screen is hidden. onResume restarts it.
		announceHandler.running = false;

		preferencesEditor.putBoolean("snoozeFlg", snoozeActive);
		preferencesEditor.commit();
		
		if	( database != null )	{
			database.close();
		}
		
		// Committed separately after the snooze flag, so other components see this screen as
		// closed while it is in the background.
		preferencesEditor.putBoolean("stopActivityOpenFlg", false);
		preferencesEditor.commit();
	}
	@Override
	public void onResume() {
		super.onResume();
		
		preferencesEditor.putBoolean("stopActivityOpenFlg", true);
		preferencesEditor.commit();
		
		// A set "questionFlg" means a question screen has returned. The flag is cleared first so
		// the action runs only once.
		if	( preferences.getBoolean("questionFlg", false) == true )	{
			preferencesEditor.putBoolean("questionFlg", false);
			preferencesEditor.commit();
			if	( stopSnoozeState == 0 )	{
				StopActivity.this.stopAlarm();
				// stopAlarm finishes the screen, so nothing else is loaded. After snoozeAlarm the
				// method continues and reloads the row.
				return;
			} else {
				StopActivity.this.snoozeAlarm();
			}
		}
		
		// 音量ボタンで通知音量を調整する
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

		// プリファレンスより設定値を取得
		preferences.getBoolean("jikan24_flg", false);
		snoozeActive			= preferences.getBoolean("snoozeFlg", false);

		// Showing over the lock screen is on unless the preference is false.
		if ( preferences.getBoolean("rockDisplayFlg", true) == true )
		{				// 画面ロック解除が選択されている
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			// 画面点灯が消えないよう設定
			if ( wakeLock != null )
			{
				// Releases a lock from an earlier resume before a new one is taken, so locks do
				// not pile up. Errors from the release are ignored.
				try{
					if ( wakeLock.isHeld() )
					{
						wakeLock.release();
					}
				} catch (Throwable th) {
				}
			}
			PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
			wakeLock=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "tag:disableLock");
			// The lock times out by itself after 30 seconds even if it is never released.
			wakeLock.acquire(30 * 1000L); // 30秒間点灯を継続
		}
		else
		{			// 画面ロック解除が選択されていない
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		// *** DB Read ***
		// データベースヘルパーオブジェクトを取得
		SQLiteOpenHelper helper = new AlarmDatabaseHelper(appContext);

		try {
			database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			// If the database cannot be opened, the method returns and the screen stays without
			// alarm data.
			return;
		}
		// Picks enabled rows plus disabled rows that are previews. Preview rows sort first, then
		// rows whose alarmFlg is 'true', then the earliest nextAlarm. Only the first row is used.
		Cursor	cursor = database.rawQuery("select * from alarm_table" +
						"  where switch = 'true' or ( switch = 'false' and" +
						"       previewFlg = 'true' )" +
						"order by  previewFlg DESC, alarmFlg DESC, nextAlarm",
				null);
		
		if ( cursor.moveToFirst() == true ) {
			// 処理データの_idを取得
			int columnIndex	= cursor.getColumnIndexOrThrow("_id");
			alarmId		= cursor.getInt(columnIndex);
			columnIndex		= cursor.getColumnIndexOrThrow("repeatFlg");
			repeatFlag	= cursor.getInt(columnIndex);
			// Flags are stored as text. parseBoolean gives true only for "true" in any letter
			// case, and false for null or anything else.
			previewMode	= Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("previewFlg")));
			alarmEnabled	= Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("alarmFlg")));
	
			// データベースより「アラームタイトル」を読み出す
			columnIndex = cursor.getColumnIndexOrThrow("alarm_name");
			alarmName = cursor.getString(columnIndex);
			// 画面にアラームタイトルをセットアップ
			TextView t = this.findViewById(R.id.t_alarm_name);
			t.setText(alarmName);
			
			columnIndex			= cursor.getColumnIndexOrThrow("volume");
			cursor.getInt(columnIndex);

			columnIndex			= cursor.getColumnIndexOrThrow("stopMethod");
			stopMethod 	= cursor.getInt(columnIndex);
			columnIndex			= cursor.getColumnIndexOrThrow("stopDifficulty");
			stopDifficulty = cursor.getInt(columnIndex);
			columnIndex			= cursor.getColumnIndexOrThrow("stopQuestion");
			stopQuestion 	= cursor.getInt(columnIndex);
			columnIndex			= cursor.getColumnIndexOrThrow("snoozeMethod");
			snoozeMethod 	= cursor.getInt(columnIndex);
			columnIndex			= cursor.getColumnIndexOrThrow("snoozeDifficulty");
			snoozeDifficulty = cursor.getInt(columnIndex);
			columnIndex			= cursor.getColumnIndexOrThrow("snoozeQuestion");
			snoozeQuestion 	= cursor.getInt(columnIndex);
			// アラーム予定日時 呼び出し
			nextAlarmCalendar	= Calendar.getInstance();
			columnIndex			= cursor.getColumnIndexOrThrow("nextAlarm");
			nextAlarmCalendar.setTimeInMillis(cursor.getLong(columnIndex));
			// スヌーズ予定日時 呼び出し
			nextSnoozeCalendar	= Calendar.getInstance();
			columnIndex			= cursor.getColumnIndexOrThrow("nextSnooze");
			nextSnoozeCalendar.setTimeInMillis(cursor.getLong(columnIndex));
			// スヌーズ時間（分）呼び出し
			columnIndex			= cursor.getColumnIndexOrThrow("snoozeTime");
			snoozeMinutes	= cursor.getInt(columnIndex);
		} else {
			// No matching row, so the check below leaves this screen.
			previewMode	= false;
			alarmEnabled = false;
		}
		cursor.close();
		database.close();
		
		// With nothing ringing and no preview, the main screen is opened instead and this task's
		// activities are closed.
		if ( (( previewMode == false )) && ( alarmEnabled == false )) {
			Intent intent = new Intent();
			intent.setClassName("com.raltelio.talkalarmclock", "com.raltelio.talkalarmclock.MainActivity");
			startActivity(intent);
			finishAffinity();
			return;
		}
		
		// サービスを開始する
		if  ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
			if  ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )	{
				// フォアグラウンドサービスを開始する
				startForegroundService(new Intent(this, AlarmService.class));
			} else {
				startService(new Intent(this, AlarmService.class));
			}
		}

		// While snoozing, the countdown ticks every second. Otherwise the clock refresh is aligned
		// to the next whole minute.
		if	( snoozeActive )	{
			tickDelay = 1000;
		} else {
			currentTime	= Calendar.getInstance();
			tickDelay = (60000 - (currentTime.get(Calendar.SECOND) * 1000 + currentTime.get(Calendar.MILLISECOND)));
		}
		updateButtonVisibility();

		announceHandler.running = true;
		// Runs the first tick right away rather than waiting for a posted message.
		announceHandler.handleMessage(new Message());

		// "interAdFlg" is set by stopAlarm after a preview. The interstitial is shown only when
		// the device is not locked and an ad is loaded, and the flag is cleared in every case.
		if ( preferences.getBoolean("interAdFlg", false) )
		{
			// スクリーンロック状態か否かチェック
			if ( ! ((KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode() )
			{
				if	( interstitialAd != null )	{
					interstitialAd.show(this);
				} else	{
					Log.d("TAG", "The interstitial ad wasn't ready yet.");
				}
			}
			preferencesEditor.putBoolean("interAdFlg", false);
			preferencesEditor.commit();
			
		}

		// Resets the pending-question marker, so a later question result acts only after a fresh
		// button press.
		stopSnoozeState = 9;
	}
	@Override
	public void onStop() {
		super.onStop();

		KeyguardManager	keyguardManager;

		// Only after the snooze question was launched, and only when the screen is not locked, is
		// an interstitial load started with adRequest. StopAdLoadCallback receives the result.
		if	( stopSnoozeState == 1 )	{
			// スクリーンロック状態か否かチェック
			keyguardManager = ((KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE));
			if	( ! keyguardManager.inKeyguardRestrictedInputMode() )	{
				if ( interstitialAd == null )
				{

					InterstitialAd.load(StopActivity.this, Globals.stopInterstitialAdUnitId, adRequest,
							new StopAdLoadCallback(StopActivity.this));

				}
			}
		}
	}

	/**
	 * After a stop or snooze, stops AlarmService if the device is in direct boot or has just
	 * booted, and clears "bootFlg". It then reschedules through AlarmScheduler; a true result from
	 * schedule is handled as a database error. When "alarmSecondFlg" is set, the whole task
	 * closes.
	 */
	public final void checkStartupState() {
		AlarmScheduler	alarmScheduler;
		if (	( preferences.getBoolean("directBootFlg", false) == true ) ||
				( preferences.getBoolean("bootFlg", false) ) )	{
			if	( preferences.getBoolean("bootFlg", false) ) {
				preferencesEditor.putBoolean("bootFlg", false);
				preferencesEditor.commit();
			}

			Intent intent = new Intent(Globals.appContext, AlarmService.class);
			Globals.appContext.stopService(intent);
		}
		alarmScheduler	= new AlarmScheduler();
		if ( alarmScheduler.schedule() ) {
			StopActivity.this.showDbErrorDialog();
			return;
		}
		if	( preferences.getBoolean("alarmSecondFlg", false) == true )	{
			finishAffinity();
		}
	}
	/**
	 * Sets the snooze to now plus snoozeMinutes and stores it in the row's nextSnooze column. It
	 * then switches the screen into snooze mode, restarts the one-second countdown and
	 * reschedules. Example: at 07:00:30 with 5 minutes, nextSnooze becomes 07:05:30.
	 */
	public final void snoozeAlarm() {

		// *** DB Write ***
		// データベースヘルパーオブジェクトを取得
		SQLiteOpenHelper helper = new AlarmDatabaseHelper(appContext);
		
		try {
			database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			return;
		}

		// スヌーズ予定日時を設定
		currentTime = Calendar.getInstance();
		nextSnoozeCalendar.setTimeInMillis(currentTime.getTimeInMillis());
		nextSnoozeCalendar.add(Calendar.MINUTE, snoozeMinutes);
		// ContentValuesオブジェクトを生成
		values 		= new ContentValues();
		values.put("nextSnooze", nextSnoozeCalendar.getTimeInMillis());
		// データを更新
		updateResult = database.update("alarm_table", values, "_id = ?", new String[]{String.valueOf(alarmId)});
		database.close();
		// The database is closed before this check, so an error returns without touching snooze
		// state.
		if ( updateResult < 0 ) {
			StopActivity.this.showDbErrorDialog();
			return;
		}

		// スヌーズ動作をオン
		announceHandler.running = false;
		snoozeActive = true;

		preferencesEditor.putBoolean("snoozeFlg", snoozeActive);
		preferencesEditor.commit();
		// ボタン表示切替
		updateButtonVisibility();

		// アラーム鳴動案内をセットアップ
		tickDelay = 1000;
		announceHandler.running = true;
		announceHandler.handleMessage(new Message());

		checkStartupState();

		
		return;
	}
	/**
	 * Ends the current ring. For a non-preview row with a nonzero repeatFlag, the row is switched
	 * off and its alarm and snooze times are zeroed. Otherwise AlarmRecord.scheduleNext computes
	 * the next time. It then clears snooze, reschedules, counts days and closes the screen.
	 */
	public final void stopAlarm()
	{

		// *** DB Write ***
		// データベースヘルパーオブジェクトを取得
		SQLiteOpenHelper helper = new AlarmDatabaseHelper(appContext);
		
		try {
			database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			return;
		}

		// Both preview runs and rows with repeatFlag 0 go to the else branch and are kept active
		// with a new next time.
		if (	( previewMode == false ) && ( repeatFlag != 0 ) )
		{				// アラームのスイッチをオフ、スヌーズ関連を設定終了
			// ContentValuesオブジェクトを生成
			values 		= new ContentValues();
			values.put("switch", "false");
			values.put("nextAlarm", 0);
			values.put("alarmFlg", "false");
			// スヌーズ関連を設定終了
			values.put("nextSnooze", 0);
			// データを更新
			updateResult = database.update("alarm_table", values, "_id = ?", new String[]{String.valueOf(alarmId)});
			database.close();
			if ( updateResult < 0 ) {
				StopActivity.this.showDbErrorDialog();
				return;
			}
		} else {
			database.close();
			// 次回アラーム予定日時算出
			AlarmRecord	alarmRecord	= new AlarmRecord()	;
			nextAlarmCalendar	= alarmRecord.scheduleNext(alarmId);
			// A next time of 0 ms is treated as a scheduling failure.
			if	( nextAlarmCalendar.getTimeInMillis() == 0 )	{
				StopActivity.this.showDbErrorDialog();
				return;
			}
		}

		// スヌーズ動作をオフ
		snoozeActive = false;

		preferencesEditor.putBoolean("snoozeFlg", snoozeActive);
		preferencesEditor.commit();

		
		checkStartupState();
		
		// Set after every successful stop, before the screen closes.
		preferencesEditor.putBoolean("alarmReedFlg", true);
		preferencesEditor.commit();

		// アラームを停止した日数を数える（1日1回、7回まで）
		if	( ( previewMode == false )	&& ( preferences.getBoolean("hyoukaFlg", false) == false ) )	{
			int			hyoukaCnt	= preferences.getInt("hyoukaCnt", zero);
			if	( hyoukaCnt < 7 )		{
				Calendar saveCalendar;
				saveCalendar = Calendar.getInstance();
				saveCalendar.setTimeInMillis(((preferences.getLong("hyoukaDate", 0))));

				currentTime	= Calendar.getInstance();

				@SuppressLint("SimpleDateFormat") SimpleDateFormat	dateFormat		= new SimpleDateFormat("yyyyMMdd");
				String saveString		= dateFormat.format(saveCalendar.getTime());
				String currentString	= dateFormat.format(currentTime.getTime());

				// Fixed-width yyyyMMdd strings sort in date order. Example: a count of 3 saved on
				// an earlier day becomes 4 and today's time is stored. A second stop the same day
				// compares equal and leaves the count at 4. With the default date of 0, the first
				// stop always counts.
				if ( saveString.compareTo(currentString) < 0 ) {
					hyoukaCnt++;
					preferencesEditor.putInt("hyoukaCnt", hyoukaCnt);
					preferencesEditor.commit();
					preferencesEditor.putLong("hyoukaDate",(currentTime.getTimeInMillis()));
					preferencesEditor.commit();
				}
			}
		}



		// A preview closes only this screen and marks an interstitial for the next onResume. A
		// real alarm closes every activity in the task.
		if	( previewMode )	 {
			preferencesEditor.putBoolean("interAdFlg", true);
			preferencesEditor.commit();
			StopActivity.this.finish();
		}
		else {
			finishAffinity();
		}
		
		return;
	}
	/**
	 * While snoozing, shows the countdown and the stop layout and hides the snooze button.
	 * Otherwise the countdown is hidden, and exactly one of the stop layout (when snoozeMinutes is
	 * 0) or the snooze button is shown.
	 */
	public final void updateButtonVisibility() {
		// アラーム鳴動案内コメント　表示
		if	( snoozeActive == true )	{
			(findViewById(R.id.t_announce)).setVisibility(View.VISIBLE);
			(findViewById(R.id.non_snooze_layout)).setVisibility(View.VISIBLE);
			(findViewById(R.id.b_snooze)).setVisibility(View.GONE);
		}
		else
		{
			(findViewById(R.id.t_announce)).setVisibility(View.GONE);
			LinearLayout	stopButton	= findViewById(R.id.non_snooze_layout);
			View	snoozeButton	= findViewById(R.id.b_snooze);
			if	( snoozeMinutes == 0 )	{
				stopButton.setVisibility(View.VISIBLE);
				snoozeButton.setVisibility(View.GONE);
			} else {
				stopButton.setVisibility(View.GONE);
				snoozeButton.setVisibility(View.VISIBLE);
			}
		}
	}
	

	
	@Override
	public void onDestroy()
	{
		
		super.onDestroy();

		
		// Releases the screen wake lock if it is still held. Errors from the release are ignored.
		if ( wakeLock != null )
		{
			try{
				if ( wakeLock.isHeld() )
				{
					wakeLock.release();
				}
			} catch (Throwable th) {
			}
		}
	}
	
	
	@Override
	public void onWindowFocusChanged ( boolean hasFocus ) {
		super.onWindowFocusChanged(hasFocus) ;
	}

	/**
	 * Tapping OK closes every activity in the task. Cancelling the dialog leaves the screen open.
	 */
	public final void showDbErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder( StopActivity.this, R.style.Dialog)
				.setTitle(R.string.db_err_title).setMessage(R.string.db_err_message)
				.setPositiveButton(R.string.ok_name,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								StopActivity.this.finishAffinity();
							}
						});
		// ダイアログをキャンセル可能に
		builder.setCancelable(true);
		builder.show();
	}
	
}
