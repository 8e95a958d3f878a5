/*
 * Writes each AdMob ad lifecycle callback to the Android log under one shared tag and takes no
 * other action. Attach it as an ad view's listener to trace loading, opening, closing and leaving
 * the app.
 */
package com.fendavio.funnypics.utils;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;

/**
 * The class for listening to AdMob events
 */
public class GooglePlayListener extends AdListener {
    @Override
    public void onAdLoaded() {
        Log.i("IAMediationSampleApp", "AdMob (Google Play Services) Mediation - onAdLoaded");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The errorCode is not logged; every failure prints the same NO_FILL constant and a hint
        // to check the unit ID.
        Log.i("IAMediationSampleApp", "AdMob (Google Play Services) Mediation - onAdFailedToLoad - " + InneractiveErrorCode.NO_FILL + "Please verify the UnitId");
    }

    @Override
    public void onAdOpened() {
        Log.i("IAMediationSampleApp", "AdMob (Google Play Services) Mediation - onAdOpened");
    }

    @Override
    public void onAdClosed() {
        // Close events are logged under the name onDismissScreen, so search for that label when
        // tracing them.
        Log.i("IAMediationSampleApp", "AdMob (Google Play Services) Mediation - onDismissScreen");
    }

    @Override
    public void onAdLeftApplication() {
        Log.i("IAMediationSampleApp", "AdMob (Google Play Services) Mediation - onAdLeftApplication - unsupported");
    }


}
