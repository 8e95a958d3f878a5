/*
 * Robolectric tests that drive the social screens (news, history and leaderboard tabs, the
 * followed and followers lists, the follower tabs and a follower's history) against the shared
 * test backend, checking their rows, dialogs, started intents, toasts and the backend state left
 * behind. Each test starts from setUp, which resets the backend and signs alice in. The helpers
 * wait for a list's adapter, inflate its rows and pick a row by its text, or pick a pager page and
 * return a view from its fragment. The failure tests make one endpoint answer with a status or
 * drop the connection through TestSupport.fail, then wait for the network error dialog.
 */
package com.fendavio.funnypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * Runs before every test so each one sees the seeded backend, an empty cookie store holding
     * only alice's session, and the name entry of the userInfo preferences set to alice.
     */
    @Before
    public void setUp() throws Exception {
        // Must come before signIn: reset empties the app's cookie store, so signing in afterwards
        // is what leaves alice's session cookie in it.
        TestSupport.reset();
        TestSupport.signIn("alice", "alice123");
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("name", "alice").commit();
    }

    /**
     * Builds the screen through setup (create, start, resume, visible) with the user in
     * EXTRA_MESSAGE, the same extra the screens put into the intents the tests later check.
     */
    private static <T extends Activity> T open(Class<T> screen, String user) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("EXTRA_MESSAGE", user)).setup().get();
    }

    /** The list's rows, inflated as the list would. */
    private static List<View> rows(ListView list) throws InterruptedException {
        // The adapter is only set once the screen's background request has answered, so this polls
        // (idling the main looper) for up to 15 s of real time.
        TestSupport.waitUntil(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Passing a null convertView makes the adapter inflate a fresh row for every position, so
        // each row is a separate view still wired to the listeners the adapter sets.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list of the pager's page, once the page is made. */
    private static <T extends View> T page(ViewPager pager, int position, int id) throws InterruptedException {
        // Both pager screens tested here get their three-page adapter only after their requests
        // answer, so a count other than 3 keeps waiting until the timeout.
        TestSupport.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        pager.setCurrentItem(position);
        // The adapter is cast to NewsHistoryViewPagerAdapter for both NewsHistoryActivity and
        // FollowerActivity pagers; the wait below relies on getItem returning the fragment the
        // pager attaches.
        Fragment f = ((NewsHistoryViewPagerAdapter) pager.getAdapter()).getItem(position);
        // The fragment's view exists only after the pager has attached the selected page, which
        // happens while waitUntil idles the looper.
        TestSupport.waitUntil(() -> f.getView() != null);
        return f.getView().findViewById(id);
    }

    /**
     * Returns the first row whose TextView with id holds exactly text; a missing row fails the
     * test with an AssertionError naming that text.
     */
    private static View rowWith(List<View> rows, int id, String text) {
        for (View row : rows) if (text(row, id).equals(text)) return row;
        throw new AssertionError("no row " + text);
    }

    @Test
    public void newsHistoryAndLeaderboardTabs() throws Exception {
        // Carol comments on picture ...05 through the backend directly, using the Cookie header
        // signIn returns; signIn also puts carol's cookie in the app's store.
        TestSupport.http("POST", "comment_webcall_create", "{\"picture_id\":\"5f1b00000000000000000005\",\"body\":\"Lovely\"}",
                TestSupport.signIn("carol", "carol123"));
        // Signs alice in again so that the app's store holds alice's session after carol's
        // sign-in.
        TestSupport.signIn("alice", "alice123");
        NewsHistoryActivity screen = open(NewsHistoryActivity.class, "alice");
        ViewPager pager = screen.findViewById(R.id.newsHistoryTabViewPager);

        // Page 0 shows the news, where carol's comment appears with the picture's title, Sunset.
        View news = rowWith(rows(page(pager, 0, R.id.newsListView)), R.id.newsEntryAction, "carol commented on Sunset");
        Spanned action = (Spanned) ((TextView) news.findViewById(R.id.newsEntryAction)).getText();
        // Characters 0 to 5 cover "carol"; the first ClickableSpan there must open carol's
        // profile.
        action.getSpans(0, 5, ClickableSpan.class)[0].onClick(news);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("carol", profile.getStringExtra("EXTRA_MESSAGE"));

        // Page 1 shows alice's own history; clicking the action text opens the picture's details
        // with its id as EXTRA_MESSAGE.
        rowWith(rows(page(pager, 1, R.id.newsListView)), R.id.newsEntryAction, "You uploaded Sunset").findViewById(R.id.newsEntryAction).performClick();
        Intent item = shadowOf(screen).getNextStartedActivity();
        assertEquals(SingleContentDetailsActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("5f1b00000000000000000005", item.getStringExtra("EXTRA_MESSAGE"));

        // Page 2 holds the leaderboard: five groups, with alice as the first child of the first
        // group, whose row opens her profile.
        ExpandableListView board = page(pager, 2, R.id.leaderboardListView);
        assertEquals(5, board.getExpandableListAdapter().getGroupCount());
        View top = board.getExpandableListAdapter().getChildView(0, 0, false, null, board);
        assertEquals("alice", text(top, R.id.leaderboardUsername));
        top.performClick();
        assertEquals("alice", shadowOf(screen).getNextStartedActivity().getStringExtra("EXTRA_MESSAGE"));
    }

    @Test
    public void failedLeaderboardOrNewsRequestShowsTheErrorDialog() throws Exception {
        // Only the leaderboard request fails, yet the whole screen shows the error dialog.
        TestSupport.fail("activities_leaderboard_web_call", 500);
        NewsHistoryActivity screen = open(NewsHistoryActivity.class, "alice");
        Dialog error = TestSupport.errorDialog(screen, null);
        // Clears the failure before Retry (button1, the positive button), so the repeated requests
        // succeed and the pager gets its three pages.
        TestSupport.reset();
        error.findViewById(android.R.id.button1).performClick(); // Retry
        ViewPager pager = screen.findViewById(R.id.newsHistoryTabViewPager);
        TestSupport.waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);

        // Status 0 drops the connection unanswered; passing the first dialog as before makes the
        // wait ignore it and require a new error dialog.
        TestSupport.fail("activities_on_user", 0);
        NewsHistoryActivity dropped = open(NewsHistoryActivity.class, "alice");
        TestSupport.errorDialog(dropped, error);
        assertNull(((ViewPager) dropped.findViewById(R.id.newsHistoryTabViewPager)).getAdapter());
    }

    @Test
    public void followedListOffersActivitiesAndUnfollow() throws Exception {
        // Each row click opens a dialog with profile, activities and follow buttons; the test
        // clicks the row again for every button.
        FollowedListActivity screen = open(FollowedListActivity.class, "alice");
        View bob = rowWith(rows(screen.findViewById(R.id.followed_users_listview)), R.id.followerUsername, "bob");
        bob.findViewById(R.id.followerEntryLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.accessUserProfileButton).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("EXTRA_MESSAGE"));
        bob.findViewById(R.id.followerEntryLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.viewActivitiesButton).performClick();
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals("bob", history.getStringExtra("EXTRA_MESSAGE"));
        // Starts the follower history from the very intent the activities button produced, so its
        // extras are the ones the app sends.
        FollowerHistoryActivity bobs = Robolectric.buildActivity(FollowerHistoryActivity.class, history).setup().get();
        rowWith(rows(bobs.findViewById(R.id.followerHistoryListView)), R.id.newsEntryAction, "bob uploaded Dog surprise");

        bob.findViewById(R.id.followerEntryLayout).performClick();
        // For a user already followed, the follow button unfollows: the screen finishes, restarts
        // itself and shows the unfollowing toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.followUserButton).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.follow_user_unfollowing_toast_message, "bob"), ShadowToast.getTextOfLatestToast());
        assertEquals(FollowedListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The backend then lists no one that alice follows.
        assertEquals("[]", TestSupport.http("POST", "get_following_list_by_username_nounauthorization", "{\"userName\":\"alice\"}", null));
    }

    @Test
    public void followedListThatFailsShowsTheErrorUnlessTheScreenIsGone() throws Exception {
        TestSupport.fail("get_following_list_by_username_nounauthorization", 500);
        FollowedListActivity screen = open(FollowedListActivity.class, "alice");
        TestSupport.errorDialog(screen, null);
        // On failure the list never gets an adapter.
        assertNull(((ListView) screen.findViewById(R.id.followed_users_listview)).getAdapter());

        // Left (or rotated) before the answer comes: no dialog on the screen that is gone.
        ActivityController<FollowedListActivity> gone = Robolectric.buildActivity(FollowedListActivity.class,
                new Intent().putExtra("EXTRA_MESSAGE", "alice")).create();
        // create() alone, without setup, so the latest dialog is the one the screen shows while
        // its request runs.
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The failure set above lasts until the next reset, so this second screen's request also
        // gets a 500 and would otherwise show the error dialog.
        gone.destroy();
        CountDownLatch answered = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown); // runs once the screen's task has posted its result
        // Bounds the wait at 15 s, like waitUntil, in case the screen's task never finishes.
        assertTrue(answered.await(15, TimeUnit.SECONDS));
        // Delivers the result the task posted to the main looper; the latest dialog staying the
        // same shows no error dialog was opened for the destroyed screen.
        ShadowLooper.idleMainLooper();
        assertSame(spinner, ShadowDialog.getLatestDialog());
    }

    @Test
    public void followerHistoryThatFailsShowsTheError() throws Exception {
        TestSupport.fail("activities_user_history", 500);
        // EXTRA_MESSAGE2 carries the avatar URL on the backend's media path, next to the user in
        // EXTRA_MESSAGE.
        FollowerHistoryActivity bobs = Robolectric.buildActivity(FollowerHistoryActivity.class, new Intent()
                .putExtra("EXTRA_MESSAGE", "bob").putExtra("EXTRA_MESSAGE2", TestSupport.BASE + "media/avatar_bob.png")).setup().get();
        TestSupport.errorDialog(bobs, null);
        assertNull(((ListView) bobs.findViewById(R.id.followerHistoryListView)).getAdapter());
    }

    @Test
    public void ownFollowersListBlocksAndUnblocks() throws Exception {
        FollowersListActivity screen = open(FollowersListActivity.class, "alice");
        ListView list = screen.findViewById(R.id.followed_users_listview);
        List<View> rows = rows(list);
        // The seed gives alice three followers; dave's blocked label is shown and bob's is gone.
        assertEquals(3, rows.size());
        assertEquals(View.VISIBLE, rowWith(rows, R.id.followerUsername, "dave").findViewById(R.id.followerBlockedlabel).getVisibility());
        assertEquals(View.GONE, rowWith(rows, R.id.followerUsername, "bob").findViewById(R.id.followerBlockedlabel).getVisibility());

        rowWith(rows, R.id.followerUsername, "bob").findViewById(R.id.followerUserAvatar).performClick();
        assertEquals("bob", shadowOf(screen).getNextStartedActivity().getStringExtra("EXTRA_MESSAGE"));

        // Position 2 is dave's row, as the unblock label and the unblocking toast with dave's name
        // confirm.
        list.performItemClick(rows.get(2), 2, 2);
        Button unblock = ShadowDialog.getLatestDialog().findViewById(R.id.blockUserButton);
        assertEquals(screen.getString(R.string.follower_activity_unblock_button_label), unblock.getText().toString());
        unblock.performClick();
        // Unblocking runs in the background, so the test waits for its toast instead of reading it
        // at once.
        TestSupport.waitUntil(() -> screen.getString(R.string.follow_user_unblocking_toast_message, "dave").equals(ShadowToast.getTextOfLatestToast()));

        rowWith(rows, R.id.followerUsername, "bob").findViewById(R.id.followerEntryLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.blockUserButton).performClick();
        // Blocking bob finishes the screen, then shows the blocking toast.
        TestSupport.waitUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.follow_user_blocking_toast_message, "bob"), ShadowToast.getTextOfLatestToast());
        // A fresh sign-in gives a Cookie header for get_blocked_user_list, the only call here sent
        // with one.
        String cookie = TestSupport.signIn("alice", "alice123");
        assertFalse(TestSupport.http("POST", "get_followed_list_by_username_nounauthorization", "{\"userName\":\"alice\"}", null).contains("bob"));
        String blocked = TestSupport.http("POST", "get_blocked_user_list", "{\"userName\":\"alice\"}", cookie);
        // Bob now appears among the blocked and dave does not, so both the block and the earlier
        // unblock reached the backend.
        assertTrue(blocked.contains("bob") && !blocked.contains("dave"));
    }

    @Test
    public void followersListThatFailsShowsTheError() throws Exception {
        TestSupport.fail("get_followed_list_by_username_nounauthorization", 500);
        FollowersListActivity screen = open(FollowersListActivity.class, "alice");
        TestSupport.errorDialog(screen, null);
        assertNull(((ListView) screen.findViewById(R.id.followed_users_listview)).getAdapter());
    }

    @Test
    public void blockThatTheServerRefusesShowsTheErrorNotTheBlockedToast() throws Exception {
        FollowersListActivity screen = open(FollowersListActivity.class, "alice");
        List<View> rows = rows(screen.findViewById(R.id.followed_users_listview));
        // Set after the rows have loaded, so only the block request fails.
        TestSupport.fail("block_user_from_following", 500);
        rowWith(rows, R.id.followerUsername, "bob").findViewById(R.id.followerEntryLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.blockUserButton).performClick();
        TestSupport.errorDialog(screen, null);
        // No toast at all was shown during this test, and the screen stays open instead of
        // restarting.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void followerScreenTabsOfAUserAndBackOnADialogRestartsIt() throws Exception {
        FollowerActivity screen = open(FollowerActivity.class, "alice");
        ViewPager pager = screen.findViewById(R.id.followerTabViewPager);
        // Page 0 holds one row (bob's), page 1 two rows, and page 2 includes dave.
        List<View> following = rows(page(pager, 0, R.id.followerListView));
        assertEquals(1, following.size());
        assertEquals(2, rows(page(pager, 1, R.id.followerListView)).size());
        rowWith(rows(page(pager, 2, R.id.followerListView)), R.id.followerUsername, "dave");
        rowWith(following, R.id.followerUsername, "bob").findViewById(R.id.followerEntryLayout).performClick();
        // Cancelling the row's dialog, as Back does, must finish the screen and restart
        // FollowerActivity; idling runs the cancel callbacks first.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(FollowerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followerScreenShowsTheErrorWhenARequestDropsOrFails() throws Exception {
        // The first request is dropped (status 0), then after the reset a different request
        // answers 500, so each pager request on its own is enough to show the error.
        TestSupport.fail("get_following_list_by_username_nounauthorization", 0);
        FollowerActivity screen = open(FollowerActivity.class, "alice");
        Dialog dropped = TestSupport.errorDialog(screen, null);
        TestSupport.reset();
        TestSupport.fail("get_followed_list_by_username_nounauthorization", 500);
        dropped.findViewById(android.R.id.button1).performClick(); // Retry
        // A new error dialog must follow Retry, and the pager stays without an adapter.
        TestSupport.errorDialog(screen, dropped);
        assertNull(((ViewPager) screen.findViewById(R.id.followerTabViewPager)).getAdapter());
    }
}
