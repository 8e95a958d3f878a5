package com.fendavio.funnypics.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.fendavio.funnypics.R;

// ************************************************************************
// MarketUtils
//
// Determine which market is being used by determining if the APK has the google digital sig
// ************************************************************************
public class MarketUtils {
	
	// 1. checks if apk is signed with google market sig
	// 2. keep results in shared preferences cuz there is no reason to recheck every time you are looking for it.
	private static final String PREF_FILE_MARKETUTILS = "MarketUtilsPrefs";
	private static final String PREF_KEY_ISGOOGLEMARKET = "isGoogleMarket";

	private static final boolean DEBUG = false;

	/**
	 * The first answer is stored and returned from then on, so the signature is checked once until
	 * the preferences are cleared.
	 */
	public static boolean isGoogleMarket(Context c) {
		
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = c.getSharedPreferences(PREF_FILE_MARKETUTILS, 0);
		
		if (prefs.contains(PREF_KEY_ISGOOGLEMARKET)) {
			return prefs.getBoolean(PREF_KEY_ISGOOGLEMARKET, false);
		}
		else {
			
			boolean isGoogleMarket = checkSig(c);
			// commit writes synchronously, so the cached value exists before this returns.
			prefs.edit().putBoolean(PREF_KEY_ISGOOGLEMARKET, isGoogleMarket).commit();

			return isGoogleMarket;						
		}
	}
	
	private static boolean checkSig(Context c) {

		PackageInfo packageInfo;
		// If the package lookup fails, sig stays 1 and matches only if the resource value is also
		// 1.
		int sig = 1;
		
		try {
			// note the flag, otherwise no signatures are returned
			packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
			
			// the hash of the last signature is compared
			for (Signature signature : packageInfo.signatures) {
				// Only the hash of the last signature survives the loop.
				sig = signature.hashCode();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 

		// The resource holds the expected signature hash to compare against.
		int googleSig = c.getResources().getInteger(R.integer.apk_signature);

		return (sig == googleSig);
	}
	
	public static void openDetailsPage(Context context) {
		
		// Any build whose signature doesn't match is sent to the Amazon store.
		if (MarketUtils.isGoogleMarket(context)) {
			
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
		}
		else {
			
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName())));
		}
	}

	public static void openDevPage(Context context) {
		
		if (MarketUtils.isGoogleMarket(context)) {
			
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
		}
		else {
			
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.fendavio.funnypics&showAll=1")));
		}
	}

	// ************************************************************************
	// Promo url based on market
	// ************************************************************************
	public static String getIntroPromoURL(Context context) {
		if (isGoogleMarket(context)) {
			return context.getString(R.string.intropromo_url_google);
		}
		else {
			return context.getString(R.string.intropromo_url_amazon);
		}
	}
	
	public static String getCrossPromoURL(Context context) {
		if (isGoogleMarket(context)) {
			return context.getString(R.string.crosspromo_url_google);		
		}
		else {
			return context.getString(R.string.crosspromo_url_amazon);
		}
	}
}
