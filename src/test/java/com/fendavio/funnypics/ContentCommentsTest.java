/*
 * Robolectric tests of the comment screen for one seeded item: loading and sorting the thread, a
 * failed load, posting comments and replies, the login prompt for a guest, voting, editing one's
 * own comment, and scrolling to the comment a push names. Most tests open the screen and wait for
 * the rows; the signed-in cases first store alice in userInfo and sign her in. Rows are found by
 * their body text, so the bodies within a test must be distinct.
 */
package com.fendavio.funnypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentCommentsTest {
    /**
     * Id of the seeded Cat nap item, the item whose comments every screen here opens.
     */
    private static final String CAT_NAP = "5f1b00000000000000000001";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Sets both alice's stored name and id and her signed-in session, so that the screen and the
     * backend see the same user.
     */
    private static String signInAlice() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
                .putString("name", "alice").putString("userObjectId", "5f1a00000000000000000001").commit();
        return TestSupport.signIn("alice", "alice123");
    }

    /**
     * parentCommentID names the comment the screen scrolls to; the other tests pass an empty
     * string.
     */
    private static CommentsActivity start(String parentCommentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("imageID", CAT_NAP).putExtra("parentCommentID", parentCommentId);
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
    }

    private static CommentsActivity open(String parentCommentId) throws Exception {
        CommentsActivity a = start(parentCommentId);
        LinearLayout rows = a.findViewById(R.id.contentComments);
        // Waiting for at least one row means callers get the loaded thread rather than the empty
        // layout.
        TestSupport.waitUntil(() -> rows.getChildCount() > 0);
        return a;
    }

    private static List<String> bodies(CommentsActivity a) {
        LinearLayout rows = a.findViewById(R.id.contentComments);
        List<String> bodies = new ArrayList<>();
        // The bodies are collected in display order, which is the order the sorting assertions
        // compare.
        for (int i = 0; i < rows.getChildCount(); i++) {
            bodies.add(((TextView) rows.getChildAt(i).findViewById(R.id.commentTextBody)).getText().toString());
        }
        return bodies;
    }

    private static View row(CommentsActivity a, String body) {
        LinearLayout rows = a.findViewById(R.id.contentComments);
        // For a body that is not shown, indexOf gives -1 and getChildAt returns null, so the
        // caller's findViewById then throws.
        return rows.getChildAt(bodies(a).indexOf(body));
    }

    @Test
    public void listsCommentsWithOneLevelOfRepliesInTheChosenOrder() throws Exception {
        CommentsActivity a = open("");
        assertEquals(List.of("So cute!", "Thanks, she does it every day", "Mine does that too"), bodies(a));
        // The reply sits right after its parent and has a larger left padding than the parent.
        assertTrue(row(a, "Thanks, she does it every day").findViewById(R.id.commentLinearLayout).getPaddingLeft()
                > row(a, "So cute!").findViewById(R.id.commentLinearLayout).getPaddingLeft());

        Spinner sort = (Spinner) ((Toolbar) a.findViewById(R.id.toolbar_comments)).getMenu().findItem(R.id.comment_sort_spinner).getActionView();
        sort.setSelection(1, false); // the one-argument form also calls the listener itself under Robolectric
        // Position 1 puts Mine does that too first, and position 2 puts So cute! first. Each wait
        // also requires all three rows, so a list that is only partly rebuilt does not pass.
        TestSupport.waitUntil(() -> bodies(a).size() == 3 && bodies(a).get(0).equals("Mine does that too"));
        sort.setSelection(2, false);
        TestSupport.waitUntil(() -> bodies(a).size() == 3 && bodies(a).get(0).equals("So cute!"));
    }

    @Test
    public void aFailedLoadShowsTheErrorInsteadOfTheSpinner() throws Exception {
        // A failed load must show the error dialog and leave no ProgressDialog showing, so the
        // loading spinner has to be closed on the error path as well.
        TestSupport.fail("get_content_comments", 500);
        CommentsActivity a = start("");
        TestSupport.errorDialog(a, null);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void postsACommentAndAReplyOnlyWithText() throws Exception {
        signInAlice();
        CommentsActivity a = open("");
        EditText field = a.findViewById(R.id.addCommentToContent);
        View send = a.findViewById(R.id.submitCommentButton);
        // The send button follows the field's text: one character enables it and an empty field
        // disables it again.
        field.setText("x");
        assertTrue(send.isEnabled());
        field.setText("");
        assertFalse(send.isEnabled());

        field.setText("Nice one");
        send.performClick();
        TestSupport.waitUntil(() -> bodies(a).contains("Nice one"));
        // A sent comment clears the field.
        assertEquals("", field.getText().toString());

        // Reply fills the field with @carol, for that row. The reply then appears directly below
        // its parent, with a deeper indent.
        row(a, "Mine does that too").findViewById(R.id.replyCommentButton).performClick();
        assertEquals("@carol, ", field.getText().toString());
        field.append("same here");
        send.performClick();
        TestSupport.waitUntil(() -> bodies(a).contains("@carol, same here"));
        assertEquals(bodies(a).indexOf("Mine does that too") + 1, bodies(a).indexOf("@carol, same here"));
        assertTrue(row(a, "@carol, same here").findViewById(R.id.commentLinearLayout).getPaddingLeft()
                > row(a, "Mine does that too").findViewById(R.id.commentLinearLayout).getPaddingLeft());
    }

    @Test
    public void aGuestsPostGetsTheLoginPrompt() throws Exception {
        CommentsActivity a = open("");
        ((EditText) a.findViewById(R.id.addCommentToContent)).setText("Hello");
        // A guest's post brings up the must-login alert, and the text is not added to the list.
        a.findViewById(R.id.submitCommentButton).performClick();
        TestSupport.waitUntil(() -> a.getString(R.string.dialog_message_must_login).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(bodies(a).contains("Hello"));
    }

    @Test
    public void votesUpdateTheRowInPlaceAndCanBeTakenBack() throws Exception {
        signInAlice();
        CommentsActivity a = open("");
        View mine = row(a, "Mine does that too");
        TextView ups = mine.findViewById(R.id.upVoteScore), downs = mine.findViewById(R.id.downVoteScore);
        ImageView thumbUp = mine.findViewById(R.id.upVoteImageView);

        // An upvote sets the count to 1 and the icon to the solid one, and the thread read from
        // the backend lists alice in the up array.
        mine.findViewById(R.id.upvote).performClick();
        TestSupport.waitUntil(() -> ups.getText().toString().equals("1"));
        assertEquals(R.drawable.thumbsup_solid, shadowOf(thumbUp.getDrawable()).getCreatedFromResId());
        assertTrue(comments().contains("\"up\":[\"5f1a00000000000000000001\"]"));

        mine.findViewById(R.id.downvote).performClick();
        // This down count is read right after idling the looper, without a wait.
        ShadowLooper.idleMainLooper();
        assertEquals("1", downs.getText().toString());

        // Clicking up again takes the upvote back, giving a count of 0 and the plain icon. A
        // downvote then brings the down count to 2, with alice listed after the earlier down
        // voter.
        mine.findViewById(R.id.upvote).performClick();
        TestSupport.waitUntil(() -> ups.getText().toString().equals("0"));
        assertEquals(R.drawable.thumbsup, shadowOf(thumbUp.getDrawable()).getCreatedFromResId());
        mine.findViewById(R.id.downvote).performClick();
        TestSupport.waitUntil(() -> downs.getText().toString().equals("2"));
        assertTrue(comments().contains("\"down\":[\"5f1a00000000000000000004\",\"5f1a00000000000000000001\"]"));
    }

    private static String comments() throws Exception {
        // Reads the thread straight from the backend, sorted by confidence, so the votes checked
        // are the stored ones and not the screen's copy.
        return TestSupport.http("GET", "get_content_comments?appId=funnypics&contentId=" + CAT_NAP + "&sort=confidence", null, null);
    }

    @Test
    public void editsOnlyOnesOwnComment() throws Exception {
        signInAlice();
        CommentsActivity a = open("");
        // Only alice's own comment shows the edit button.
        assertEquals(View.GONE, row(a, "So cute!").findViewById(R.id.editCommentButton).getVisibility());
        View edit = row(a, "Thanks, she does it every day").findViewById(R.id.editCommentButton);
        assertEquals(View.VISIBLE, edit.getVisibility());

        edit.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText body = dialog.findViewById(R.id.updateCommentBodyEditText);
        assertEquals("Thanks, she does it every day", body.getText().toString());
        // The count of shown dialogs before Cancel is compared with the count after, so cancelling
        // must close the dialog without opening another one.
        int shown = ShadowDialog.getShownDialogs().size();
        dialog.findViewById(R.id.updateCommentCancelButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // A second edit dialog is opened from the same row, this time for the save path, and the
        // new body then replaces the row's text.
        row(a, "Thanks, she does it every day").findViewById(R.id.editCommentButton).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.updateCommentBodyEditText)).setText("Thanks, every single day");
        dialog.findViewById(R.id.updateCommentSaveButton).performClick();
        TestSupport.waitUntil(() -> bodies(a).contains("Thanks, every single day"));
    }

    @Test
    public void aReplyPushScrollsToItsComment() throws Exception {
        // Bob adds 25 top-level comments. The id of the first one is cut from the commentid field
        // of the create reply and becomes the comment the screen must scroll to.
        String bob = TestSupport.signIn("bob", "bobpass1");
        String target = null;
        for (int i = 0; i < 25; i++) {
            String made = TestSupport.http("POST", "comment_webcall_create", "{\"body\":\"Comment " + i + "\",\"picture_id\":\"" + CAT_NAP + "\",\"parent_id\":\"\"}", bob);
            if (i == 0) target = made.replaceAll(".*\"commentid\":\"(\\w+)\".*", "$1").trim();
        }
        // Smooth scrolls land at once, as they would after their animation.
        System.setProperty("robolectric.useRealScrolling", "false");
        CommentsActivity a = open(target);
        ScrollView scroll = a.findViewById(R.id.commentsScrollView);
        // Two seconds of looper time let the delayed scroll run. The check passes when scrollY
        // lies in the range from (row top minus scroll height), excluded, to row top, included,
        // meaning the row's top edge is inside the visible window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View row = row(a, "Comment 0");
        assertTrue(scroll.getScrollY() > row.getTop() - scroll.getHeight() && scroll.getScrollY() <= row.getTop());
        // Clearing the property returns the following tests to Robolectric's default scrolling.
        System.clearProperty("robolectric.useRealScrolling");
    }
}
