/*
 * Stand-in for the ad service (com.google.android.gms.ads), which is not served here and is not
 * rebuilt: only the members ActivityMain calls, showing plain placeholders instead of ads.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
