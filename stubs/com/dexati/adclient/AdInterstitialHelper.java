/*
 * Stand-in for the ad client (com.dexati.adclient), which is not served here: no ad network is
 * reachable, so no interstitial is ever ready and nothing is shown.
 */
package com.dexati.adclient;

import android.app.Application;

public class AdInterstitialHelper {

    public static boolean isAdReady(Application application) {
        return false;
    }

    public static void showAd() {
    }
}
