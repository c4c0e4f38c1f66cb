/*
 * Robolectric tests of the report form. Each test starts the app with start(), opens the form with
 * form() and drives its fields and button directly. It then checks the alert dialog, the snackbar,
 * the list's first card or the server's Graph answers from graph(). HostApplication.onCreate
 * reseeds the server with each new application, so a test's reports get ids right after the seeded
 * posts.
 */
package welmetro.polcon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welmetro.polcon.App.*;

/**
 * The report form's checks, a report whose picture can't be uploaded, the list shown while a
 * report is sent, and two reports whose pictures have the same name.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitFormTest {

    /**
     * Waits for the fragment's view and the street field's adapter, so no test types into a form
     * that is still being built.
     */
    private static SubmitFragment form(ParentActivity activity) throws Exception {
        activity.reportBtn.performClick();
        waitFor(() -> activity.submitFragment.getView() != null
                && activity.submitFragment.streetSpinner.getAdapter() != null);
        return activity.submitFragment;
    }

    @Test
    public void shortStreetOrInfoWithALinkShowsTheAlert() throws Exception {
        ParentActivity activity = start();
        SubmitFragment form = form(activity);
        form.streetSpinner.requestFocus();
        assertEquals("Street too short", form.streetSpinner.getError().toString()); // empty on focus
        form.streetSpinner.setText("ab");
        // Two letters clear the error once focus leaves the field, yet submitting still brings the
        // alert, so submitting checks the street more strictly than leaving the field does.
        form.additionalInfo.requestFocus();
        assertNull(form.streetSpinner.getError());
        form.submitBtn.performClick();
        assertAlert();

        form.streetSpinner.setText("Meir");
        form.additionalInfo.requestFocus();
        form.additionalInfo.setText("see www.example.com");
        form.submitBtn.performClick(); // while the info field has the focus
        assertAlert();
        assertEquals("No links in the info, please", form.additionalInfo.getError().toString());
        assertTrue(form.submitBtn.isEnabled()); // nothing was sent
    }

    /**
     * Dismissing matters: if a later submit showed no new dialog, getLatestDialog would return
     * this one, no longer showing, and the check would fail as it should.
     */
    private static void assertAlert() {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(ParentActivity.context.getString(R.string.txt_alertDialog),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();
    }

    @Test
    public void failedUploadSendsTheTextAlone() throws Exception {
        ParentActivity activity = start();
        SubmitFragment form = form(activity);
        form.streetSpinner.setText("Frankrijklei");
        form.additionalInfo.setText("No picture");
        // The file doesn't exist, so the upload's read fails and the report goes out as text
        // alone.
        form.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such/picture.jpg"))));
        form.submitBtn.performClick();
        assertFalse(form.submitBtn.isEnabled());
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Submitted without image", text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        waitForList(activity);
        // The server puts new posts first, so the report just sent should be card 0.
        View first = card(activity, 0);
        assertTrue(text(first, R.id.street_heading).contains("Frankrijklei   No"));
        // postOnFB keeps a picture only when image is present and not the text null, and graph
        // adds attachments only for such posts, so no attachments means no image URL was sent.
        assertFalse(graph("1000_9?fields=attachments").contains("attachments"));
    }

    @Test
    public void theListCanBeShownWhileAReportIsSent() throws Exception {
        ParentActivity activity = start();
        SubmitFragment form = form(activity);
        form.streetSpinner.setText("Frankrijklei");
        form.additionalInfo.setText("Gone soon");
        form.submitBtn.performClick();
        // The list is opened before the report reaches the server, and it must still be the
        // fragment shown after the answer arrives.
        activity.listBtn.performClick();
        waitFor(() -> graph("polconvl/posts").contains("Gone soon"));
        Thread.sleep(500); // the backend's answer reaches the app
        waitForList(activity);
        assertEquals(activity.postsFragment, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void twoReportsWhosePicturesHaveTheSameNameKeepTheirOwnPictures() throws Exception {
        ParentActivity activity = start();
        // One content Uri for both reports gives both pictures the same name; each pass registers
        // its own bytes before the upload reads them.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        for (String info : new String[]{"First", "Second"}) {
            SubmitFragment form = form(activity);
            form.streetSpinner.setText("Meir");
            form.additionalInfo.setText(info);
            shadowOf(activity.getContentResolver()).registerInputStream(picture,
                    new ByteArrayInputStream(info.getBytes(StandardCharsets.UTF_8)));
            form.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture));
            form.submitBtn.performClick();
            waitForList(activity);
            activity.listBtn.performClick(); // the footer's list, so that Report answers again
        }
        String first = new JSONObject(graph("1000_9?fields=attachments")).getJSONObject("attachments")
                .getJSONArray("data").getJSONObject(0).getJSONObject("media").getJSONObject("image").getString("src");
        // src is the file URL where the upload kept the bytes; reading Second here would mean the
        // second upload overwrote the first's file.
        try (InputStream in = new URL(first).openStream()) {
            assertEquals("First", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
