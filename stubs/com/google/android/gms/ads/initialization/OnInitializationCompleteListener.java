/*
 * Stand-in for the ad service (com.google.android.gms.ads), which is not served here and is not
 * rebuilt: only the members ActivityMain calls, showing plain placeholders instead of ads.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
