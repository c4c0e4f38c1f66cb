/*
 * Shared helpers that the Robolectric tests bring in with a static import. start builds
 * ParentActivity and blocks until the posts list is visible. waitFor polls a condition while
 * advancing the main looper, and fails after twenty seconds. The rest read the toolbar title, a
 * card at a position, a TextView's text or a raw Graph API answer. Every wait goes through
 * waitFor, so the results of background requests get posted and run on the main thread while a
 * test waits.
 */
package welmetro.polcon;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts ParentActivity as the launcher does (HostApplication has started the
 * stand-in server with its seed) and runs the main looper until a condition holds.
 */
final class App {
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The sleep lets background requests make progress in real time, and idleFor then runs what
     * they posted: 20 ms of looper time for each 10 ms of wall time. The assertion fails the test
     * once the 20 s deadline has passed.
     */
    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The activity with its posts list loaded. */
    static ParentActivity start() throws Exception {
        ParentActivity activity = Robolectric.setupActivity(ParentActivity.class);
        waitForList(activity);
        return activity;
    }

    static void waitForList(final ParentActivity activity) throws Exception {
        // The list counts as loaded only when the view is present and VISIBLE, not merely present.
        waitFor(() -> activity.findViewById(R.id.card_recycler_view) != null
                && activity.findViewById(R.id.card_recycler_view).getVisibility() == View.VISIBLE);
    }

    static String title(ParentActivity activity) {
        return activity.toolbar.getTitle().toString();
    }

    /** The card at an adapter position of the posts list. */
    static View card(ParentActivity activity, int position) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.card_recycler_view);
        // Scrolling first gets the card laid out. A RecyclerView has no view holder for a position
        // it has not laid out.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** What the stand-in Graph API answers to a GET, as the Facebook page sees it. */
    static String graph(String path) throws Exception {
        // Reads the whole answer to a GET on the given Graph path as UTF-8 text.
        // Try-with-resources closes the stream.
        try (InputStream in = new URL("https://graph.facebook.com/v2.9/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
