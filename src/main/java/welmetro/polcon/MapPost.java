/*
 * Turns one server list entry into a map point. The "location" object's lat and lng strings become
 * a LatLng, "message" becomes the text, and type is the trimmed text before the first '-', so
 * "FLITS - text" gives "FLITS". MapManager sets the distance later and builds the marker from
 * these fields.
 */
package welmetro.polcon;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class MapPost {

    private LatLng position;
    private float distance;
    private String type;
    private String address;
    private String text;
    public Marker marker;

    public MapPost(JSONObject obj){
        // If a key is missing, fields set before it keep their values and the rest stay null;
        // MapManager drops only entries whose position is null.
        try {
           JSONObject loc = obj.getJSONObject("location");
            Double lat = Double.parseDouble(loc.getString("lat"));
            Double lng = Double.parseDouble(loc.getString("lng"));

            position = new LatLng(lat, lng);
            text = obj.getString("message");
            type = text.split("-")[0].trim();
            address = obj.getString("address");

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public LatLng getPosition(){
        return position;
    }
    public String getType(){
        return type;
    }
    public String getText(){
        return text;
    }
    public String getAddress(){
        return address;
    }
    public void setDistance(float d){
        distance = d;
    }
    public float getDistance(){
        return distance;
    }

    public MarkerOptions getMarkerOptions(){
        // The snippet shows the float as meters, so 152.5f gives "152.5 meters" and an unset
        // distance gives "0.0 meters".
        return new MarkerOptions().title(type).position(position).snippet((double)distance + " meters");
    }
}
