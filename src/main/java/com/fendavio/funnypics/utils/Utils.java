/*
 * Static helpers for activities: a screen-size check, a network check, JSON validation, hiding the
 * soft keyboard and the alert shown when there is no connection. Each helper reads what it needs
 * from the Context or Activity it is given and keeps no state of its own.
 */
package com.fendavio.funnypics.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;

import com.fendavio.funnypics.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * True for large and extra-large layouts. The size bits are masked out of screenLayout and
     * compared with LARGE, so small and normal screens give false.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // True for a JSON object or a JSON array
    public static boolean isJSONValid(String test) {
        // The text is parsed as an object first, and only when that throws is it tried as an
        // array. So "[1]" passes on the second try, while "abc" fails both and returns false.
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // When there is no active network the call gives null, which counts as offline here.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void showInternetConnectionDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error_network_internet_connection_required_title)
                .setMessage(activity.getString(R.string.error_network_internet_connection_required_message,
                        activity.getString(R.string.app_name)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
