/*
 * Tests MapManager with neither a location permission nor a known location. A manager made by hand
 * gets onConnected before its map exists. Opening the map must still request the fine location
 * permission and show the located reports in list order. Paging wraps from no marker shown to the
 * last, and across both ends. loadMarkers on a replaced list keeps only the entries that have a
 * location and starts the paging again.
 */
package welmetro.polcon;

import android.Manifest;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welmetro.polcon.App.*;

/**
 * MapManager without a location: a location client that connects before the map is ready, the
 * permission request, paging that wraps both ways, and a reload with posts without a location left
 * off the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void withoutLocationMarkersKeepTheListOrderPagingWrapsAndAReloadLeavesUnlocatedPostsOff() throws Exception {
        ParentActivity activity = start();
        activity.map = new MapManager(activity); // its location client connects before its map is ready
        // onConnected is called before the map button is pressed, so the manager has no map yet
        // when the connection arrives.
        activity.onConnected(null);
        Thread.sleep(1000); // time for a list asked for then to come back
        shadowOf(getMainLooper()).idle();
        activity.mapBtn.performClick();
        // The title counts the four reports that carry a location.
        waitFor(() -> title(activity).equals("4 notifications"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        MapManager map = activity.map;

        map.btnPrev.performClick(); // from none shown to the last
        assertEquals("4/4", map.markerText.getText().toString());
        // With no location to sort by, the markers keep the list's order, so the last one, 4/4, is
        // the fourth located report.
        assertEquals(51.218, map.googleMap.getCameraPosition().target.latitude, 1e-9); // Meir, Antwerpen
        // Next from the last marker wraps to the first, 1/4, and Prev from the first wraps back to
        // 4/4.
        map.btnNext.performClick();
        assertEquals("1/4", map.markerText.getText().toString());
        assertEquals(51.031, map.googleMap.getCameraPosition().target.latitude, 1e-9); // Gent
        map.btnPrev.performClick();
        assertEquals("4/4", map.markerText.getText().toString());

        // The first entry has no location key, so only the second, at lat 51 and lng 4, can become
        // a marker.
        map.list = new JSONArray("[{\"message\":\"FLITS - Gent\",\"address\":\"Veldstraat\"},"
                + "{\"location\":{\"lat\":51,\"lng\":4},\"message\":\"ALCO - Aalst\",\"address\":\"Kattestraat\"}]");
        // loadMarkers rebuilds mapPosts and the title from map.list.
        map.loadMarkers();
        assertEquals(1, map.mapPosts.size());
        assertEquals("ALCO", map.mapPosts.get(0).getType());
        assertEquals("1 notifications", title(activity));
        map.btnPrev.performClick(); // the paging starts again on the new list
        assertEquals("1/1", map.markerText.getText().toString());
    }
}
