// Stand-in for the Google Mobile Ads SDK's InitializationStatus, which no registry serves:
// MobileAds.initialize hands one to its listener; the screens do not read it.
package com.google.android.gms.ads.initialization;

/**
 * An empty class here; in the SDK it is an interface giving adapter statuses.
 */
public final class InitializationStatus {
}
