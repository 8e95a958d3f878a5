// Stand-in for Crashlytics (Fabric crash reports): keys are only logged, no crash-report service here.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setString(String key, String value) { Log.d("Crashlytics", key + "=" + value); }

    public static void setInt(String key, int value) { setString(key, String.valueOf(value)); }

    public static void setBool(String key, boolean value) { setString(key, String.valueOf(value)); }
}
