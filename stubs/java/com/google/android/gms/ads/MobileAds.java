package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK, an ad service: there is nothing to set up.
 */
public final class MobileAds {
    /**
     * Does nothing here, while the real SDK initializes itself.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
