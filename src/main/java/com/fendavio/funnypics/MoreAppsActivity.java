package com.fendavio.funnypics;

import android.app.Activity;
import android.os.Bundle;

import com.fendavio.funnypics.utils.MarketUtils;

/**
 * Opens the developer's page of the store the app came from, which lists the other apps.
 */
public class MoreAppsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketUtils.openDevPage(this);
        finish();
    }
}
