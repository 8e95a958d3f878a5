/*
 * Robolectric tests drive the profile, profile-settings and avatar screens against the backend
 * that TestSupport calls over HTTP. Each test starts from a reset backend and cleared preferences,
 * and ends with AccountTest.settle. Helpers start activities, poll for asynchronous loads with
 * TestSupport.waitUntil, fill and submit the latest dialog, and tap list rows by their text. The
 * tests then check labels, thumbnail-pager page counts, started intents, toasts, preferences and
 * backend answers. Sign-in keeps the session cookie in a field for direct backend calls and stores
 * the user name in preferences.
 */
package com.fendavio.funnypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.dialogbox.UpvoteByTimeDialog;
import com.fendavio.funnypics.dialogbox.UserProfileActionReportUserDialog;
import com.fendavio.funnypics.dialogbox.UserProfileChangeEmailDialog;
import com.fendavio.funnypics.models.UserAvatar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Session cookie from the last signIn, passed to direct backend calls such as the follow-state
     * check; it stays null in tests that never call signIn.
     */
    private String cookie;

    @Before
    public void setUp() throws Exception {
        // Resetting the backend and clearing preferences before every test stops data from an
        // earlier test leaking in; commit makes the clear take effect before the test body runs.
        TestSupport.reset();
        AccountTest.prefs().edit().clear().commit();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether it passed or failed.
        AccountTest.settle();
    }

    /**
     * Signs in on the backend, keeping the returned cookie for direct calls, and stores the name
     * under the "name" preference key.
     */
    private void signIn(String name, String password) throws Exception {
        cookie = TestSupport.signIn(name, password);
        AccountTest.prefs().edit().putString("name", name).commit();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
     * has that id.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The user name goes in as EXTRA_MESSAGE. The call returns only once the name label shows that
     * name and the thumbnail pager has an adapter, so callers can read stats and page counts at
     * once.
     */
    private static UserProfileActivity profile(String name) throws Exception {
        UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("EXTRA_MESSAGE", name)).setup().get();
        ViewPager pager = p.findViewById(R.id.userimagesviewpager);
        TestSupport.waitUntil(() -> name.equals(text(p, R.id.userNameLabel)) && pager.getAdapter() != null);
        return p;
    }

    /**
     * Throws NullPointerException until the pager has an adapter, so call it only after profile()
     * or after a wait that checks the adapter first.
     */
    private static int pages(Activity p) {
        return ((ViewPager) p.findViewById(R.id.userimagesviewpager)).getAdapter().getCount();
    }

    /** Taps a settings row by its text. */
    private static void tapRow(Activity a, int listId, int textId) {
        // Each adapter item is compared with the string resource by equals, so the items must be
        // the row strings themselves. Every matching row is clicked, and if no row matches nothing
        // happens and nothing fails.
        ListView list = a.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(a.getString(textId)))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /**
     * Built with no intent extras and taken through the full lifecycle up to resume.
     */
    private static UserProfileSettingsActivity settings() {
        return Robolectric.buildActivity(UserProfileSettingsActivity.class).setup().get();
    }

    /** Fills the latest dialog's fields (by id, in pairs) and taps its button. */
    private static Dialog submit(int button, Object... fields) {
        // fields alternates a view id (Integer) and its text (String). For example (idA, "x", idB,
        // "y") sets two fields, and an odd length throws ArrayIndexOutOfBoundsException. The
        // dialog is returned so the caller can check whether the click closed it.
        Dialog d = ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i += 2) ((TextView) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        d.findViewById(button).performClick();
        return d;
    }

    private static String login(String name, String password) throws Exception {
        // Posts the name and the hashed password straight to the backend with no cookie and
        // returns the raw body, which shows which credentials the backend now accepts.
        return TestSupport.http("POST", "login_webcall", "{\"username\":\"" + name + "\",\"password\":\"" + TestSupport.hash(password) + "\"}", null);
    }

    @Test
    public void anotherUsersProfileShowsStatsPagesFollowStateAndOpensAThumbnail() throws Exception {
        signIn("alice", "alice123");
        // Alice views bob; the counts and the single page asserted below are what the reset
        // backend holds for bob.
        UserProfileActivity p = profile("bob");
        assertEquals("2", text(p, R.id.userUploadsCount));
        assertEquals("1", text(p, R.id.userFollowersCount));
        assertEquals("2", text(p, R.id.userFollowedByCount));
        assertTrue(((ViewGroup) p.findViewById(R.id.userBadges)).getChildCount() > 0);
        assertEquals(1, pages(p));

        // Walks from the pager's first page to its first row, then to that row's first cell, then
        // to the cell's ImageView. This is the same row-then-cell nesting that the thumbnail-page
        // test checks.
        ViewGroup page = (ViewGroup) ((ViewPager) p.findViewById(R.id.userimagesviewpager)).getChildAt(0);
        ImageView first = (ImageView) ((ViewGroup) ((ViewGroup) page.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // Picasso delivers its batch 200 ms later on its own looper: let the clock run
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return first.getDrawable() != null;
        });
        // Clicking the thumbnail starts ContentDetailsActivity with the image URL, the owner name
        // and the feed type as extras.
        first.performClick();
        Intent details = shadowOf(p).getNextStartedActivity();
        assertEquals(ContentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("http://localhost:18080/media/party.png", details.getStringExtra("EXTRA_MESSAGE"));
        assertEquals("bob", details.getStringExtra("EXTRA_MESSAGE2"));
        assertEquals("upvotes_follower", details.getStringExtra("EXTRA_MESSAGE5"));

        Button follow = p.findViewById(R.id.followActionButton);
        // Unfollow shows first because alice already follows bob. One click must flip both the
        // label and the backend's is_following_user answer, and a second click restores the
        // follow.
        assertEquals("Unfollow", follow.getText().toString());
        follow.performClick();
        TestSupport.waitUntil(() -> "Follow".equals(follow.getText().toString()));
        assertEquals("{\"following\":{\"result\":false}}", TestSupport.http("POST", "is_following_user", "{\"userName\":\"bob\"}", cookie));
        follow.performClick();
        TestSupport.waitUntil(() -> "Unfollow".equals(follow.getText().toString()));
    }

    @Test
    public void swipingToTheLastPageLoadsMoreAndAGuestLogsInToFollow() throws Exception {
        String dave = TestSupport.signIn("dave", "dave1234");
        // Forty more uploads spread dave's uploads over more than one page. The first wait expects
        // two pages, and moving to index 1, the last page, makes the activity fetch the next
        // batch, which gives three.
        for (int i = 0; i < 40; i++)
            TestSupport.http("POST", "upload_webcall_via_url", "{\"ContentLink\":\"http://localhost:18080/media/cat.png\",\"Title\":\"t" + i + "\"}", dave);
        // Clears the app's cookies so dave's profile is viewed as a guest, which later makes the
        // follow button ask for a login.
        com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().removeAll();
        UserProfileActivity p = profile("dave");
        // Tapping the uploads stat switches the pager from its first feed to dave's uploads.
        p.findViewById(R.id.userUploadsLinearLayout).performClick();
        TestSupport.waitUntil(() -> pages(p) == 2);
        ((ViewPager) p.findViewById(R.id.userimagesviewpager)).setCurrentItem(1);
        TestSupport.waitUntil(() -> pages(p) == 3);
        // back from the followers list with a change: dave's upvotes, paged as upvotes
        p.findViewById(R.id.userFollowingLinearLayout).performClick();
        // receiveResult delivers RESULT_OK for the intent that the tap started; the reload checked
        // next depends on this result.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        TestSupport.waitUntil(() -> pages(p) == 1);
        assertEquals("upvotes", ((FragmentStatePagerAdapter) ((ViewPager) p.findViewById(R.id.userimagesviewpager)).getAdapter())
                .getItem(0).getArguments().getString("EXTRA_MESSAGE5"));

        // The badge count is taken while still a guest, so the final check can show that logging
        // in and reloading leave the badges as they were.
        int badges = ((ViewGroup) p.findViewById(R.id.userBadges)).getChildCount();
        Button follow = p.findViewById(R.id.followActionButton);
        follow.performClick();
        // As a guest the follow tap shows the must-login alert. Its positive button starts a login
        // screen for result, and idling the main looper lets that start happen before it is read.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.dialog_message_must_login), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toLogin = shadowOf(p).getNextStartedActivityForResult().intent;
        // AccountTest.logIn supplies the result intent for alice's login.
        shadowOf(p).receiveResult(toLogin, Activity.RESULT_OK, AccountTest.logIn(toLogin, "alice", "alice123"));
        // Once alice is logged in the button reads Follow, since she does not follow dave, and the
        // feed is back to one page.
        TestSupport.waitUntil(() -> follow.getText().toString().equals("Follow") && pages(p) == 1);
        assertEquals(badges, ((ViewGroup) p.findViewById(R.id.userBadges)).getChildCount());
    }

    @Test
    public void aFailedThumbnailRequestOffersARetryNotAnEmptyGridOrAStuckSpinner() throws Exception {
        // the first load fails, then the retry gets dave's upvotes
        TestSupport.fail("getthumbs_by_user_upvotes_webcall", 500);
        // Built directly instead of through profile(), whose wait needs an adapter that the failed
        // load never sets.
        UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class, new Intent().putExtra("EXTRA_MESSAGE", "dave")).setup().get();
        ViewPager pager = p.findViewById(R.id.userimagesviewpager);
        // The second argument is the previously shown error dialog, or null when there is none
        // yet. The returned dialog is passed back later to compare against.
        Dialog failed = TestSupport.errorDialog(p, null);
        assertNull(pager.getAdapter());
        // The failure is cleared before the alert's positive button is pressed, so the retry
        // reaches the backend and must deliver one page of dave's upvotes.
        TestSupport.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> pager.getAdapter() != null && pages(p) == 1);

        // the next batch fails on reaching the last page
        String dave = TestSupport.signIn("dave", "dave1234");
        for (int i = 0; i < 20; i++)
            TestSupport.http("POST", "upload_webcall_via_url", "{\"ContentLink\":\"http://localhost:18080/media/cat.png\",\"Title\":\"t" + i + "\"}", dave);
        // Clearing the cookies makes the viewer a guest again, as in the paging test.
        HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().removeAll();
        p.findViewById(R.id.userUploadsLinearLayout).performClick();
        TestSupport.waitUntil(() -> pages(p) == 2);
        // The failure is set only after the uploads feed has its two pages, so only the next-batch
        // request made at the last page fails.
        TestSupport.fail("getthumbs_by_user_uploads_webcall", 0);
        pager.setCurrentItem(1);
        TestSupport.errorDialog(p, failed);
        // After the failure no progress dialog may still be showing, and the pager keeps its two
        // pages rather than being emptied.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertEquals(2, pages(p));
    }

    /** Shows a page of rows x cells thumbnails over the given cache file on p; returns the page's rows. */
    private static ViewGroup thumbnailPage(UserProfileActivity p, String cache, String rows, String cells) throws Exception {
        try (OutputStream out = p.openFileOutput(p.getString(R.string.userContentCacheFilename), Context.MODE_PRIVATE)) {
            out.write(cache.getBytes(StandardCharsets.UTF_8));
        }
        UserProfileImageThumbnailsFragment f = UserProfileImageThumbnailsFragment.newInstance("bob", rows, cells, "0", "uploads");
        p.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return (ViewGroup) f.getView();
    }

    @Test
    public void aThumbnailPageShowsTheCachedItemsRowByRowAndAnEmptyCacheAsNone() throws Exception {
        UserProfileActivity p = profile("bob");
        // five items, the third without a thumbnail (its cell gets no click): three rows of two cells
        String item = "{\"ThumbnailURL\":\"http://localhost:18080/media/cat.png\"}";
        // Three rows of two cells give 6 cells for 5 items. Cell i sits in row i/2 at column i%2,
        // so i=3 lands in row 1, column 1. Cells 0 to 4 get one child each and cell 5 gets none.
        ViewGroup rows = thumbnailPage(p, "[" + item + "," + item + ",{\"ThumbnailURL\":\"\"}," + item + "," + item + "]", "3", "2");
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < 6; i++) {
            ViewGroup cell = (ViewGroup) ((ViewGroup) rows.getChildAt(i / 2)).getChildAt(i % 2);
            assertEquals(i < 5 ? 1 : 0, cell.getChildCount());
            // Index 2 is the item with an empty ThumbnailURL, so it is the only filled cell whose
            // child has no click listener.
            if (i < 5) assertEquals(i != 2, cell.getChildAt(0).hasOnClickListeners());
        }
        // An empty cache file still gives a 4 by 4 grid, and all sixteen of its cells are empty.
        rows = thumbnailPage(p, "", "4", "4");
        for (int i = 0; i < 16; i++)
            assertEquals(0, ((ViewGroup) ((ViewGroup) rows.getChildAt(i / 4)).getChildAt(i % 4)).getChildCount());
    }

    @Test
    public void ownProfileShowsTheUpvotesByTimeHintUntilTurnedOff() throws Exception {
        signIn("alice", "alice123");
        // The upvote-profile-view preference is stored as the string "true" before the user's own
        // profile opens.
        AccountTest.prefs().edit().putString(RuntimeEnvironment.getApplication().getString(R.string.PREF_KEY_UPVOTE_PROFILE_VIEW), "true").commit();
        UserProfileActivity p = profile("alice");
        // The settings action is visible on the user's own profile.
        assertTrue(((Toolbar) p.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings).isVisible());
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint instanceof UpvoteByTimeDialog);
        ((CheckBox) hint.findViewById(R.id.upvoteByTimeDialogCheckbox)).setChecked(true);
        hint.findViewById(R.id.upvoteByTimeDialogOkButton).performClick();
        assertFalse(AccountTest.prefs().getBoolean("showUpvotesByTimeDialog", true));
        // The shown-dialogs list keeps every dialog shown during the test. A count of one after
        // the second launch therefore means this launch showed no new hint.
        profile("alice");
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpvoteByTimeDialog).count());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> backendReports() throws Exception {
        Field state = ClassLoader.getSystemClassLoader().loadClass("com.fendavio.funnypics.backend.Backend").getDeclaredField("state");
        state.setAccessible(true);
        Object db = state.get(null);
        return (List<Map<String, String>>) db.getClass().getField("reports").get(db);
    }

    @Test
    public void moreOptionsReportsTheUser() throws Exception {
        signIn("alice", "alice123");
        UserProfileActivity p = profile("dave");
        // The more-options item starts UserProfileActionActivity, which is built from that same
        // started intent so it gets the same extras.
        shadowOf(p).clickMenuItem(R.id.action_more_options);
        UserProfileActionActivity a = Robolectric.buildActivity(UserProfileActionActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
        tapRow(a, R.id.userprofileactionlistview, R.string.user_profile_action_report_user);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof UserProfileActionReportUserDialog);
        assertEquals("Report dave", ((TextView) d.findViewById(R.id.reportUserName)).getText().toString());
        ((TextView) d.findViewById(R.id.reportUserReason)).setText(" abc ");
        assertFalse(d.findViewById(R.id.reportUserReportButton).isEnabled());
        // submit replaces the reason with accepted text and clicks Report. The backend's first
        // stored report must then hold this message with dave as its target.
        submit(R.id.reportUserReportButton, R.id.reportUserReason, "posts spam");
        TestSupport.waitUntil(() -> a.getString(R.string.report_sent_toast_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("posts spam", backendReports().get(0).get("message"));
        assertEquals("dave", backendReports().get(0).get("target"));

        // a report whose connection drops is not told as sent: the retry dialog shows
        ShadowToast.reset();
        TestSupport.fail("create_report_user_webcall", 0);
        tapRow(a, R.id.userprofileactionlistview, R.string.user_profile_action_report_user);
        submit(R.id.reportUserReportButton, R.id.reportUserReason, "posts spam again");
        TestSupport.errorDialog(a, null);
        // Toasts were reset first, so a count of zero shows that no report-sent toast appeared for
        // the failed request.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void changeEmailAfterAWrongPassword() throws Exception {
        signIn("alice", "alice123");
        tapRow(settings(), R.id.userprofilesettingslistview, R.string.user_profile_change_email);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserProfileChangeEmailDialog);
        // A wrong password keeps the dialog open and shows the backend's error as a toast, so the
        // user can retry in the same dialog.
        Dialog d = submit(R.id.changeUserEmailSubmitButton, R.id.changeUserEmailEditTextNewEmail, "alice@new.example",
                R.id.changeUserEmailEditTextVerifyPassword, "wrong");
        TestSupport.waitUntil(() -> "Error - The password is not correct".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isShowing());
        // Only the password field is filled again; the new-email field keeps the text from the
        // first attempt.
        submit(R.id.changeUserEmailSubmitButton, R.id.changeUserEmailEditTextVerifyPassword, "alice123");
        TestSupport.waitUntil(() -> !d.isShowing());
        // After the change the backend accepts login by the new email, the email preference is
        // updated, and no password key is left in preferences.
        assertTrue(login("alice@new.example", "alice123").contains("\"username\":\"alice\""));
        assertEquals("alice@new.example", AccountTest.prefs().getString("email", ""));
        assertFalse(AccountTest.prefs().contains("password"));
    }

    @Test
    public void settingsChangesWhoseRequestFailsShowTheErrorDialog() throws Exception {
        signIn("alice", "alice123");
        UserProfileSettingsActivity s = settings();
        // All three update calls are set to fail with 500 before any dialog opens.
        for (String path : new String[]{"update_webcall_email", "update_webcall_password", "update_webcall_username"})
            TestSupport.fail(path, 500);
        tapRow(s, R.id.userprofilesettingslistview, R.string.user_profile_change_email);
        submit(R.id.changeUserEmailSubmitButton, R.id.changeUserEmailEditTextNewEmail, "alice@new.example",
                R.id.changeUserEmailEditTextVerifyPassword, "alice123");
        // Each later errorDialog call is given the dialog from the call before it. This lets each
        // failing change be checked for an error dialog of its own.
        Dialog shown = TestSupport.errorDialog(s, null);
        tapRow(s, R.id.userprofilesettingslistview, R.string.user_profile_change_password);
        submit(R.id.changeUserPasswordSubmitButton, R.id.changeUserPasswordEditTextOldPassword, "alice123",
                R.id.changeUserPasswordEditTextNewPassword, "alice456", R.id.changeUserPasswordEditTextConfirmPassword, "alice456");
        shown = TestSupport.errorDialog(s, shown);
        tapRow(s, R.id.userprofilesettingslistview, R.string.user_profile_change_username);
        submit(R.id.changeUserNameSubmitButton, R.id.changeUserNameEditTextNewName, "alicia", R.id.changeUserNameEditTextVerifyPassword, "alice123");
        TestSupport.errorDialog(s, shown);
    }

    @Test
    public void changePasswordShowsTheBackendsMessageForAWrongCurrentPassword() throws Exception {
        signIn("alice", "alice123");
        UserProfileSettingsActivity s = settings();
        tapRow(s, R.id.userprofilesettingslistview, R.string.user_profile_change_password);
        submit(R.id.changeUserPasswordSubmitButton, R.id.changeUserPasswordEditTextOldPassword, "wrong",
                R.id.changeUserPasswordEditTextNewPassword, "alice456", R.id.changeUserPasswordEditTextConfirmPassword, "alice456");
        TestSupport.waitUntil(() -> "Error - The password is not correct".equals(ShadowToast.getTextOfLatestToast()));
        // The row is tapped again to open a dialog for the correct attempt.
        tapRow(s, R.id.userprofilesettingslistview, R.string.user_profile_change_password);
        submit(R.id.changeUserPasswordSubmitButton, R.id.changeUserPasswordEditTextOldPassword, "alice123",
                R.id.changeUserPasswordEditTextNewPassword, "alice456", R.id.changeUserPasswordEditTextConfirmPassword, "alice456");
        TestSupport.waitUntil(() -> s.getString(R.string.user_profile_setting_change_password_success).equals(ShadowToast.getTextOfLatestToast()));
        // The backend now accepts the new password, and preferences hold the same hash that
        // TestSupport.hash produces for it.
        assertTrue(login("alice", "alice456").contains("\"user\""));
        assertEquals(TestSupport.hash("alice456"), AccountTest.prefs().getString("password", ""));
    }

    @Test
    public void changeUserNameRefusesATakenOne() throws Exception {
        signIn("alice", "alice123");
        UserProfileSettingsActivity s = settings();
        tapRow(s, R.id.userprofilesettingslistview, R.string.user_profile_change_username);
        // Bob differs from the existing user bob only in case, and the backend still refuses it as
        // taken.
        submit(R.id.changeUserNameSubmitButton, R.id.changeUserNameEditTextNewName, "Bob", R.id.changeUserNameEditTextVerifyPassword, "alice123");
        TestSupport.waitUntil(() -> "Error - That user name is taken".equals(ShadowToast.getTextOfLatestToast()));
        tapRow(s, R.id.userprofilesettingslistview, R.string.user_profile_change_username);
        submit(R.id.changeUserNameSubmitButton, R.id.changeUserNameEditTextNewName, "alicia", R.id.changeUserNameEditTextVerifyPassword, "alice123");
        TestSupport.waitUntil(() -> s.getString(R.string.user_profile_setting_change_username_success).equals(ShadowToast.getTextOfLatestToast()));
        // A successful rename updates the name preference, and the backend accepts login under the
        // new name.
        assertEquals("alicia", AccountTest.prefs().getString("name", ""));
        assertTrue(login("alicia", "alice123").contains("\"username\":\"alicia\""));
    }

    /** Opens the avatar screen from the profile settings and waits for the server's presets. */
    private static UserProfileAvatarSettingsActivity avatars(UserProfileSettingsActivity s) throws Exception {
        // The avatar screen is built from the intent that settings started for result, so its
        // result can be handed back to s. The wait ends only when the grid holds exactly five
        // presets.
        tapRow(s, R.id.userprofilesettingslistview, R.string.user_profile_change_avatar);
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        UserProfileAvatarSettingsActivity a = Robolectric.buildActivity(UserProfileAvatarSettingsActivity.class, pick).setup().get();
        GridView grid = a.findViewById(R.id.userprofileavatarsgridview);
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 5);
        return a;
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real bitmaps, which the pixel check below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changeAvatarSendsThePresetThatTheSessionCheckAndOthersThenShow() throws Exception {
        AccountTest.loggedInMain();
        UserProfileSettingsActivity s = settings();
        UserProfileAvatarSettingsActivity a = avatars(s);
        GridView grid = a.findViewById(R.id.userprofileavatarsgridview);
        assertEquals("Teal", ((UserAvatar) grid.getAdapter().getItem(4)).getAvatarName());
        // Picks item 4, the preset named Teal. On success the screen finishes with RESULT_OK.
        grid.performItemClick(null, 4, 4);
        TestSupport.waitUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The avatar screen's result is handed back to settings, after which userAvatarUrl must
        // hold the preset's URL.
        shadowOf(s).receiveResult(a.getIntent(), Activity.RESULT_OK, shadowOf(a).getResultIntent());
        String teal = TestSupport.BASE + "media/avatar_dave.png";
        assertEquals(teal, AccountTest.prefs().getString("userAvatarUrl", ""));

        // Removing favoriteContentIds and waiting for MainActivity's startup to write it again
        // ensures that startup has run; the avatar URL must come through it unchanged.
        AccountTest.prefs().edit().remove("favoriteContentIds").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> AccountTest.prefs().contains("favoriteContentIds"));
        assertEquals(teal, AccountTest.prefs().getString("userAvatarUrl", ""));

        // Bob opens alice's profile and must see the chosen avatar. The centre pixel of the loaded
        // bitmap must equal the expected preset colour.
        signIn("bob", "bobpass1");
        ImageView avatar = profile("alice").findViewById(R.id.userAvatarIcon);
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return avatar.getDrawable() != null;
        });
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(0xff009688, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // With the cookies cleared, choosing a preset must show the backend's must-be-logged-in
        // toast and leave the avatar screen open.
        HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().removeAll();
        UserProfileAvatarSettingsActivity gone = avatars(settings());
        ((GridView) gone.findViewById(R.id.userprofileavatarsgridview)).performItemClick(null, 1, 1);
        TestSupport.waitUntil(() -> "Error - You must be logged in".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(gone.isFinishing());
    }

    @Test
    public void logOutFromTheProfileSettingsEndsInTheMainScreensLogout() throws Exception {
        MainActivity main = AccountTest.loggedInMain();
        ListView drawer = main.findViewById(R.id.list_view);
        // Tapping the username in the drawer header opens the user's own profile for result.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.headerLoggedOnUsernameCaption).performClick();
        Intent toProfile = shadowOf(main).getNextStartedActivityForResult().intent;
        UserProfileActivity p = Robolectric.buildActivity(UserProfileActivity.class, toProfile).setup().get();
        shadowOf(p).clickMenuItem(R.id.action_settings);
        Intent toSettings = shadowOf(p).getNextStartedActivityForResult().intent;
        UserProfileSettingsActivity s = Robolectric.buildActivity(UserProfileSettingsActivity.class, toSettings).setup().get();
        // Logout finishes settings. Each result is then passed up by hand: from settings to the
        // profile, which must finish, and from the profile to main.
        tapRow(s, R.id.userprofilesettingslistview, R.string.user_profile_logout_user);
        TestSupport.waitUntil(s::isFinishing);
        shadowOf(p).receiveResult(toSettings, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertTrue(p.isFinishing());
        shadowOf(main).receiveResult(toProfile, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        // The drawer header shows the log-in prompt. The name preference is an empty string rather
        // than the "x" default, so the key is still present. The cookie store is empty, and the
        // user's push topic is no longer among the subscribed topics.
        assertEquals(main.getString(R.string.drawer_click_to_login), AccountTest.header(main));
        assertEquals("", AccountTest.prefs().getString("name", "x"));
        assertEquals(0, com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size());
        assertFalse(com.google.firebase.messaging.FirebaseMessaging.getInstance().getSubscribedTopics().contains("user_5f1a00000000000000000001"));
    }
}
