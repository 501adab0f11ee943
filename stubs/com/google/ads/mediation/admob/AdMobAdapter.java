// Stand-in for Google Mobile Ads (not served here).
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
