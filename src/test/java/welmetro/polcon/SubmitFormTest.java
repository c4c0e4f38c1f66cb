package welmetro.polcon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static welmetro.polcon.App.*;

/**
 * The report form's checks, and a report whose picture can't be uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitFormTest {

    private static SubmitFragment form(ParentActivity activity) throws Exception {
        activity.reportBtn.performClick();
        waitFor(() -> activity.submitFragment.streetSpinner != null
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
        form.additionalInfo.requestFocus();
        assertNull(form.streetSpinner.getError());
        form.submitBtn.performClick();
        assertAlert();

        form.streetSpinner.setText("Meir");
        form.additionalInfo.setText("see www.example.com");
        form.streetSpinner.requestFocus();
        assertEquals("No links in the info, please", form.additionalInfo.getError().toString());
        form.submitBtn.performClick();
        assertAlert();
        assertTrue(form.submitBtn.isEnabled()); // nothing was sent
    }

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
        form.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such/picture.jpg"))));
        form.submitBtn.performClick();
        assertFalse(form.submitBtn.isEnabled());
        waitForList(activity);
        View first = card(activity, 0);
        assertTrue(text(first, R.id.street_heading).contains("Frankrijklei   No picture"));
        assertFalse(graph("1000_9?fields=attachments").contains("attachments"));
    }
}
