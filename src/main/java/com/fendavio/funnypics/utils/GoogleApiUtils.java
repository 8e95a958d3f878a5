package com.fendavio.funnypics.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

// ************************************************************************
// This class is used to handle any google api stuff
// ************************************************************************
public class GoogleApiUtils {
    // check to see if google play services are available
    public static boolean isGooglePlayServicesAvailable(Context context) {
        // Any other status, including ones the user could resolve by updating, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
