/*
 * A client for the app's backend service, built on the Google API client library. The Builder
 * fixes the root URL and service path, build makes the client, and postOnFB makes an unsent
 * request that the caller runs with execute to get a MyBean. The request is created with no
 * content, so its three @Key fields go out as query parameters of the POST rather than as a body.
 */
package welmetro.polcon.backend.myApi;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

import welmetro.polcon.backend.myApi.model.MyBean;

/**
 * Client of the app's backend (service myApi, version v1), which posts a report on the Facebook
 * page for the app.
 */
public class MyApi extends AbstractGoogleJsonClient {

    public static final String DEFAULT_ROOT_URL = "https://backend.example/_ah/api/";
    public static final String DEFAULT_SERVICE_PATH = "myApi/v1/";

    MyApi(Builder builder) {
        super(builder);
    }

    /**
     * POST postOnFB, the three arguments as parameters; the backend answers in data with the text
     * that the app shows.
     */
    public PostOnFB postOnFB(String message, String email, String image) throws IOException {
        PostOnFB request = new PostOnFB(message, email, image);
        // initialize applies the client's request initializer, if one was given, before the
        // request is handed back unsent.
        initialize(request);
        return request;
    }

    public class PostOnFB extends AbstractGoogleJsonClientRequest<MyBean> {
        @Key
        private String message;
        @Key
        private String email;
        @Key
        private String image;

        protected PostOnFB(String message, String email, String image) {
            // The null content means there is no request body. The "postOnFB" path is resolved
            // against the root URL plus the service path.
            super(MyApi.this, "POST", "postOnFB", null, MyBean.class);
            this.message = message;
            this.email = email;
            this.image = image;
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            // The last argument, false, turns off the legacy data wrapper, so JSON bodies are read
            // and written as they are.
            super(transport, jsonFactory, DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH, httpRequestInitializer, false);
        }

        @Override
        public Builder setRootUrl(String rootUrl) {
            // The cast keeps chained calls typed as this Builder, so that build still yields a
            // MyApi.
            return (Builder) super.setRootUrl(rootUrl);
        }

        @Override
        public MyApi build() {
            return new MyApi(this);
        }
    }
}
