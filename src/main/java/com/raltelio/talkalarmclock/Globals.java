/*
 * An Application subclass whose onCreate fills public static fields that other classes read
 * directly, such as the question screen's banner unit id. Every field stays null until onCreate
 * runs, which the platform does before creating the app's activities and services. From Android N
 * on, storageContext points at device-protected storage, so data kept through it can be read
 * before the user unlocks the device.
 */
package com.raltelio.talkalarmclock;

import android.app.Application;
import android.content.Context;
import android.os.Build;

public class Globals extends Application {
    public static String appPlayStoreUrl;
    public static String contactEmail;
    public static String versionName;
    public static String driveLink;
    public static String stopwatchAppUrl;
    public static String mainBannerAdUnitId;
    public static String alarmBannerAdUnitId;
    public static String stopBannerAdUnitId;
    public static String questionBannerAdUnitId;
    public static String soundBannerAdUnitId;
    public static String mainInterstitialAdUnitId;
    public static String settingInterstitialAdUnitId;
    public static String stopInterstitialAdUnitId;
    public static Context appContext;
    public static Context storageContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Older releases have no device-protected storage, so the ordinary application context is
        // used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = getApplicationContext().createDeviceProtectedStorageContext();
        } else {
            storageContext = getApplicationContext();
        }
        appPlayStoreUrl = "https://play.google.com/store/apps/details?id=com.raltelio.talkalarmclock";
        contactEmail = "support@mail.example";
        // The version is a literal here rather than being read from the installed package.
        versionName = "1.0.8";
        driveLink = "https://drive.google.com/open?id=DOCUMENT_ID";
        stopwatchAppUrl = "https://play.google.com/store/apps/details?id=com.raltelio.talkstopwatch";

        // One ad unit for each screen's banner or interstitial, named by where it is used.
        mainBannerAdUnitId = "YOUR_AD_UNIT_ID_1";
        alarmBannerAdUnitId = "YOUR_AD_UNIT_ID_2";
        stopBannerAdUnitId = "YOUR_AD_UNIT_ID_3";
        questionBannerAdUnitId = "YOUR_AD_UNIT_ID_4";
        soundBannerAdUnitId = "YOUR_AD_UNIT_ID_5";
        mainInterstitialAdUnitId = "YOUR_AD_UNIT_ID_6";
        settingInterstitialAdUnitId = "YOUR_AD_UNIT_ID_7";
        stopInterstitialAdUnitId = "YOUR_AD_UNIT_ID_8";
    }

}
