package com.fendavio.funnypics.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebSettings;

import com.fendavio.funnypics.MainActivity;
import com.fendavio.funnypics.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {
    private static final String LOG_TAG = "ReflectUtils";
    
    public static Class<? extends Activity> getThumbnailActivitySubclass(Context context) {
    	
    	// the thumbnail activity class name is read from resources; falls back to MainActivity
        try {
            // The cast is unchecked, so a class name that isn't an Activity isn't caught here,
            // only when it is started.
            return (Class<? extends Activity>) Class.forName(context.getString(R.string.ThumbnailActivitySubclass));
        } catch (ClassNotFoundException e) {
        	Log.e(LOG_TAG, "Couldn't reflectively find specified class.", e);
        	return MainActivity.class;
        }
    }
    
    /**
	 * Returns the subclass of {@code baseClass}, or the baseClass itself on fail.
	 *
	 * Your 'extended' classes must follow the convention:
	 *    if you are extending com.foo.bar.ImageViewerActivity
	 *       your subclass must be com.foo.bar.ImageViewerActivityExtended
	 *    if you are extending com.foo.bar.PopularListActivity
	 *       your subclass must be com.foo.bar.PopularListActivityExtended
	 *           etc., etc.
	 *
	 *@param context
	 *@param baseClass reference activity; must not be null
	 *@return appropriate activity class
	 */
	public static Class<? extends Activity> getImageViewerActivitySubclass(Context context, Class<?> baseClass) {
    	
    	// Built from the app package, not baseClass's package: package com.fendavio.funnypics
    	// with ImageViewerActivity gives com.fendavio.funnypics.ImageViewerActivityExtended.
    	String expectedClassName = context.getPackageName() + "." + baseClass.getSimpleName() + "Extended";
    	try {
    		return (Class<? extends Activity>) Class.forName(expectedClassName);
    	} catch (ClassNotFoundException e) {
    		// baseClass is returned as is, unchecked, whether or not it is an Activity.
    		return (Class<? extends Activity>) baseClass;
    	}
    }
	
	/**
     * Based on {@link #getImageViewerActivitySubclass} this creates an {@link android.content.Intent Intent} to launch that class.
     */
    public static Intent createIntent(Context context, Class<?> baseClass) {
    	return new Intent(context, getImageViewerActivitySubclass(context, baseClass));
    }
    
    /**
     * Runs once at class load; if the method is absent the field stays null and
     * setLoadWithOverviewMode does nothing.
     */
    private static void initCompatibility() {
    	try {
    		sWebSettings_setLoadWithOverviewMode = WebSettings.class.getMethod("setLoadWithOverviewMode", new Class[] { boolean.class });
    	}
    	/* ignored */
    	catch(NoSuchMethodException nsme) {}
	}
    
	/**
	 * Declared before the static block with no initializer; an initializer placed after the block
	 * would overwrite the lookup result.
	 */
	private static Method sWebSettings_setLoadWithOverviewMode;
	
	static {
    	initCompatibility();
 	};
    
    public static void setLoadWithOverviewMode(WebSettings ws, boolean overview) {
        if (sWebSettings_setLoadWithOverviewMode != null) {
            try {
            	sWebSettings_setLoadWithOverviewMode.invoke(ws, overview);
            }
            catch(InvocationTargetException ite) {
                // unpack original exception when possible
                Throwable cause = ite.getCause();
                // Unchecked causes are rethrown unwrapped so callers see the original exception
                // type.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                else if (cause instanceof Error) {
                    throw (Error) cause;
                }
                else {
                    // unexpected checked exception; wrap and re-throw
                    throw new RuntimeException(ite);
                }
            }
            catch(IllegalAccessException ie) {
                // Access failure is only printed; the setting is simply not applied.
                System.err.println("unexpected " + ie);
            }
        }
    }
}
