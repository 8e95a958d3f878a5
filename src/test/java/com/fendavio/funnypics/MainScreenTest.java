/*
 * Tests the main feed screen against the backend driven by TestSupport. Each test resets, signs in
 * "dave" only to get a cookie for direct uploads, and clears the app's cookie store so
 * MainActivity starts as a guest. The open helper builds the activity and blocks on awaitLoad, and
 * assertions read the feed from the content-details cache file through cachedTitles. awaitLoad and
 * cachedTitles are package-static so the launcher and search tests reuse them.
 */
package com.fendavio.funnypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Session cookie for "dave", used only by upload to post items straight to the backend, not
     * through the activity.
     */
    private String cookie;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        cookie = TestSupport.signIn("dave", "dave1234");
        // Removes whatever the sign-in left in the app's shared cookie manager, so the activity
        // loads as a guest and the drawer header shows the login caption.
        HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().removeAll();
    }

    @Test
    public void firstLoadShowsTheSeededItemsInPagesOfFour() throws Exception {
        MainActivity a = open();
        // Six items fill pages of four as ceil(6 / 4) = 2 pages, and the first page holds four
        // image views.
        assertEquals(Arrays.asList("Cat nap", "Skate fail", "Dance move", "Dog surprise", "Sunset", "Monday meme"), cachedTitles(a));
        ViewPager pager = a.findViewById(R.id.thumbnailimageviewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // imageViews counts every ImageView under the first page's view tree, so exactly four
        // thumbnails are expected there.
        assertEquals(4, imageViews(pager.getChildAt(0)));
        assertEquals("ALL", ((TextView) a.findViewById(R.id.searchTermToolbarTextView)).getText().toString());
        ListView drawer = a.findViewById(R.id.list_view);
        // The header is the adapter's position 0; a guest sees the click-to-login text.
        assertEquals(a.getString(R.string.drawer_click_to_login), ((TextView) drawer.getAdapter().getView(0, null, drawer)
                .findViewById(R.id.headerLoggedOnUsernameCaption)).getText().toString());
    }

    @Test
    public void anotherSortReloadsInThatOrder() throws Exception {
        // Uploaded before opening, so the backend already has seven items; the default sort still
        // keeps "Cat nap" first, while selection 1 moves the new item to the front.
        upload("Fresh one", "funny");
        MainActivity a = open();
        assertEquals("Cat nap", cachedTitles(a).get(0));
        ((Spinner) a.findViewById(R.id.thumbnailPicturesSortSpinner)).setSelection(1);
        awaitLoad(a);
        assertEquals(Arrays.asList("Fresh one", "Sunset", "Dance move", "Cat nap", "Dog surprise", "Skate fail", "Monday meme"), cachedTitles(a));
    }

    @Test
    public void swipingToTheLastPageAppendsTheNextBatch() throws Exception {
        // With six seeded items this gives 46; the first batch fills nine pages, and after the
        // swipe all 46 are cached, so the pager grows to ceil(46 / 4) = 12 pages.
        for (int i = 0; i < 40; i++) upload("Item " + i, "bulk");
        MainActivity a = open();
        ViewPager pager = a.findViewById(R.id.thumbnailimageviewpager);
        assertEquals(9, pager.getAdapter().getCount());
        pager.setCurrentItem(8);
        awaitLoad(a);
        assertEquals(46, cachedTitles(a).size());
        assertEquals(12, pager.getAdapter().getCount());
    }

    @Test
    public void refreshShowsAnItemAddedSince() throws Exception {
        MainActivity a = open();
        // Uploaded after the first load, so only the refresh can bring it in; six seeded plus one
        // gives the expected seven.
        upload("Added later", "funny");
        a.findViewById(R.id.refreshToolbarButton).performClick();
        awaitLoad(a);
        assertTrue(cachedTitles(a).contains("Added later"));
        assertEquals(7, cachedTitles(a).size());
    }

    @Test
    public void failedRefreshShowsTheErrorDialogAndKeepsTheCachedItems() throws Exception {
        MainActivity a = open();
        List<String> shown = cachedTitles(a);
        TestSupport.fail("getthumbs_all_webcall", 500);
        a.findViewById(R.id.refreshToolbarButton).performClick();
        // The refresh must end in an error dialog, and the cache file must still hold the list
        // from the first load.
        TestSupport.errorDialog(a, null);
        assertEquals(shown, cachedTitles(a));
    }

    @Test
    public void guestUploadTapOffersTheLoginPrompt() throws Exception {
        MainActivity a = open();
        tapDrawerRow(a, R.string.drawer_upload);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialog_message_must_login), shadowOf(dialog).getMessage().toString());
        // Tapping upload as a guest only shows the dialog; no activity may start until the
        // positive button is pressed.
        assertNull(shadowOf(a).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks through a Handler message, so the main looper has to
        // run before the started activity can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void upgradeWithNoStoreLeavesTheAppUnpaid() throws Exception {
        // Binding reaches the billing stand-in, which answers billing unavailable.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new Binder());
        // The bind intent is registered before the activity is built, so any billing bind it makes
        // resolves to the registered component.
        MainActivity a = open();
        tapDrawerRow(a, R.string.drawer_upgradetopro);
        // Reads a private field by reflection, since no view shows whether the billing helper was
        // launched.
        assertFalse(inAppBillingHelperLaunched(a));
        // A purchase result whose signature does not verify does not unlock either.
        shadowOf(a).callOnActivityResult(MainActivity.UPGRADE_TO_PRO_REQUEST, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pro\"}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        ListView drawer = a.findViewById(R.id.list_view);
        // Row 9 is expected to keep the upgrade title; an unlocked app would show something else
        // there.
        assertEquals(a.getString(R.string.drawer_upgradetopro),
                ((TextView) drawer.getAdapter().getView(9, null, drawer).findViewById(R.id.drawerRowTitle)).getText().toString());
    }

    @Test
    public void logoutClearsTheStoredVoteAndFavoriteSets() throws Exception {
        MainActivity a = open();
        a.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putStringSet("favoriteContentIds", new HashSet<>(Arrays.asList("5f1b00000000000000000001"))).commit();
        // Delivers the result the settings screen would return for log-off, without opening that
        // screen.
        shadowOf(a).callOnActivityResult(MainActivity.USER_SETTINGS_REQUEST, Activity.RESULT_OK, new Intent().putExtra("settingType", "logOff"));
        // The key must remain as an empty set; a removed key would return the null default and
        // fail here with NullPointerException.
        assertTrue(a.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getStringSet("favoriteContentIds", null).isEmpty());
    }

    private MainActivity open() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitLoad(a);
        return a;
    }

    /**
     * Waits until the feed loads started so far have run and their progress dialog is gone. Loads
     * share one dialog, and Robolectric's spinner reports the first selection twice, so the first
     * dismissal may come from an older load: the marker runs once the serial tasks before it end.
     */
    static void awaitLoad(Activity a) throws InterruptedException {
        CountDownLatch ended = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch counts down
        // only after every load task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        TestSupport.waitUntil(() -> {
            if (ended.getCount() > 0) return false;
            shadowOf(Looper.getMainLooper()).idle(); // their results, posted before the marker ran
            // At least one ProgressDialog must have been shown, so a check made before any load
            // began cannot pass, and none of them may still be showing.
            return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog)
                    && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
        });
    }

    static List<String> cachedTitles(Context c) throws Exception {
        List<String> titles = new ArrayList<>();
        // openFileInput throws if the cache file is absent; a JSON value other than an array
        // yields an empty list.
        JsonElement list = JsonParser.parseReader(new InputStreamReader(c.openFileInput(c.getString(R.string.contentDetailsCacheFilename))));
        if (list.isJsonArray()) for (JsonElement e : list.getAsJsonArray()) titles.add(e.getAsJsonObject().get("Title").getAsString());
        return titles;
    }

    private void upload(String title, String tag) throws Exception {
        // The title and tag are spliced into the JSON unescaped, so callers must pass text without
        // quotes or backslashes.
        TestSupport.http("POST", "upload_webcall_via_url", "{\"ContentLink\":\"" + TestSupport.BASE + "media/cat.png\",\"Title\":\""
                + title + "\",\"Tags\":[\"" + tag + "\"]}", cookie);
    }

    private static int imageViews(View v) {
        // An ImageView counts as one; any ViewGroup is searched recursively, and other views count
        // zero.
        if (v instanceof ImageView) return 1;
        int n = 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += imageViews(((ViewGroup) v).getChildAt(i));
        return n;
    }

    private static void tapDrawerRow(MainActivity a, int title) {
        ListView drawer = a.findViewById(R.id.list_view);
        // Starts at 1 to skip the header and matches rows by their localized title, clicking the
        // first match with its position as the id.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            if (((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.drawerRowTitle)).getText().toString().equals(a.getString(title))) {
                drawer.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no row has that title, rather than clicking nothing.
        throw new AssertionError("no drawer row " + a.getString(title));
    }

    private static boolean inAppBillingHelperLaunched(MainActivity a) throws Exception {
        // getDeclaredField finds the private field only on MainActivity itself, and setAccessible
        // is needed before reading it.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("inAppBillingHelperLaunched");
        f.setAccessible(true);
        return f.getBoolean(a);
    }
}
