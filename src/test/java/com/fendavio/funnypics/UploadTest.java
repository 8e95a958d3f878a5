/*
 * Robolectric tests of UploadActivity's two upload paths, from a URL dialog and from a gallery
 * pick, run against the test backend. setUp resets the backend, signs alice in and opens the
 * screen for her; each test then fills a dialog, submits it and waits for the completion toast, an
 * error toast or the network error dialog. Where an upload succeeds, the test checks which
 * thumbnail lists of the backend now hold the title. waitFor moves Robolectric's clock on while
 * polling, and pickPicture feeds a generated PNG in as the gallery's result.
 */
package com.fendavio.funnypics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.fendavio.funnypics.dialogbox.ContentUploadDialog;
import com.fendavio.funnypics.dialogbox.ContentUrlUploadDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Rebuilt in setUp for every test.
     */
    private UploadActivity upload;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn("alice", "alice123");
        upload = Robolectric.buildActivity(UploadActivity.class, new Intent().putExtra("EXTRA_MESSAGE", "alice")).setup().get();
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Picasso's dispatcher batches its results on a delay, so the clock moves on while waiting. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        TestSupport.waitUntil(() -> {
            // Advances Robolectric's clock by 100 ms per poll so delayed batches run; the 15-s
            // real-time limit of waitUntil still applies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The button shows the dialog at once; the cast fails if the latest dialog is of another type.
     */
    private ContentUrlUploadDialog openUrlDialog() {
        upload.findViewById(R.id.uploadFromUrlButton).performClick();
        return (ContentUrlUploadDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void uploadFromUrlFilesTheItemWithoutAValidateFirst() throws Exception {
        ContentUrlUploadDialog d = openUrlDialog();
        // The URL points at an image served by the test backend itself.
        type(d, R.id.uploadUrlEditText, "http://127.0.0.1:18080/media/sunset.png");
        type(d, R.id.uploadPictureTitleEditText, "Evening sky");
        d.findViewById(R.id.uploadSubmitButton).performClick();
        // An AlertDialog appears after submitting; the test answers it with its negative button,
        // after which the completion toast must still appear.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast(upload.getString(R.string.upload_activity_upload_complete_message));
        // The titled item is then among the first 20 thumbnails of the general list.
        assertTrue(TestSupport.http("POST", "getthumbs_all_webcall", "{\"count\":20}", null).contains("Evening sky"));
    }

    @Test
    public void aFailedUrlUploadShowsTheErrorNotTheCompletion() throws Exception {
        // Only the final URL upload call fails, so the image loads and the submit reaches the
        // backend.
        TestSupport.fail("upload_webcall_via_url", 500);
        ContentUrlUploadDialog d = openUrlDialog();
        type(d, R.id.uploadUrlEditText, "http://127.0.0.1:18080/media/sunset.png");
        type(d, R.id.uploadTagsEditText, "sky");
        d.findViewById(R.id.uploadSubmitButton).performClick();
        waitFor(() -> TestSupport.errorShown(upload, null));
        assertNotEquals(upload.getString(R.string.upload_activity_upload_complete_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlUploadRefusesAnEmptyUrlAndOneWithNoImage() throws Exception {
        ContentUrlUploadDialog d = openUrlDialog();
        // An empty URL is refused synchronously, so the toast is read without waiting.
        d.findViewById(R.id.uploadSubmitButton).performClick();
        assertEquals(upload.getString(R.string.upload_activity_toast_must_provide_URL_message), ShadowToast.getTextOfLatestToast());
        type(d, R.id.uploadUrlEditText, "http://127.0.0.1:18080/media/missing.png");
        d.findViewById(R.id.uploadSubmitButton).performClick();
        // The backend does not serve this image, so the failed-image toast comes after the load
        // attempt and the dialog stays open.
        waitForToast(upload.getString(R.string.upload_activity_toast_image_failed_URL_message));
        assertTrue(d.isShowing());
    }

    /** Picks a picture as the gallery would hand it over; returns the details dialog the upload opens. */
    private Dialog pickPicture() throws Exception {
        upload.findViewById(R.id.uploadPickImageButton).performClick();
        // The pick button starts an ACTION_GET_CONTENT request for a result instead of opening a
        // picker.
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A black 20 by 10 PNG made with ImageIO, registered under a content URI so the app's
        // content resolver can read it.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(upload.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with the picture's URI as the intent data, as a gallery would.
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

        // The details dialog opens only after the picture is read, so the test waits for it.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ContentUploadDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickedPictureIsUploadedAndFiledAsNsfwOnlyInTheUncutList() throws Exception {
        Dialog d = pickPicture();
        type(d, R.id.uploadPictureTitleEditText, "Party two");
        type(d, R.id.uploadTagsEditText, "party");
        ((CheckBox) d.findViewById(R.id.uploadNSFWCheckbox)).setChecked(true);
        d.findViewById(R.id.uploadSubmitButton).performClick();
        waitForToast(upload.getString(R.string.upload_activity_upload_complete_message));
        // Marked NSFW, the item stays out of the general list and is filed only in the uncut list.
        assertFalse(TestSupport.http("POST", "getthumbs_all_webcall", "{\"count\":20}", null).contains("Party two"));
        assertTrue(TestSupport.http("POST", "getthumbs_uncut_with_nsfw_webcall", "{\"count\":20}", null).contains("Party two"));
    }

    @Test
    public void aFailedPictureUploadShowsTheErrorNotTheCompletion() throws Exception {
        // Fails only the final image-info call, so the pick and the dialog still work.
        TestSupport.fail("upload_webcall_image_info", 500);
        Dialog d = pickPicture();
        type(d, R.id.uploadTagsEditText, "party");
        d.findViewById(R.id.uploadSubmitButton).performClick();
        waitFor(() -> TestSupport.errorShown(upload, null));
        assertNotEquals(upload.getString(R.string.upload_activity_upload_complete_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsLinkOpensTheTerms() {
        ContentUrlUploadDialog d = openUrlDialog();
        d.findViewById(R.id.uploadTermOfUseWebLinkTextView).performClick();
        Intent terms = shadowOf(upload).getNextStartedActivity();
        assertEquals(UploadTOSActivity.class.getName(), terms.getComponent().getClassName());
        // Building and setting up the terms screen from the started intent checks it opens without
        // throwing.
        Robolectric.buildActivity(UploadTOSActivity.class, terms).setup();
    }
}
