/*
 * Robolectric tests of the account flows against the backend: registration, password and Facebook
 * login, the forgotten-password request, failed requests reported as error dialogs, a login
 * surviving a restart through saved cookies, and the drawer actions of a logged-in main screen.
 * Each test starts with the support state reset, userInfo emptied, no Facebook token and no topic
 * subscriptions. Each test ends by draining its queued background tasks so that none of them runs
 * into the next test. The helpers logIn, header, prefs, settle and loggedInMain are static and
 * package-visible.
 */
package com.fendavio.funnypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.fendavio.funnypics.apihelper.HttpCookieAuthenticationHelper;
import com.fendavio.funnypics.dialogbox.FavoritesSectionDialog;
import com.fendavio.funnypics.dialogbox.UncutSectionDialog;
import com.fendavio.funnypics.view.FloatLabeledEditText;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // commit writes synchronously, unlike apply, so the screens built next read empty
        // preferences.
        prefs().edit().clear().commit();
        AccessToken.setCurrentAccessToken(null);
        FirebaseMessaging.getInstance().getSubscribedTopics().clear();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this even after a failed test, so leftover tasks are drained whatever the
        // outcome.
        settle();
    }

    /**
     * Lets the AsyncTasks the screens queued (run one after another on real threads, beyond Robolectric's reset),
     * and those their results start, end in this test: otherwise they reach the backend or the looper in the next one.
     */
    static void settle() throws Exception {
        // Each round posts a no-op to the serial executor and waits for it to run. That executor
        // runs tasks one at a time in order, so when the no-op runs, every task queued before it
        // has finished. If the main looper then has nothing pending, the work is done. Otherwise
        // idling the looper delivers the posted results, which may queue further tasks, and the
        // next round checks again. Twenty rounds limit a chain of tasks that keep starting new
        // ones.
        for (int i = 0; i < 20; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // The 100-second limit per round turns a hung task into a failed assertion instead of
            // a hung run.
            assertTrue("tasks still running", done.await(100, TimeUnit.SECONDS));
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("tasks keep starting tasks");
    }

    /**
     * userInfo is the preferences file in which the tests check the stored login values, such as
     * name, userObjectId and facebookAccessToken.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /**
     * Each field is a FloatLabeledEditText wrapper, so the text is set on the inner EditText.
     */
    private static void type(Activity a, int id, String s) {
        ((FloatLabeledEditText) a.findViewById(id)).getEditText().setText(s);
    }

    /**
     * Returns the inner field's error as a String, or null when none is set, so that assertNull
     * can check a field that was not flagged.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((FloatLabeledEditText) a.findViewById(id)).getEditText().getError();
        return e == null ? null : e.toString();
    }

    /**
     * The message of the most recently shown AlertDialog is how these tests read what a screen
     * reported.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Logs in on LoginActivity (started with intent) and returns its result. */
    static Intent logIn(Intent intent, String name, String password) throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist before any text is typed.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(l, R.id.loginEditText, name);
        type(l, R.id.passwordEditText, password);
        l.findViewById(R.id.userLoginButton).performClick();
        // The login ends on a background reply, so the test waits for finish() before it reads the
        // result code and the result intent.
        TestSupport.waitUntil(l::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        return shadowOf(l).getResultIntent();
    }

    /**
     * Builds row 0 of the drawer adapter without a recycled view and reads the caption that holds
     * the logged-on name. Because each call builds a new row, the text reflects the adapter's
     * current data, which makes this usable inside a wait.
     */
    static String header(MainActivity a) {
        ListView drawer = a.findViewById(R.id.list_view);
        return ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.headerLoggedOnUsernameCaption)).getText().toString();
    }

    @Test
    public void registerCreatesTheAccountToLogInWith() throws Exception {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(r, R.id.registerEmailEditText, "erin@example.com");
        type(r, R.id.registerUsernameEditText, "erin");
        type(r, R.id.registerPasswordEditText, "erin1234");
        type(r, R.id.confirmPasswordEditText, "erin1234");
        // With register_user_api_webcall set to fail with status 500, the first click must end in
        // the error dialog. reset then lifts that setting, so the same filled-in form can succeed
        // on the second click.
        TestSupport.fail("register_user_api_webcall", 500);
        r.findViewById(R.id.registerUserClickButton).performClick();
        TestSupport.errorDialog(r, null);
        TestSupport.reset();
        r.findViewById(R.id.registerUserClickButton).performClick();
        TestSupport.waitUntil(() -> dialogMessage().equals(r.getString(R.string.register_activity_form_registration_success)));
        // Confirming the success dialog finishes the screen. Idling the looper runs that click
        // before isFinishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(r.isFinishing());
        // Logging in with the new credentials proves the account exists. The result carries the
        // name under loginName.
        assertEquals("erin", logIn(new Intent(), "erin", "erin1234").getStringExtra("loginName"));
    }

    @Test
    public void registerRefusesInvalidFieldsWithTheirMessages() throws Exception {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(r, R.id.registerEmailEditText, "not-an-address");
        type(r, R.id.registerUsernameEditText, "");
        type(r, R.id.registerPasswordEditText, "secret1");
        type(r, R.id.confirmPasswordEditText, "secret2");
        r.findViewById(R.id.registerUserClickButton).performClick();
        // Validation needs only the main looper. The null latest AlertDialog at the end shows that
        // neither a success dialog nor an error dialog appeared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid email", error(r, R.id.registerEmailEditText));
        // An empty username breaks two rules at once, and both messages are joined with a newline
        // in this order.
        assertEquals("This field is required\nInvalid length", error(r, R.id.registerUsernameEditText));
        assertEquals("Passwords don't match", error(r, R.id.confirmPasswordEditText));
        // The mismatch is flagged on the confirmation field only, and the password field itself
        // stays clear.
        assertNull(error(r, R.id.registerPasswordEditText));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void passwordLoginRefusesEmptyAndWrongThenShowsTheUserOnTheMainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.list_view);
        // Tapping the header caption while logged out starts LoginActivity for a result. The test
        // keeps that intent so the same request can be answered later.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.headerLoggedOnUsernameCaption).performClick();
        Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // An empty username is refused before any request is made, so its message can be read
        // right after the click without waiting.
        l.findViewById(R.id.userLoginButton).performClick();
        assertEquals(l.getString(R.string.dialogLoginEmptyUsernameDialogMessage), dialogMessage());
        type(l, R.id.loginEditText, "alice");
        type(l, R.id.passwordEditText, "wrong-password");
        l.findViewById(R.id.userLoginButton).performClick();
        // A wrong password is judged by the backend, so its message only arrives after the reply,
        // hence the wait.
        TestSupport.waitUntil(() -> dialogMessage().equals("Invalid username or password"));

        Intent result = logIn(toLogin, "alice", "alice123");
        // Passing LoginActivity's result back to the main screen triggers the update. The header
        // then reads alice, her id is stored as userObjectId, and she is subscribed to the topic
        // formed from user_ plus that id.
        shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, result);
        TestSupport.waitUntil(() -> header(main).equals("alice"));
        assertEquals("5f1a00000000000000000001", prefs().getString("userObjectId", ""));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("user_5f1a00000000000000000001"));
    }

    @Test
    public void forgotPasswordSendsTheRequestAndShowsTheAnswer() throws Exception {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With an address in the login field, tapping the forgot-password link sends the request.
        // The test waits for the reply dialog and checks both its title and its message.
        type(l, R.id.loginEditText, "bob@example.com");
        l.findViewById(R.id.forgotPasswordTextView).performClick();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(l.getString(R.string.dialogForgotPasswordSuccessMessage), dialogMessage());
        assertEquals(l.getString(R.string.dialogForgotPasswordDialogTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void facebookLoginCreatesTheAccountThenLogsStraightIn() throws Exception {
        // setAccountToken presets the token the Facebook button logs in with, here fb-token-frank.
        LoginManager.getInstance().setAccountToken("fb-token-frank");
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.customFacebookLoginButton).performClick();
        // the spinner (a ProgressDialog, an AlertDialog too) shows first
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && l.getString(R.string.facebook_user_create_username)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // On the first login the app asks for a username in a dialog whose view is a bare
        // EditText. Confirming with frank creates the account, finishes with frank as loginName
        // and stores the token as facebookAccessToken.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("frank");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(l::isFinishing);
        assertEquals("frank", shadowOf(l).getResultIntent().getStringExtra("loginName"));
        assertEquals("fb-token-frank", prefs().getString("facebookAccessToken", ""));

        // Emptying the cookie store makes the second attempt log in afresh. Because the account
        // now exists, that attempt finishes without the username dialog and leaves exactly one
        // cookie.
        HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().removeAll();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.customFacebookLoginButton).performClick();
        TestSupport.waitUntil(again::isFinishing);
        assertEquals("frank", shadowOf(again).getResultIntent().getStringExtra("loginName"));
        assertEquals(1, HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().getCookies().size());
    }

    @Test
    public void logOnRequestsThatFailShowTheErrorDialog() throws Exception {
        // Even with a correct password, a 500 from user_get_voted_contentids must end the login in
        // an error dialog.
        TestSupport.fail("user_get_voted_contentids", 500);
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(l, R.id.loginEditText, "alice");
        type(l, R.id.passwordEditText, "alice123");
        l.findViewById(R.id.userLoginButton).performClick();
        Dialog shown = TestSupport.errorDialog(l, null);

        // The Facebook path must end in an error dialog in the same way when its login call
        // returns 500.
        TestSupport.fail("login_webcall_facebook", 500);
        LoginManager.getInstance().setAccountToken("fb-token-frank");
        l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        l.findViewById(R.id.customFacebookLoginButton).performClick();
        TestSupport.errorDialog(l, shown);

        // After reset the Facebook login call goes through, so the flow reaches the username
        // dialog. Confirming it then meets the failing login_webcall_facebook_create call.
        TestSupport.reset();
        TestSupport.fail("login_webcall_facebook_create", 500);
        LoginActivity f = Robolectric.buildActivity(LoginActivity.class).setup().get();
        f.findViewById(R.id.customFacebookLoginButton).performClick();
        TestSupport.waitUntil(() -> f.getString(R.string.facebook_user_create_username)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("frank");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.errorDialog(f, ask);
    }

    @Test
    public void loginOutlivesAnAppRestartThroughTheSavedCookies() throws Exception {
        logIn(new Intent(), "alice", "alice123");
        // Emptying the in-memory cookie store after login leaves only what the app saved, as after
        // a restart, and the new main screen must still show alice.
        HttpCookieAuthenticationHelper.msCookieManager.getCookieStore().removeAll();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the session check at start ends either way: favorites stored (kept) or the name cleared (401)
        TestSupport.waitUntil(() -> prefs().contains("favoriteContentIds") || prefs().getString("name", "").isEmpty());
        assertEquals("alice", header(main));
    }

    /** MainActivity with alice's session, once its session check has answered. */
    static MainActivity loggedInMain() throws Exception {
        // Signs alice in and writes her name and avatar into userInfo so the main screen starts as
        // her. Waiting for favoriteContentIds makes sure the start-up session check has answered
        // before the test acts.
        TestSupport.signIn("alice", "alice123");
        prefs().edit().putString("name", "alice").putString("userAvatarUrl", "http://localhost:18080/media/avatar_alice.png").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> prefs().contains("favoriteContentIds"));
        return main;
    }

    /**
     * Reads the file named by contentDetailsCacheFilename, which holds the list the main screen
     * loaded. A missing file reads as empty, so the helper can be polled before the first load.
     */
    private static String feedCache() {
        Context c = RuntimeEnvironment.getApplication();
        try {
            return new String(java.nio.file.Files.readAllBytes(new java.io.File(c.getFilesDir(), c.getString(R.string.contentDetailsCacheFilename)).toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static boolean shown(Class<?> dialog) {
        // Searches every dialog shown during the test, by class, so a dialog that has already been
        // dismissed still counts.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog::isInstance);
    }

    @Test
    public void followersFavoritesAndUncutSortsLoadWithTheSession() throws Exception {
        MainActivity main = loggedInMain();
        android.widget.Spinner sort = main.findViewById(R.id.thumbnailPicturesSortSpinner);
        // Sort position 2 must give a list with Skate fail but without Cat nap. Position 3 must
        // give Monday meme without Skate fail and show the favorites section dialog. Position 4
        // must show the uncut section dialog and a list that holds Cat nap. Each wait checks one
        // title that must appear and one that must be gone, so the list left from the previous
        // sort cannot pass.
        sort.setSelection(2);
        TestSupport.waitUntil(() -> feedCache().contains("Skate fail") && !feedCache().contains("Cat nap"));
        sort.setSelection(3);
        TestSupport.waitUntil(() -> feedCache().contains("Monday meme") && !feedCache().contains("Skate fail"));
        assertTrue(shown(FavoritesSectionDialog.class));
        sort.setSelection(4);
        TestSupport.waitUntil(() -> shown(UncutSectionDialog.class));
        assertTrue(feedCache().contains("Cat nap"));
    }

    @Test
    public void referFriendsSharesTheLinkFromTheBackend() throws Exception {
        MainActivity main = loggedInMain();
        ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 5, 5);
        // Drawer position 5 starts a chooser once the backend answers. The text of the intent
        // wrapped in its EXTRA_INTENT must contain the referral link, with alice's id as the code.
        TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:18080/referral?code=5f1a00000000000000000001"));
    }

    @Test
    public void sendFeedbackOpensTheMailIntent() throws Exception {
        MainActivity main = loggedInMain();
        ((ListView) main.findViewById(R.id.list_view)).performItemClick(null, 8, 8);
        // Position 8 starts the mail intent without any wait. It is addressed to
        // supportEmailAddress, and its body names the stored user.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(main.getString(R.string.supportEmailAddress), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Submitted by alice", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
