/*
 * Covers the failure paths. The first test makes every Graph request fail by pointing the SDK at a
 * host that does not resolve. It then checks that the posts list shows its fetch message with the
 * progress bar hidden and the list gone, and that the News screen replaces its earlier list with
 * the error text. The second test opens a post that has neither a picture nor comments and checks
 * both error views. The domain is restored in finally so later tests reach the server again.
 */
package welmetro.polcon;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static welmetro.polcon.App.*;

/**
 * The error paths of the feed, the News screen and the post popup.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Test
    public void failedFeedShowsUnableToFetchAndTheNewsErrorText() throws Exception {
        ParentActivity activity = start();
        activity.newsBtn.performClick();
        // News is loaded once while requests still work. The later assertNull then shows that the
        // failed reload removed that list rather than leaving it up.
        waitFor(() -> activity.newsFragment.getListAdapter() != null);
        FacebookSdk.setFacebookDomain("unreachable.example"); // no such host here
        try {
            activity.listBtn.performClick();
            // Switching back to the list starts a fresh request, which must fail against the
            // unreachable domain before the message appears.
            waitFor(() -> activity.findViewById(R.id.loadingmessage) != null
                    && activity.findViewById(R.id.loadingmessage).getVisibility() == View.VISIBLE);
            assertEquals("Unable to Fetch", text(activity.getWindow().getDecorView(), R.id.loadingmessage));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.posts_progressbar).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.card_recycler_view).getVisibility());

            activity.newsBtn.performClick();
            // The empty view is set only once the fragment's view exists, so the wait checks both
            // before the list is read.
            waitFor(() -> activity.newsFragment.getView() != null
                    && activity.newsFragment.getListView().getEmptyView() != null);
            ListView news = activity.newsFragment.getListView();
            assertEquals(View.VISIBLE, news.getEmptyView().getVisibility());
            assertEquals("Unable to fetch the news", ((TextView) news.getEmptyView()).getText().toString());
            assertNull(news.getAdapter()); // the first visit's news is gone
        } finally {
            FacebookSdk.setFacebookDomain("facebook.com");
        }
    }

    @Test
    public void postWithoutPictureOrCommentsShowsBothErrorTexts() throws Exception {
        ParentActivity activity = start();
        card(activity, 4).findViewById(R.id.post_layout).performClick(); // Brugge
        // The picture and the comments come back separately, so both progress bars must be gone
        // before either error view is checked.
        waitFor(() -> PostsFragment.imagebar.getVisibility() == View.GONE
                && PostsFragment.commentbar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, PostsFragment.imageError.getVisibility());
        assertEquals(View.GONE, PostsFragment.postImg.getVisibility());
        assertEquals(View.VISIBLE, PostsFragment.commentError.getVisibility());
        assertEquals(View.GONE, PostsFragment.commentList.getVisibility());
    }
}
