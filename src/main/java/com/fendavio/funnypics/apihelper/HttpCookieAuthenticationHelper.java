package com.fendavio.funnypics.apihelper;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.List;

public class HttpCookieAuthenticationHelper {

    // The session cookies of the logged-on user; the requests add them as a Cookie header by hand
    public static CookieManager msCookieManager = new CookieManager();

    /**
     * Puts the Set-Cookie headers LoginActivity saved under "logOnCookiesHeader" back into the store,
     * so a login outlives the process. Expired cookies are not kept by the store.
     */
    public static void restoreLogOnCookies(Context context) {
        String json = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("logOnCookiesHeader", "");
        List<String> cookiesHeader = new Gson().fromJson(json, new TypeToken<List<String>>() {}.getType());
        if (cookiesHeader == null) {
            return;
        }
        for (String cookie : cookiesHeader) {
            msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
        }
    }
}
