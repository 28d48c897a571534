// Stand-in for Google Mobile Ads' AdMob adapter class, the key of an ad request's AdMob extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
