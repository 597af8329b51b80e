/*
 * Stand-in for Google Mobile Ads' ad format, an ad service that is not served here.
 */
package com.google.android.gms.ads;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
