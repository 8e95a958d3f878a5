/*
 * Robolectric tests of the item pages: opening a page from a grid thumbnail and moving the grid on
 * return, paging past the cached profile items, zoomable images and muted clips, rebuilding clip
 * pages on a theme change, the fallback for an oversized image, full-screen toggling, reversed gif
 * playback and the high-resolution viewer, the page menu actions and reports, single items opened
 * by id, and the voters list. Most tests first write a list fetched from the backend into the
 * cache file, then build the page from that file name and an index. Helpers locate the page the
 * user sees and run toolbar actions.
 */
package com.fendavio.funnypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fendavio.funnypics.view.MutedVideoView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ortiz.touchview.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {
    /**
     * Ids of two seeded items: Cat nap, and the item titled Dog surprise that the single-item test
     * opens.
     */
    private static final String CAT_NAP = "5f1b00000000000000000001", DOG = "5f1b00000000000000000002";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Writes a list of the backend into the cache file a list screen writes; returns it. */
    private static String cache(String file, String list, String request) throws Exception {
        return write(file, TestSupport.http("POST", list, request, null));
    }

    private static String write(String file, String json) throws Exception {
        // MODE_PRIVATE replaces any earlier content, so after each call the file holds exactly
        // this JSON.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
        return json;
    }

    /** A page over all seven seeded items, newest first: Sunset, Wild party, Dance move, Cat nap, ... */
    private static ContentDetailsActivity allItemsPage(int index) throws Exception {
        // A count of 10 is more than the seven seeded items, so the whole set is cached.
        cache("contentDetailsCache.json", "getthumbs_uncut_with_nsfw_webcall", "{\"sortOrder\":\"recent\",\"count\":10}");
        return page(index);
    }

    private static ContentDetailsActivity page(int index) throws Exception {
        ContentDetailsActivity page = pageController(index).get();
        // Idling once lets the pager create its first fragments before the test looks for them.
        ShadowLooper.idleMainLooper();
        return page;
    }

    /**
     * Returns the controller rather than the activity, so a test can later push a configuration
     * change through it.
     */
    private static ActivityController<ContentDetailsActivity> pageController(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentDetailsActivity.class)
                .putExtra("cacheFilename", "contentDetailsCache.json").putExtra("index", index)
                .putExtra(ContentDetailsActivity.EXTRA_MESSAGE2, "all").putExtra(ContentDetailsActivity.EXTRA_MESSAGE3, "uncut");
        return Robolectric.buildActivity(ContentDetailsActivity.class, intent).setup();
    }

    private static View shown(ContentDetailsActivity page) {
        ShadowLooper.idleMainLooper();
        // The page on screen is the fragment whose user-visible hint is set. Its first child in
        // contentLayout is the media view, an image or a video.
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) return ((ViewGroup) f.getView().findViewById(R.id.contentLayout)).getChildAt(0);
        }
        throw new AssertionError("no page shown");
    }

    private static boolean menu(Activity a, int id) {
        ShadowLooper.idleMainLooper();
        // Runs the toolbar item with this id as if it were tapped and returns whether an action
        // handled it. Idling first lets the menu catch up with the current page.
        return ((Toolbar) a.findViewById(R.id.toolbar_content_details)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Depth-first search for the first ImageView with a click listener, which on the grid is a
     * thumbnail. Returns null when there is none.
     */
    private static ImageView firstThumbnail(View v) {
        if (v instanceof ImageView && v.hasOnClickListeners()) return (ImageView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = firstThumbnail(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void gridThumbnailOpensItsPageAndBackMovesTheGrid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager grid = main.findViewById(R.id.thumbnailimageviewpager);
        MainScreenTest.awaitLoad(main);
        firstThumbnail(grid).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The thumbnail starts the page for a result with CONTENT_DETAILS_REQUEST. The page's
        // pager then holds six items and starts at 0.
        assertEquals(MainActivity.CONTENT_DETAILS_REQUEST, started.requestCode);

        ContentDetailsActivity page = Robolectric.buildActivity(ContentDetailsActivity.class, started.intent).setup().get();
        ViewPager pager = page.findViewById(R.id.contentDetailsViewPager);
        TestSupport.waitUntil(() -> pager.getAdapter().getCount() == 6);
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(5);
        // Back from item 5 returns lastPageNumber 5. Passed back to the main screen, this value
        // moves the grid to its page at index 1.
        page.onBackPressed();
        assertEquals(5, shadowOf(page).getResultIntent().getIntExtra("lastPageNumber", 0));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        TestSupport.waitUntil(() -> grid.getCurrentItem() == 1);
    }

    @Test
    public void profileThumbnailPagesOnPastTheCachedItems() throws Exception {
        // Only one item is cached (count 1), so the second pager item must be fetched beyond the
        // cache. The toolbar title follows the current item, Sunset and then Cat nap.
        String first = cache("userContentCache.json", "getthumbs_by_user_uploads_webcall", "{\"UserName\":\"alice\",\"sortOrder\":\"recent\",\"count\":1}");
        String thumbnail = JsonParser.parseString(first).getAsJsonArray().get(0).getAsJsonObject().get("ThumbnailURL").getAsString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentDetailsActivity.class)
                .putExtra(ContentDetailsActivity.EXTRA_MESSAGE, thumbnail).putExtra(ContentDetailsActivity.EXTRA_MESSAGE2, "alice")
                .putExtra(ContentDetailsActivity.EXTRA_MESSAGE3, "recent").putExtra("EXTRA_MESSAGE4", false)
                .putExtra(ContentDetailsActivity.EXTRA_MESSAGE5, "uploads");
        ContentDetailsActivity page = Robolectric.buildActivity(ContentDetailsActivity.class, intent).setup().get();
        assertEquals("Sunset", page.getSupportActionBar().getTitle());
        ViewPager pager = page.findViewById(R.id.contentDetailsViewPager);
        TestSupport.waitUntil(() -> pager.getAdapter().getCount() == 2);
        pager.setCurrentItem(1);
        assertEquals("Cat nap", page.getSupportActionBar().getTitle());
    }

    @Test
    public void imagesAreZoomableAndClipsPlayMuted() throws Exception {
        // Item 0 shows a zoomable image, item 2 a video from dance.mp4, and item 5 a
        // MutedVideoView from skate.mp4.
        ContentDetailsActivity page = allItemsPage(0);
        assertTrue(shown(page) instanceof TouchImageView);
        ViewPager pager = page.findViewById(R.id.contentDetailsViewPager);
        pager.setCurrentItem(2);
        assertTrue(shadowOf((VideoView) shown(page)).getVideoURIString().endsWith("/media/dance.mp4"));
        pager.setCurrentItem(5);
        assertTrue(shown(page) instanceof MutedVideoView);
        assertTrue(shadowOf((VideoView) shown(page)).getVideoURIString().endsWith("/media/skate.mp4"));
    }

    @Test
    public void clipPagesAreRebuiltWhenTheThemeChanges() throws Exception {
        cache("contentDetailsCache.json", "getthumbs_uncut_with_nsfw_webcall", "{\"sortOrder\":\"recent\",\"count\":10}");
        for (int index : new int[]{2, 5}) { // a gif page and an mp4 page
            ActivityController<ContentDetailsActivity> controller = pageController(index);
            ContentDetailsActivity before = controller.get();
            // The clip's URI is read before the change. It must match on the rebuilt page, whose
            // video view now belongs to a different activity.
            String clip = shadowOf((VideoView) shown(before)).getVideoURIString();
            Configuration night = new Configuration(before.getResources().getConfiguration());
            night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
            // Switching to night mode recreates the activity, so both the page and its video view
            // are built again.
            controller.configurationChange(night);
            View video = shown(controller.get());
            assertEquals(clip, shadowOf((VideoView) video).getVideoURIString());
            assertNotSame(before, video.getContext());
        }
    }

    @Test
    public void anImageOverTheTextureLimitLoadsTheLinkTheServerGivesForIt() throws Exception {
        JsonObject item = JsonParser.parseString(TestSupport.http("POST", "get_content_info_from_push_webcall",
                "{\"ExternalID\":\"" + CAT_NAP + "\"}", null)).getAsJsonObject();
        // The Cat nap item is altered: a width of 100000 exceeds the texture limit, and its
        // ImageURL points at a missing file. An image can then only appear through the link the
        // server gives for that case.
        item.addProperty("OriginalImageWidth", 100000);
        item.addProperty("ImageURL", TestSupport.BASE + "media/missing.png");
        write("contentDetailsCache.json", "[" + item + "]");
        ImageView image = (ImageView) shown(page(0));
        TestSupport.waitUntil(() -> {
            // Each poll advances the looper by 250 ms so queued image deliveries run, and polling
            // stops once the view has a drawable.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso's batched delivery
            return image.getDrawable() != null;
        });
    }

    @Test
    public void tapTogglesFullScreenOverTheTopComments() throws Exception {
        ContentDetailsActivity page = allItemsPage(3);
        View panel = page.findViewById(R.id.topContentCommentsScrollView), toolbar = page.findViewById(R.id.toolbar_content_details);
        // Item 3 is Cat nap, and its top comments appear in the panel below the image.
        assertTrue(((TextView) page.findViewById(R.id.topContentCommentsTextView)).getText().toString().contains("bob: So cute!"));
        shown(page).performClick();
        // The first tap hides the panel and the toolbar after a second of looper time. The second
        // tap shows both again without any wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        shown(page).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void gifPlaysReversedAndOpensAtFullSize() throws Exception {
        ContentDetailsActivity page = allItemsPage(2);
        Toolbar toolbar = page.findViewById(R.id.toolbar_content_details);
        // On the gif page the reverse action is handled: playback switches to dance.reverse.mp4
        // and the menu item takes the view-normal title.
        assertTrue(menu(page, R.id.action_view_reverse));
        assertTrue(shadowOf((VideoView) shown(page)).getVideoPath().endsWith("/media/dance.reverse.mp4"));
        assertEquals(page.getString(R.string.menu_content_information_view_normal), toolbar.getMenu().findItem(R.id.action_view_reverse).getTitle());

        menu(page, R.id.action_view_hires);
        Intent hires = shadowOf(page).getNextStartedActivity();
        // The high-res action opens the reversed gif's URL, and the viewer loads that URL into a
        // WebView.
        assertTrue(hires.getStringExtra("EXTRA_MESSAGE").endsWith("/media/dance.reverse.gif"));
        WebView gif = (WebView) ((ViewGroup) Robolectric.buildActivity(ContentViewHighResActivity.class, hires).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(hires.getStringExtra("EXTRA_MESSAGE"), shadowOf(gif).getLastLoadedUrl());

        ((ViewPager) page.findViewById(R.id.contentDetailsViewPager)).setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        // On the still image at index 0 the reverse item is hidden, and high-res opens a
        // TouchImageView instead.
        assertFalse(toolbar.getMenu().findItem(R.id.action_view_reverse).isVisible());
        menu(page, R.id.action_view_hires);
        Activity still = Robolectric.buildActivity(ContentViewHighResActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        assertTrue(((ViewGroup) still.findViewById(android.R.id.content)).getChildAt(0) instanceof TouchImageView);
    }

    @Test
    public void pageActionsOpenCommentsVotersAndAReportOfFourCharacters() throws Exception {
        TestSupport.signIn("dave", "dave1234");
        ContentDetailsActivity page = allItemsPage(3);
        menu(page, R.id.action_view_comments);
        Intent comments = shadowOf(page).getNextStartedActivity();
        // Comments open in CommentsActivity with the item id and an empty parent id. Voters open
        // with the id as EXTRA_MESSAGE.
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(CAT_NAP, comments.getStringExtra("imageID"));
        assertEquals("", comments.getStringExtra("parentCommentID"));
        menu(page, R.id.action_view_voters);
        assertEquals(CAT_NAP, shadowOf(page).getNextStartedActivity().getStringExtra(ContentVotersActivity.EXTRA_MESSAGE));

        menu(page, R.id.action_report_content);
        Dialog report = ShadowDialog.getLatestDialog();
        EditText reason = report.findViewById(R.id.reportContentReason);
        View send = report.findViewById(R.id.reportContentReportButton);
        // The report button stays disabled for the three-letter reason bad and is enabled by the
        // four-letter rude.
        reason.setText("bad");
        assertFalse(send.isEnabled());
        reason.setText("rude");
        assertTrue(send.isEnabled());
        send.performClick();
        TestSupport.waitUntil(() -> page.getString(R.string.report_sent_toast_message).equals(ShadowToast.getTextOfLatestToast()));
        // The filed report is read from the backend's own state and holds the item id, the
        // reporter dave and the message.
        Map<String, String> filed = reports().get(0);
        assertEquals(CAT_NAP, filed.get("target"));
        assertEquals("dave", filed.get("reporter"));
        assertEquals("rude", filed.get("message"));
    }

    @Test
    public void aReportThatFailsShowsTheErrorNotTheSentToast() throws Exception {
        TestSupport.signIn("dave", "dave1234");
        ContentDetailsActivity page = allItemsPage(3);
        // The report call is set to fail only after the page has loaded. Sending must then show
        // the error dialog and not the sent toast.
        TestSupport.fail("create_report_content_webcall", 500);
        menu(page, R.id.action_report_content);
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.reportContentReason)).setText("rude");
        report.findViewById(R.id.reportContentReportButton).performClick();
        TestSupport.errorDialog(page, report);
        assertNotEquals(page.getString(R.string.report_sent_toast_message), ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> reports() throws Exception {
        // Loads the backend class through the system class loader, opens its static state field by
        // reflection and returns its reports list. The cast is unchecked because the list's type
        // is known only at run time.
        Field state = ClassLoader.getSystemClassLoader().loadClass("com.fendavio.funnypics.backend.Backend").getDeclaredField("state");
        state.setAccessible(true);
        Object db = state.get(null);
        return (List<Map<String, String>>) db.getClass().getField("reports").get(db);
    }

    @Test
    public void singleItemOpensByIdAndAnUnknownIdShowsAnError() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleContentDetailsActivity.class).putExtra("EXTRA_MESSAGE", DOG);
        SingleContentDetailsActivity single = Robolectric.buildActivity(SingleContentDetailsActivity.class, intent).setup().get();
        // An id opens that single item, titled Dog surprise and shown as a zoomable image.
        TestSupport.waitUntil(() -> "Dog surprise".equals(single.getSupportActionBar().getTitle()));
        assertTrue(shown(single) instanceof TouchImageView);

        // An unknown id and a missing extra both lead to the not-found dialog, and its positive
        // button (button1) finishes the activity.
        for (String id : new String[]{"5f1b000000000000000000ff", null}) {
            SingleContentDetailsActivity missing = Robolectric.buildActivity(SingleContentDetailsActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), SingleContentDetailsActivity.class).putExtra("EXTRA_MESSAGE", id)).setup().get();
            TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(missing.getString(R.string.content_details_not_found_message),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(missing.isFinishing());
        }
    }

    private static ContentVotersActivity voters(String contentId) throws Exception {
        // Signs alice in, stores her name, opens the voters list for the item and waits until the
        // adapter has rows.
        TestSupport.signIn("alice", "alice123");
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("name", "alice").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentVotersActivity.class).putExtra(ContentVotersActivity.EXTRA_MESSAGE, contentId);
        ContentVotersActivity a = Robolectric.buildActivity(ContentVotersActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.content_voters_listview);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return a;
    }

    /** Taps row i and returns the voter dialog it opens. */
    private static Dialog tapVoter(ContentVotersActivity a, int i) {
        ListView list = a.findViewById(R.id.content_voters_listview);
        View row = list.getAdapter().getView(i, null, list);
        // Fails unless the row's vote label reads Upvoted.
        assertEquals("Upvoted", ((TextView) row.findViewById(R.id.contentVoterVoteLabel)).getText().toString());
        row.findViewById(R.id.contentVoterEntryLayout).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void votersListOffersToFollowAVoterNotYetFollowed() throws Exception {
        ContentVotersActivity a = voters(CAT_NAP);
        Dialog bob = tapVoter(a, 0);
        assertEquals("bob", ((TextView) bob.findViewById(R.id.followerUsernameDialog)).getText().toString());
        // Voter bob, at row 0, shows no follow button, while carol, at row 1, offers one.
        assertEquals(View.GONE, bob.findViewById(R.id.followUserButton).getVisibility());
        bob.dismiss();

        Dialog carol = tapVoter(a, 1);
        carol.findViewById(R.id.followUserButton).performClick();
        // Following carol shows the toast and starts another voters screen. A direct backend
        // check, made with alice's session from a fresh signIn, then reports that alice follows
        // carol.
        TestSupport.waitUntil(() -> a.getString(R.string.follow_user_following_toast_message, "carol").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ContentVotersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestSupport.http("POST", "is_following_user", "{\"userName\":\"carol\"}",
                TestSupport.signIn("alice", "alice123")).contains("true"));
    }

    @Test
    public void votersListThatFailsShowsTheError() throws Exception {
        // Here the call is set to fail with status 0 instead of 500. The screen must still show
        // the error dialog and leave the list without an adapter.
        TestSupport.fail("image_rating_webcall_content_voters", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentVotersActivity.class).putExtra(ContentVotersActivity.EXTRA_MESSAGE, CAT_NAP);
        ContentVotersActivity a = Robolectric.buildActivity(ContentVotersActivity.class, intent).setup().get();
        TestSupport.errorDialog(a, null);
        assertNull(((ListView) a.findViewById(R.id.content_voters_listview)).getAdapter());
    }

    @Test
    public void voterDialogNeverOffersToFollowOneself() throws Exception {
        // On the Dog item the first voter is alice herself, and her dialog offers no follow
        // button.
        Dialog self = tapVoter(voters(DOG), 0);
        assertEquals("alice", ((TextView) self.findViewById(R.id.followerUsernameDialog)).getText().toString());
        assertEquals(View.GONE, self.findViewById(R.id.followUserButton).getVisibility());
    }
}
