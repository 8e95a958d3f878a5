/*
 * Builds MainActivity under Robolectric, calls TestSupport.reset first, then waits on
 * MainScreenTest.awaitLoad before reading any view, because the feed and its progress dialog
 * arrive after setup returns. Page titles come from MainScreenTest.cachedTitles, which reads the
 * cache file rather than the pager, so the printed list is what was loaded and not only what is
 * visible.
 */
package com.fendavio.funnypics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the backend, launches MainActivity under Robolectric, waits for
 * the first load, prints what the screen shows and saves a screenshot to target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMainActivity {
    @Test
    public void launch() throws Exception {
        // Runs before the activity is built, so the first feed request the activity makes sees
        // whatever backend state reset leaves.
        TestSupport.reset();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreenTest.awaitLoad(a);
        ViewPager pager = a.findViewById(R.id.thumbnailimageviewpager);
        List<String> rows = new ArrayList<>();
        ListView drawer = a.findViewById(R.id.list_view);
        // Position 0 of the drawer adapter is the header, which has the logged-on caption instead
        // of a row title; the loop below starts at 1 for that reason.
        rows.add(((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.headerLoggedOnUsernameCaption)).getText().toString());
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            rows.add(((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.drawerRowTitle)).getText().toString());
        }
        System.out.println("sort: " + ((Spinner) a.findViewById(R.id.thumbnailPicturesSortSpinner)).getSelectedItem());
        System.out.println("tag: " + ((TextView) a.findViewById(R.id.searchTermToolbarTextView)).getText());
        System.out.println("pages: " + pager.getAdapter().getCount() + " (" + MainScreenTest.cachedTitles(a) + ")");
        System.out.println("drawer rows: " + rows);

        // The decor view already has its laid-out size after setup, so the bitmap matches the
        // whole window; with the native graphics mode declared on the class, draw renders real
        // pixels into it.
        View screen = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-activity.png");
        // Creates target if it is absent; the boolean result is ignored, so an existing directory
        // is fine.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
