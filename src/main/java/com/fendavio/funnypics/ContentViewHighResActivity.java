package com.fendavio.funnypics;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Picasso;

/**
 * Shows one item at full size: EXTRA_MESSAGE is the image URL, EXTRA_MESSAGE2 its original width
 * and EXTRA_MESSAGE3 true for an animated gif.
 */
public class ContentViewHighResActivity extends AppCompatActivity {

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE2 = "EXTRA_MESSAGE2";
    public static final String EXTRA_MESSAGE3 = "EXTRA_MESSAGE3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String imageUrl = getIntent().getStringExtra(EXTRA_MESSAGE);

        // An animated gif plays in a WebView fitted to the screen; a still image is zoomable up to
        // its original pixels (at least 4x, as on the content page).
        if (getIntent().getBooleanExtra(EXTRA_MESSAGE3, false)) {
            WebView webView = new WebView(this);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setBackgroundColor(Color.BLACK);
            webView.loadUrl(imageUrl);
            setContentView(webView);
        } else {
            TouchImageView imageView = new TouchImageView(this);
            imageView.setMaxZoom(Math.max(4f, getIntent().getIntExtra(EXTRA_MESSAGE2, 0) / (float) getResources().getDisplayMetrics().widthPixels));
            imageView.setBackgroundColor(Color.BLACK);
            Picasso.get().load(imageUrl).into(imageView);
            setContentView(imageView);
        }
    }
}
