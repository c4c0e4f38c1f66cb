/*
 * Holds the backend's JSON answer. Its one field, data, is filled by the JSON parser through @Key.
 */
package welmetro.polcon.backend.myApi.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * The backend's answer.
 */
public final class MyBean extends GenericJson {
    @Key
    private String data;

    public String getData() {
        return data;
    }
}
