/*
 * Lets the user choose an alarm sound on a tabbed ViewPager whose starting tab is the alarmType
 * stored in shared preferences, with a search box in the toolbar, a banner ad, and OK and cancel
 * buttons. The activity shares state with the pages through preferences: it writes the search text
 * as searchTitle, records in storageReedFlg whether read access to audio is granted, and rebuilds
 * the pager with setupPager whenever either changes. Permission requests go through
 * requestReadExternalStoragePermission, and their results arrive in onRequestPermissionsResult,
 * which can open the app's system settings after a denial that followed the OK button. Leaving the
 * screen stops any preview playing in AudioHolder.
 */
package com.raltelio.talkalarmclock;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.alarm.ui.SoundPagerAdapter;
import app.alarm.ui.AudioHolder;

import app.common.util.helper.CommonUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

public class SoundActivity extends AppCompatActivity {
    public Context storageContext;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public ViewPager viewPager;

    public Menu optionsMenu;

    /**
     * The search text in use, wrapped in % when not empty; onCreateOptionsMenu puts it back into
     * the search view.
     */
    public String searchQuery = "";
    public SearchView searchView;

    /**
     * Request codes: odd codes are used when a rationale would be shown, even codes otherwise.
     * onRequestPermissionsResult matches them as the literals 1 to 4, so the values must stay in
     * step.
     */
    public int rationaleReadExternal = 1;
    public int requestReadExternal = 2;
    public int rationaleReadMediaAudio = 3;
    public int requestReadMediaAudio = 4;

    public AdView adView;

    public FrameLayout adContainer;
    public AdRequest adRequest;
    /**
     * Height reserved for the banner, in pixels.
     */
    public int adHeight;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound);
        final Toolbar toolbar = findViewById(R.id.toolbar); setSupportActionBar(toolbar);

        int sdkVersion = Build.VERSION.SDK_INT;
        // From Android N, preferences come from device-protected storage, the same store
        // SnoozeService reads.
        if (sdkVersion >= Build.VERSION_CODES.N) {
            storageContext = createDeviceProtectedStorageContext();
        } else {
            storageContext = this;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(storageContext);
        prefsEditor =prefs.edit();

        // 広告取得
        AdRequest.Builder adRequestBuilder;
        // With personalized ads turned off, the request carries npa=1, which asks AdMob for
        // non-personalized ads.
        if (prefs.getBoolean("adPersonalFlg", true)) {
            adRequestBuilder = new AdRequest.Builder();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adRequest = adRequestBuilder.build();

        DisplayMetrics dm = CommonUtils.getDisplayMetrics(getWindowManager().getDefaultDisplay());
        int windowWidth = dm.widthPixels;

        // The placeholder gets the height measured on an earlier visit, or 15.5% of the screen
        // width rounded up: a screen 1080 px wide gives ceil(167.4), so 168 px.
        adHeight = prefs.getInt("ad_view_waku_height",0);
        if (adHeight <= 0){
            adHeight = (int)Math.ceil(windowWidth * 0.155);
        }
        findViewById(R.id.ad_view_waku).getLayoutParams().height = adHeight;
        findViewById(R.id.ad_view_waku).requestLayout();

        adContainer = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(Globals.soundBannerAdUnitId);
        adContainer.addView(adView);

        // Determine the screen width to use for the ad width.
        dm = CommonUtils.getDisplayMetrics(getWindowManager().getDefaultDisplay());

        float widthPixels = dm.widthPixels;
        float density = dm.density;
        // The adaptive banner size takes the width in dp: 1080 px at density 2.625 gives 411 dp.
        int adWidth = (int) (widthPixels / density);
        AdSize adSize =
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);

        adContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // Once the loaded ad gives the container a height, the placeholder switches to
                // wrapping its content and that height is stored for the next visit; a zero height
                // is ignored.
                adHeight = adContainer.getHeight();
                if(adHeight != 0){
                    findViewById(R.id.ad_view_waku).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    adHeight = adContainer.getHeight();
                    prefsEditor.putInt("ad_view_waku_height",adHeight);
                    prefsEditor.commit();

                }
            }
        });

        // The stored search starts empty each time the screen opens, matching the empty
        // searchQuery.
        prefsEditor.putString("searchTitle","");
        prefsEditor.commit();

        if (sdkVersion >= Build.VERSION_CODES.M) {
            if (sdkVersion >= Build.VERSION_CODES.M) {
                // The permission checked depends on the version: READ_EXTERNAL_STORAGE up to
                // Android 12L, READ_MEDIA_AUDIO from Android 13. Without it the flag is cleared
                // and the user is asked.
                if (( sdkVersion <= Build.VERSION_CODES.S_V2 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        || (sdkVersion >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
                    markRequestPermissionGranted();
                } else {
                        prefsEditor.putBoolean("storageReedFlg", false);
                        prefsEditor.commit();

                    requestReadExternalStoragePermission();
                }
            }
        } else {
            // Below Android M permissions are granted at install, so access is recorded as
            // granted.
            markRequestPermissionGranted();
        }

        // Built once here, then rebuilt after each grant and each change to the search text.
        setupPager();

        Button button_cancel = findViewById(R.id.b_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ){
                finish();
            }
        } );

        Button button_ok = findViewById(R.id.b_ok);
        button_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ){
                // Picking music (type 1) without permission asks again. A plain denial then opens
                // the app's system settings, because openSettingsOnDenial is set.
                boolean status = prefs.getBoolean("storageReedFlg",false);
                int alarmType = prefs.getInt("alarmType",0);
                if(alarmType == 1 && status == false){
                    openSettingsOnDenial = true;
                    requestReadExternalStoragePermission();
                }else {
                    boolean musicListFlg = prefs.getBoolean("musicListFlg",false);
                    // RESULT_OK is returned for the default-sound tab, or for music only when
                    // musicListFlg is set; otherwise the screen closes without setting a result,
                    // which the caller receives as canceled.
                    if (alarmType == 0 || (alarmType == 1 && musicListFlg)) {
                        setResult(RESULT_OK, new Intent());
                    }
                    finish();
                }
            }
        } );

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                MenuItem item;
                // The search action, item 0 of the menu, is hidden on the first tab and shown on
                // the others.
                if(position == 0){
                    item = optionsMenu.getItem(0);
                    item.setVisible(false);
                }else {
                    item = optionsMenu.getItem(0);
                    item.setVisible(true);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any preview playing through the shared AudioHolder player is stopped and released when
        // the screen leaves the foreground, and its audio focus is given up.
        if(AudioHolder.mediaPlayer != null) {
            if (AudioHolder.mediaPlayer.isPlaying()) {
                AudioHolder.mediaPlayer.stop();
            }
            AudioHolder.mediaPlayer.reset();
            AudioHolder.mediaPlayer.release();
            AudioHolder.mediaPlayer = null;
        }
        if(AudioHolder.audioManager != null) {
            AudioHolder.audioManager.abandonAudioFocus(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);

        searchView = (SearchView)menu.findItem(R.id.search_menu_search_view).getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);
        if(!searchQuery.equals("")){
            searchView.setQuery(searchQuery, false);
        } else {
            String hintText = getResources().getString(R.string.search_menu_query_hint_text);
            searchView.setQueryHint(hintText);
        }
        searchView.setOnQueryTextListener(queryListener);

        optionsMenu = menu;
        // The search action starts out visible or hidden by alarmType, the same value that picks
        // the tab the pager opens on.
        int alarmType = prefs.getInt("alarmType",0);
        if(alarmType == 0) {
            optionsMenu.getItem(0).setVisible(false);
        }else {
            optionsMenu.getItem(0).setVisible(true);
        }
        return true;
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String queryText) {
            // Returning false leaves submission to the search view's default handling.
            return false;
        }
        /**
         * Called when the query text is changed by the user.
         *
         * @param newText the new content of the query text field.
         *
         * @return false if the SearchView should perform the default action of showing any
         * suggestions if available, true if the action was handled by the listener.
         */
        @Override
        public boolean onQueryTextChange(String newText) {
            searchQuery = newText;

            if(!searchQuery.equals("")) {
                // The field gets SQL LIKE wildcards while preferences keep the raw text: typing
                // rain stores %rain% here and rain as searchTitle.
                searchQuery = "%" + searchQuery + "%";
                prefsEditor.putString("searchTitle",newText);
                prefsEditor.commit();

            }else {
                prefsEditor.putString("searchTitle","");
                prefsEditor.commit();

            }
            // Each change rebuilds the pager from scratch with a new adapter.
            setupPager();

            return true;
        }
    };



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);

        // Codes 1 and 3 come from requests made when a rationale would be shown; a denial of
        // either is ignored.
        switch (requestCode) {
            case 1:
            case 3:
                if (grantResult.length > 0 &&
                        grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    markRequestPermissionGranted();
                    setupPager();
                }
                break;
            case 2:
            case 4:
                if (grantResult.length > 0 &&
                        grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    markRequestPermissionGranted();
                    setupPager();
                } else {
                    // Settings open only after a denial of a request that the OK button started
                    // since the last onResume; the intent targets this app's details page.
                    if(openSettingsOnDenial) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse( "package:" + "com.raltelio.talkalarmclock" ));
                        startActivity(intent);
                    }
                }
        }
    }

    /**
     * Set by the OK button and cleared in every onResume.
     */
    public boolean openSettingsOnDenial;

    @Override
    public void onResume() {
        super.onResume();

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        openSettingsOnDenial = false;
        // Access is checked again on each return, for example after the user allows it in system
        // settings, and the pager is rebuilt once access is found.
        if(!prefs.getBoolean("storageReedFlg",false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (( Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
                    markRequestPermissionGranted();
                    setupPager();
                }
            }
        }
    }
    /**
     * Android 12L and lower ask for READ_EXTERNAL_STORAGE and Android 13 and later for
     * READ_MEDIA_AUDIO; the request code records whether a rationale would have been shown. Below
     * Android M nothing is requested.
     */
    public final void requestReadExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (( Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, rationaleReadExternal);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestReadExternal);
                }
            } else if (  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO)) {
                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, rationaleReadMediaAudio);
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, requestReadMediaAudio);
                }
            }
        }
    }
    /**
     * Only grants are written here; onCreate clears the flag when access is missing.
     */
    public void markRequestPermissionGranted(){
        prefsEditor.putBoolean("storageReedFlg",true);
        prefsEditor.commit();
    }

    /**
     * Opens on the tab given by alarmType, keeps up to two pages on each side alive offscreen and
     * links the tabs to the pager.
     */
    public void setupPager() {

        int alarmType = prefs.getInt("alarmType",0);

        SoundPagerAdapter pagerAdapter = new SoundPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(alarmType);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

}
