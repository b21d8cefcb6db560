/*
 * Two mutable static switches for interstitial ads and AdMob, both on by default.
 */
package com.dradevik.mcpeaddons;

public class AppConfig {

    public static boolean interstitialEnabled = true;
    public static boolean admobEnabled = true;
}
