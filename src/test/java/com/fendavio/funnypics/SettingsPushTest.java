/*
 * Robolectric tests of the settings screen and of push notifications, each starting from a reset
 * backend. Settings are changed by clicking views on SettingsActivity. A data message is then
 * delivered straight to MyFirebaseMessagingService, and the tests read what the shadow
 * NotificationManager recorded. Helpers build the message map from key and value pairs, and take
 * the last intent behind a notification's content PendingIntent to see which screen it opens.
 * Further tests check the video autoplay, content-filter and more-apps behaviour after their
 * settings change.
 */
package com.fendavio.funnypics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.VideoView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsPushTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * The userInfo preferences file, in which these tests read back what the settings screen
     * stored.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Delivers a data message as the push service would; returns the notifications shown. */
    private List<Notification> push(String... data) {
        // A new service is set up for each push. data alternates key and value, so an odd count
        // throws ArrayIndexOutOfBoundsException. A null second argument to RemoteMessage leaves
        // the message with no notification payload.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Map<String, String> map = new java.util.HashMap<>();
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(map, null));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent opened(Notification n) {
        // A PendingIntent may hold several intents, as a back stack does; the last one is the
        // screen that actually opens.
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void eachPushTypeOpensItsScreenAndEachApprovalItsOwnItem() throws Exception {
        // A reply push opens the comments screen and carries the parent comment id.
        Notification reply = push("title", "Reply", "body", "bob replied", "pushType", app.getString(R.string.pushNotificationType_replyComment),
                "imageID", "5f1b00000000000000000001", "parentCommentID", "c1").get(0);
        assertEquals("Reply", reply.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CommentsActivity.class.getName(), opened(reply).getComponent().getClassName());
        assertEquals("c1", opened(reply).getStringExtra("parentCommentID"));

        // Two approvals for different items must each open their own item. The pause gives them
        // different request codes, so the second PendingIntent cannot replace the first one's
        // extras.
        Notification approved = approval("5f1b00000000000000000005");
        Thread.sleep(5); // the request code is the wall clock's millisecond, which Robolectric leaves running
        Notification second = approval("5f1b00000000000000000001");
        assertEquals(SingleContentDetailsActivity.class.getName(), opened(approved).getComponent().getClassName());
        assertEquals("5f1b00000000000000000005", opened(approved).getStringExtra("EXTRA_MESSAGE"));
        assertEquals("5f1b00000000000000000001", opened(second).getStringExtra("EXTRA_MESSAGE"));

        // A push without a pushType opens MainActivity.
        assertEquals(MainActivity.class.getName(), opened(push("title", "News", "body", "Come back").get(0)).getComponent().getClassName());
        // A data-only push without a title (no notification payload to fall back on) is still shown.
        assertEquals("Come back", push("body", "Come back").get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private Notification approval(String item) {
        return push("title", "Approved", "body", "Your upload is live", "pushType", app.getString(R.string.pushNotificationType_uploadApproved),
                "imageID", item).get(0);
    }

    @Test
    public void lightVibrationAndRingtoneSetOnTheSettingsScreenGoOnTheNotification() {
        SettingsActivity screen = settings();
        // Vibrate-always and a picked ringtone go on the next notification: the picked URI becomes
        // the sound, the vibrate pattern is five steps of 1000 ms, and the light colour comes from
        // resources with FLAG_SHOW_LIGHTS set.
        screen.findViewById(R.id.settingsVibrateAlways).performClick();
        screen.findViewById(R.id.settingsRingtoneButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        Notification on = approval("5f1b00000000000000000005");
        assertEquals(tone, on.sound);
        assertArrayEquals(new long[]{1000, 1000, 1000, 1000, 1000}, on.vibrate);
        assertEquals(app.getResources().getInteger(R.integer.notificationPulseLightColorRGB), on.ledARGB);
        assertEquals(Notification.FLAG_SHOW_LIGHTS, on.flags & Notification.FLAG_SHOW_LIGHTS);

        // Clicking the light box turns lights off and never-vibrate is chosen. This removes the
        // vibrate pattern and the lights flag, while the picked ringtone stays.
        screen.findViewById(R.id.settingsNotifyLightCheckBox).performClick();
        screen.findViewById(R.id.settingsVibrateNever).performClick();
        Notification off = push("title", "News", "body", "Come back").get(0);
        assertNull(off.vibrate);
        assertEquals(0, off.flags & Notification.FLAG_SHOW_LIGHTS);
        assertEquals(tone, off.sound);
    }

    @Test
    public void autoplayTurnedOffShowsThePlayButtonOnAVideoPage() throws Exception {
        // One click on the autoplay box turns autoplay off.
        settings().findViewById(R.id.settingsAutoplayCheckBox).performClick();
        SingleContentDetailsActivity page = Robolectric.buildActivity(SingleContentDetailsActivity.class,
                new Intent(app, SingleContentDetailsActivity.class).putExtra("EXTRA_MESSAGE", "5f1b00000000000000000004")).setup().get();
        // Waits until the backend's title is shown, then idles the main looper so any remaining
        // posted work finishes before the views are read.
        TestSupport.waitUntil(() -> "Skate fail".equals(page.getSupportActionBar().getTitle()));
        ShadowLooper.idleMainLooper();
        ViewGroup content = page.findViewById(R.id.contentLayout);
        // The last child of contentLayout is the play button and the first is the VideoView. The
        // VideoView stays hidden until play is tapped, and the tap sets its video URI.
        View play = content.getChildAt(content.getChildCount() - 1);
        assertEquals(R.drawable.play_72, shadowOf(play.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, content.getChildAt(0).getVisibility());
        play.performClick();
        assertTrue(shadowOf((VideoView) content.getChildAt(0)).getVideoURIString().endsWith("/media/skate.mp4"));
    }

    @Test
    public void pushWithNotificationsTurnedOffShowsNothing() {
        // The notifications setting is stored as the string "false", and a push then posts no
        // notification at all.
        settings().findViewById(R.id.settingsNotificationCheckBox).performClick();
        assertEquals("false", prefs().getString(app.getString(R.string.PREF_KEY_NOTIFICATION), ""));
        assertTrue(push("title", "News", "body", "Come back").isEmpty());
    }

    @Test
    public void uncutFilterSettingAddsNsfwItemsToTheUncutFeed() throws Exception {
        // The content-filter box is clicked before MainActivity starts.
        settings().findViewById(R.id.settingsContentFilterCheckBox).performClick();
        TestSupport.signIn("alice", "alice123");
        prefs().edit().putString("name", "alice").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's startup writes favoriteContentIds, which serves as the signal that its
        // initial loading is done before the sort spinner changes.
        TestSupport.waitUntil(() -> prefs().contains("favoriteContentIds"));
        ((Spinner) main.findViewById(R.id.thumbnailPicturesSortSpinner)).setSelection(4);
        File cache = new File(app.getFilesDir(), app.getString(R.string.contentDetailsCacheFilename));
        TestSupport.waitUntil(() -> {
            try {
                return new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("Wild party");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    public void moreAppsOpensTheDevelopersStorePage() {
        // A signed package, as Android would report it; the signature is not the store's.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("00")};
        MoreAppsActivity screen = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        // The screen starts a VIEW intent whose URL contains showAll=1, and finishes itself
        // straight away.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("showAll=1"));
        assertTrue(screen.isFinishing());
    }
}
