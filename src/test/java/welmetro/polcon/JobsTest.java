/*
 * Runs each user-facing job of the app end to end through ParentActivity, against the Graph and
 * backend answers the tests see: six recent reports, one INFO post and one old report. The jobs
 * are startup layout, the feed with its ad slots, the spinner filters and their restored
 * positions, the post popup, sharing and commenting, paging the map, submitting a report with a
 * picture, the News list and the settings filters. Each test builds its own activity, most through
 * App.start. The popup's views are read through PostsFragment's static fields.
 */
package welmetro.polcon;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welmetro.polcon.App.*;

/**
 * One test a job of the app, through ParentActivity against the stand-in
 * server's seed: six recent reports, an INFO post and an old report.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void startShowsToolbarAdFiltersFooterAndPosts() throws Exception {
        // Only create runs first, so the title can be checked before start and resume.
        ActivityController<ParentActivity> controller = Robolectric.buildActivity(ParentActivity.class).create();
        ParentActivity activity = controller.get();
        assertEquals("PolCon", title(activity));
        controller.start().resume().visible();

        assertEquals("Ad", text(activity.getWindow().getDecorView(), R.id.adView_banner));
        // The type spinner holds All and three types. The province and city spinners are checked
        // at fixed positions of their lists.
        assertEquals(4, activity.typeSpinner.getCount());
        assertEquals("All", activity.typeSpinner.getItemAtPosition(0));
        assertEquals(6, activity.provinceSpinner.getCount());
        assertEquals("Antwerpen", activity.provinceSpinner.getItemAtPosition(1));
        assertEquals("Mechelen", activity.citySpinner.getItemAtPosition(2));
        assertEquals("News", activity.newsBtn.getText().toString());
        // The wait comes before the fragment check because the posts list loads asynchronously
        // after resume.
        waitForList(activity);
        assertEquals(activity.postsFragment, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void feedListsRecentReportsWithAnAdInEveryFourthSlot() throws Exception {
        // The title counts only reports. With six reports and an ad at every fourth position, the
        // list has eight positions: ads at 3 and 7, reports at 0 to 2 and 4 to 6. So position 6 is
        // the sixth report, Kortrijk.
        ParentActivity activity = start();
        // six recent reports and two ad slots; the INFO post and the old report are left out
        assertEquals("6 notifications", title(activity));
        View first = card(activity, 0);
        assertEquals("FLITS", text(first, R.id.type_icon));
        assertEquals("Gent", text(first, R.id.city_heading));
        // The street heading holds the street followed by the post's site, joined with a space.
        assertEquals("Kortrijksesteenweg http://www.gent.be", text(first, R.id.street_heading));
        assertEquals("10 minutes ago", text(first, R.id.time_card));
        assertEquals("Leuven", text(card(activity, 1), R.id.city_heading));
        assertEquals("Ad", text(card(activity, 3), R.id.adView));
        assertEquals("Kortrijk", text(card(activity, 6), R.id.city_heading));
        assertEquals("Ad", text(card(activity, 7), R.id.adView));

        // onRefresh hides the list at once, before any answer comes back. waitForList then waits
        // for it to come back with the same count.
        activity.postsFragment.onRefresh();
        assertEquals(View.GONE, activity.findViewById(R.id.card_recycler_view).getVisibility());
        waitForList(activity);
        assertEquals("6 notifications", title(activity));
    }

    @Test
    public void spinnersFilterTheFeedAndTheirPositionsComeBack() throws Exception {
        ParentActivity activity = start();
        // A user's tap calls onUserInteraction before a selection changes, so the test calls it
        // before setting the spinners.
        activity.onUserInteraction();
        activity.typeSpinner.setSelection(1); // FLITS: Gent, Brugge, Mechelen and an ad slot
        // Each selection starts a new request, so the test waits for the title to change rather
        // than asserting at once.
        waitFor(() -> title(activity).equals("3 notifications"));
        activity.provinceSpinner.setSelection(3); // Oost-Vlaanderen
        waitFor(() -> title(activity).equals("1 notifications"));
        // Choosing a province replaces the city spinner's list with that province's cities.
        assertEquals("Sint-Niklaas", activity.citySpinner.getItemAtPosition(3));
        activity.citySpinner.setSelection(1); // Gent
        Thread.sleep(1000); // the city spinner's new list and the city started more requests
        // idle runs whatever answers were posted during that second. The title stays at 1 because
        // Gent is the only FLITS report in the province.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1 notifications", title(activity));
        assertEquals("Gent", text(card(activity, 0), R.id.city_heading));

        activity.mapBtn.performClick(); // the list is left
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A new activity must come back with the same spinner positions. The city is compared by
        // item, because its list depends on the chosen province.
        ParentActivity again = Robolectric.setupActivity(ParentActivity.class);
        assertEquals(1, again.typeSpinner.getSelectedItemPosition());
        assertEquals(3, again.provinceSpinner.getSelectedItemPosition());
        assertEquals("Gent", again.citySpinner.getSelectedItem());
    }

    @Test
    public void cardOpensPopupWithPictureAndComments() throws Exception {
        ParentActivity activity = start();
        // The popup opens at once on the click. The picture and the comments arrive later, which
        // is why the test waits for both progress bars to go.
        card(activity, 0).findViewById(R.id.post_layout).performClick();
        assertTrue(PostsFragment.popupWindow.isShowing());
        waitFor(() -> PostsFragment.imagebar.getVisibility() == View.GONE
                && PostsFragment.commentbar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, PostsFragment.postImg.getVisibility());
        assertNotNull(PostsFragment.postImg.getDrawable());
        ListAdapter comments = PostsFragment.commentList.getAdapter();
        // The post has three comments. The third has no text, only a picture, so its second line
        // is empty.
        assertEquals(3, comments.getCount());
        View row = comments.getView(0, null, PostsFragment.commentList);
        assertEquals("Jan Peeters", text(row, android.R.id.text1));
        assertEquals("Still there at 9", text(row, android.R.id.text2));
        assertEquals("", text(comments.getView(2, null, PostsFragment.commentList), android.R.id.text2)); // a picture only

        // In the flipper, child 1 holds the comments and child 0 the picture, and the toggles
        // switch between them.
        PostsFragment.toggleComment.performClick();
        assertEquals(1, PostsFragment.flipper.getDisplayedChild());
        PostsFragment.toggleImage.performClick();
        assertEquals(0, PostsFragment.flipper.getDisplayedChild());

        // Back closes the popup and clears its picture instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(PostsFragment.popupWindow.isShowing());
        assertNull(PostsFragment.postImg.getDrawable());
        assertFalse(activity.isFinishing());

        // Closed before its answers are handled, the first post's picture and comments stay out of
        // the next popup (Leuven: no picture, no comments).
        View first = card(activity, 0), second = card(activity, 1);
        // The half-second sleep lets the first popup's requests go out. Its answers then arrive
        // after that popup is closed and the second one is open.
        first.findViewById(R.id.post_layout).performClick();
        Thread.sleep(500);
        activity.onBackPressed();
        second.findViewById(R.id.post_layout).performClick();
        long settled = System.currentTimeMillis() + 1500;
        // The wait runs out the clock while still running the main looper, so any late answer for
        // the first post is handled before the checks.
        waitFor(() -> System.currentTimeMillis() > settled);
        assertNull(PostsFragment.postImg.getDrawable());
        assertEquals(View.VISIBLE, PostsFragment.imageError.getVisibility());
        assertNull(PostsFragment.commentList.getAdapter());
    }

    @Test
    public void shareCarriesTheSelectedPostAndConfirmComments() throws Exception {
        ParentActivity activity = start();
        card(activity, 1).findViewById(R.id.post_layout).performClick(); // Leuven
        // Share starts the Facebook share activity. Its link, in the params bundle of the method
        // arguments, points at the selected post's id on the page.
        PostsFragment.shareBtn.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", share.getComponent().getClassName());
        assertEquals("https://www.facebook.com/examplepage/posts/1000_3", share
                .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));

        // A cancelled comment must never reach the post, while a confirmed one must.
        confirm(DialogInterface.BUTTON_NEGATIVE, "Not this");
        confirm(DialogInterface.BUTTON_POSITIVE, "Still there");
        // Comments are posted asynchronously, so the test polls the post's comments on the Graph
        // API until the text appears.
        waitFor(() -> graph("1000_3/comments").contains("Still there"));
        assertFalse(graph("1000_3/comments").contains("Not this"));
        activity.onBackPressed();
        // A second post is opened, to check that its comment goes to that post's id and not the
        // first one's.
        card(activity, 2).findViewById(R.id.post_layout).performClick(); // Hasselt
        confirm(DialogInterface.BUTTON_POSITIVE, "Gone now");
        waitFor(() -> graph("1000_4/comments").contains("Gone now"));
    }

    /**
     * Taps the popup's confirm button, types the comment into the first EditText found in the
     * dialog, and presses the given dialog button.
     */
    private static void confirm(int button, String comment) {
        PostsFragment.confirmBtn.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(comment);
        dialog.getButton(button).performClick();
    }

    @Test
    public void mapPagesThroughMarkersNearestFirst() throws Exception {
        ParentActivity activity = start();
        // The permission and a last known fix at (50.93, 5.33) are set before the map opens, so
        // the markers can be ordered by distance from there.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.93);
        here.setLongitude(5.33);
        here.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        activity.mapBtn.performClick();
        waitFor(() -> activity.map != null && activity.map.markerControls.getVisibility() == View.VISIBLE);
        // Only four of the six reports carry a location, and the title counts just those.
        assertEquals("4 notifications", title(activity)); // the reports with a location

        // The first Next goes to the nearest marker, Hasselt at (50.94, 5.32), which is 0.01
        // degrees off in each direction. The map shows it at zoom 15 and the counter reads 1/4.
        activity.map.btnNext.performClick();
        assertEquals("1/4", activity.map.markerText.getText().toString());
        LatLng hasselt = activity.map.googleMap.getCameraPosition().target;
        assertEquals(50.94, hasselt.latitude, 1e-9);
        assertEquals(5.32, hasselt.longitude, 1e-9);
        assertEquals(15, activity.map.googleMap.getCameraPosition().zoom, 0);
        activity.map.btnNext.performClick();
        // The second nearest is Leuven, at latitude 50.871.
        assertEquals("Tiensesteenweg, Leuven", activity.map.mapPosts.get(1).getAddress());
        assertEquals(50.871, activity.map.googleMap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void reportWithPictureIsPostedAndShowsOnTopOfTheFeed() throws Exception {
        ParentActivity activity = start();
        // The report form replaces the list and sets its own title at once.
        activity.reportBtn.performClick();
        assertEquals("Report a control", title(activity));
        SubmitFragment form = activity.submitFragment;
        // The street spinner's suggestions load asynchronously, so the form is used only once its
        // adapter exists.
        waitFor(() -> form.streetSpinner != null && form.streetSpinner.getAdapter() != null);
        assertEquals("FLITS", form.typeSpinner.getSelectedItem());
        // Choosing the province at position 1 makes Hasselt the selected city and loads its
        // streets.
        form.provinceSpinner.setSelection(1); // Limburg
        waitFor(() -> "Hasselt".equals(form.citySpinner.getSelectedItem())
                && "Kuringersteenweg".equals(form.streetSpinner.getAdapter().getItem(0)));

        form.streetSpinner.requestFocus();
        // Focusing a form field hides the activity's footer.
        assertEquals(View.GONE, activity.footer.getVisibility());
        form.streetSpinner.setText("Kuringersteenweg");
        form.additionalInfo.requestFocus();
        form.additionalInfo.setText("Near the bridge");

        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The picture's bytes are registered under a content Uri, and the chooser's result hands
        // that Uri back as if the user had picked it. The form then reads the picture through the
        // content resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(picture,
                new ByteArrayInputStream(JobsTest.class.getResourceAsStream("/picture.png").readAllBytes()));
        form.uploadBtn.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));

        form.submitBtn.performClick();
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        // The snackbar text confirms the upload before the list reloads.
        assertEquals("Submitted", text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        waitForList(activity);
        // Seven reports now, because the new report is added to the six.
        assertEquals("7 notifications", title(activity));
        View first = card(activity, 0);
        // The heading joins city, street and extra info with three spaces. Only the start of the
        // info is matched, so the check does not depend on the rest of the text.
        assertTrue(text(first, R.id.street_heading).contains("Hasselt   Kuringersteenweg   Near the"));
        // The new report is under a minute old, and timeAgoInWords never shows less than 1 minute.
        assertEquals("1 minutes ago", text(first, R.id.time_card));

        first.findViewById(R.id.post_layout).performClick();
        waitFor(() -> PostsFragment.imagebar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, PostsFragment.postImg.getVisibility());
    }

    @Test
    public void newsListsTheInfoPosts() throws Exception {
        ParentActivity activity = start();
        activity.newsBtn.performClick();
        // The title changes as soon as the button is pressed, while the list waits for its
        // request.
        assertEquals("News", title(activity));
        waitFor(() -> activity.newsFragment.getListAdapter() != null);
        ListAdapter news = activity.newsFragment.getListAdapter();
        // Of the posts, only the INFO post passes the News filter.
        assertEquals(1, news.getCount());
        View row = news.getView(0, null, activity.newsFragment.getListView());
        // For an INFO post, getInfo keeps the whole message, type word included.
        assertEquals("INFO Extra alcohol controls on the E40 this weekend", text(row, android.R.id.text1));
        assertEquals("20 minutes ago", text(row, android.R.id.text2));
    }

    @Test
    public void settingsFilterTheListWhenItComesBackAndResetLiftsThem() throws Exception {
        ParentActivity activity = start();
        // The settings screen replaces the list in fragment_container, and idle runs that fragment
        // transaction.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(4, settings.typeSpinner.getCount());
        settings.typeSpinner.setSelection(2); // ALCO
        // Apply only hands the filters over. The list shows them after listBtn brings it back and
        // reloads it, leaving the one ALCO report.
        settings.getView().findViewById(R.id.btn_apply).performClick();
        activity.listBtn.performClick();
        waitForList(activity);
        assertEquals("1 notifications", title(activity));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Reset lifts the filters, so the next load shows all six reports again.
        settings.getView().findViewById(R.id.btn_reset).performClick();
        activity.listBtn.performClick();
        waitForList(activity);
        assertEquals("6 notifications", title(activity));
    }

    /**
     * Searches depth first and returns the first view of the type, checking the view itself before
     * its children, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
