/*
 * Stand-in for the ad service (com.google.android.gms.ads), which is not served here and is not
 * rebuilt: only the members ActivityMain calls, showing plain placeholders instead of ads.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int widthDp, heightDp;

    AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
