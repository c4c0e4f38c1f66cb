package welmetro.polcon;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static welmetro.polcon.App.*;

/**
 * The error paths of the feed, the News screen and the post popup.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Test
    public void failedFeedShowsUnableToFetchAndTheNewsErrorText() throws Exception {
        FacebookSdk.setFacebookDomain("unreachable.example"); // no such host here
        try {
            ParentActivity activity = Robolectric.setupActivity(ParentActivity.class);
            View message = activity.findViewById(R.id.loadingmessage);
            waitFor(() -> message.getVisibility() == View.VISIBLE);
            assertEquals("Unable to Fetch", ((TextView) message).getText().toString());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.posts_progressbar).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.card_recycler_view).getVisibility());

            activity.newsBtn.performClick();
            waitFor(() -> activity.newsFragment.getView() != null
                    && activity.newsFragment.getListView().getEmptyView() != null);
            ListView news = activity.newsFragment.getListView();
            assertEquals(View.VISIBLE, news.getEmptyView().getVisibility());
            assertEquals("Unable to fetch the news", ((TextView) news.getEmptyView()).getText().toString());
        } finally {
            FacebookSdk.setFacebookDomain("facebook.com");
        }
    }

    @Test
    public void postWithoutPictureOrCommentsShowsBothErrorTexts() throws Exception {
        ParentActivity activity = start();
        card(activity, 4).findViewById(R.id.post_layout).performClick(); // Brugge
        waitFor(() -> PostsFragment.imagebar.getVisibility() == View.GONE
                && PostsFragment.commentbar.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, PostsFragment.imageError.getVisibility());
        assertEquals(View.GONE, PostsFragment.postImg.getVisibility());
        assertEquals(View.VISIBLE, PostsFragment.commentError.getVisibility());
        assertEquals(View.GONE, PostsFragment.commentList.getVisibility());
    }
}
