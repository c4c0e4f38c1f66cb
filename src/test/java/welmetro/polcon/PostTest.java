/*
 * Tests how Post splits a feed message into type, city, info and site, and the boundaries of
 * timeAgoInWords's minute, hour and day ranges. The number of space-separated tokens decides which
 * token is the city and how the site is given. Types other than report types keep the whole text
 * as info, with an empty city.
 */
package welmetro.polcon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * How Post reads a feed message, and timeAgoInWords's ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    private static final String CREATED = "2017-05-01T10:00:00+0000";

    @Before
    public void strings() {
        // Post reads its strings through ParentActivity.context, so this static is set to the test
        // application before every test.
        ParentActivity.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void fourTokensOrFewerTakeTheSecondAsCityAndPrefixTheSite() {
        // Four tokens: the second is the city, dashes in the third become spaces, and a bare site
        // gets the web prefix added.
        Post post = new Post("FLITS Gent Kortrijkse-steenweg x.be", CREATED, "1_2");
        assertEquals("FLITS", post.getType());
        assertEquals("Gent", post.getCity());
        assertEquals("Kortrijkse steenweg", post.getInfo());
        assertEquals("http://www.x.be", post.getSite());
        assertEquals("1_2", post.getId());
    }

    @Test
    public void longerMessagesTakeTheThirdAsCityAndKeepAWwwSite() {
        // Split on spaces, this message has seven tokens, so the city is the third. The info keeps
        // the spacing around the street, and a site already starting with www is kept as given.
        Post post = new Post("ALCO - Leuven - Tiensesteenweg - www.leuven.be", CREATED, "1_3");
        assertEquals("Leuven", post.getCity());
        assertEquals("  Tiensesteenweg ", post.getInfo());
        assertEquals("www.leuven.be", post.getSite());
    }

    @Test
    public void otherTypesKeepTheWholeTextAsInfo() {
        Post post = new Post("INFO Roadworks on the E40", CREATED, "1_5");
        assertEquals("INFO", post.getType());
        // isRegular is false for types that are not reports, and that makes getInfo return the
        // untouched message.
        assertFalse(post.isRegular);
        assertEquals("INFO Roadworks on the E40", post.getInfo());
        assertEquals("", post.getCity());
    }

    @Test
    public void timeAgoInWordsRanges() {
        // Up to 45 minutes the age is given in minutes and 46 already counts as 1 hour. Hours
        // round to the nearest: 179 minutes is 2.98 hours, shown as 2. At 1439 minutes it is still
        // 23 hours, and 1440 becomes 1 day. A time 5 minutes in the future still reads 1 minute.
        assertEquals("1 minutes ago", Post.timeAgoInWords(minutesAgo(1)));
        assertEquals("45 minutes ago", Post.timeAgoInWords(minutesAgo(45)));
        assertEquals("1 hours ago", Post.timeAgoInWords(minutesAgo(46)));
        assertEquals("2 hours ago", Post.timeAgoInWords(minutesAgo(179)));
        assertEquals("23 hours ago", Post.timeAgoInWords(minutesAgo(1439)));
        assertEquals("1 days ago", Post.timeAgoInWords(minutesAgo(1440)));
        assertEquals("1 minutes ago", Post.timeAgoInWords(minutesAgo(-5)));
    }

    private static Date minutesAgo(long minutes) {
        // The extra second makes the date a little older than the whole minute count, so the age
        // does not fall just short of that boundary while the test runs.
        return new Date(System.currentTimeMillis() - minutes * 60000 - 1000);
    }
}
