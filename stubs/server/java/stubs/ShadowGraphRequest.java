package stubs;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Host set-up, not app code: under Robolectric, URL.openConnection is the JDK's, which refuses the
 * GET that the Facebook SDK's GraphRequest.createConnection prepares with setChunkedStreamingMode(0)
 * (Android's own HTTP stack ignores that call for a GET). This connection is the SDK's without that
 * call; robolectric.properties lists it for the start and the tests.
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        // Sends no User-Agent header, which the SDK's own method sets.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
