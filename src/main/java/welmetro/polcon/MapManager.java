/*
 * Shows entries fetched from the server as markers on a Google map and moves the camera through
 * them, nearest first. The constructor wires the previous and next buttons and asks for the map.
 * onMapReady stores the map and calls getList, whose Volley GET response passes its "list" array
 * to loadMarkers. loadMarkers turns each entry into a MapPost, measures its distance from the last
 * known location, adds its marker, sorts the posts by distance and shows the count in the
 * activity's toolbar. The activity calls connected when its Google API client connects and
 * permissionGranted after a permission result, and both refresh the location. googleMap must be
 * set before loadMarkers runs, because loadMarkers clears it and adds markers to it.
 */
package welmetro.polcon;

import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapManager implements OnMapReadyCallback{
    public SupportMapFragment fragment;
    LocationManager locationManager;
    Criteria criteria;
    String provider;
    Location location;
    JSONArray list;
    RequestQueue mRequestQueue;
    /**
     * Request code sent with the location permission request; the activity's result handler does
     * not compare it.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_LOCATION = 100;
    GoogleMap googleMap;
    public RelativeLayout markerControls;
    ImageButton btnNext;
    ImageButton btnPrev;
    TextView markerText;
    /**
     * One-based position of the marker the camera last moved to. A value of 0 means paging has not
     * started since the last load, and the value never exceeds mapPosts.size().
     */
    private int currentMarker = 0;
    private boolean isConnected = false;
    /**
     * Holds only the posts that have a position, sorted by ascending distance after each load; the
     * post at index currentMarker-1 is the one shown.
     */
    ArrayList<MapPost> mapPosts = new ArrayList<>();
    ParentActivity activity;

    /**
     * Needs the activity's layout already inflated, because the marker controls are looked up in
     * it.
     */
    public MapManager(ParentActivity pactivity) {

        this.activity = pactivity;

        markerControls = (RelativeLayout) activity.findViewById(R.id.marker_controls);
        btnNext = (ImageButton) markerControls.findViewById(R.id.btn_map_right);
        btnPrev = (ImageButton) markerControls.findViewById(R.id.btn_map_left);
        markerText = (TextView) markerControls.findViewById(R.id.marker_number);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMarker();
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevMarker();
            }
        });
        validateFragment();

    }

    /**
     * The request is tagged "map" so the activity can drop it with cancelAll when it leaves the
     * map screen. An error response is ignored, which leaves the markers and the title unchanged.
     */
    public void getList(){
        String url = "https://server.example/";
        //Request list
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without a "list" array throws here, and loadMarkers is
                            // then skipped.
                            list = response.getJSONArray("list");

                            loadMarkers();
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });


        jsObjRequest.setTag("map");
        getRequestQueue().add(jsObjRequest);
    }

    /**
     * Created on first use with the application context and reused after that, so getList and the
     * activity's cancelAll work on the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        return mRequestQueue;
    }

    public void loadMarkers() {
        mapPosts.clear();
        // A reload replaces the markers and starts the paging again, so no old index points past
        // the new list.
        googleMap.clear();
        currentMarker = 0;
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                try {
                    MapPost temp = new MapPost(list.getJSONObject(i));

                    // An entry whose location failed to parse has no position, so it is left out
                    // of both the map and the paging list.
                    if (temp.getPosition() != null){

                        // Without a known location the distance keeps its default of 0, so all
                        // posts compare equal and the stable sort keeps the server's order.
                        if(location != null){
                            float[] results = new float[1];
                            // distanceBetween writes the distance in meters into results[0].
                            Location.distanceBetween(location.getLatitude(),location.getLongitude(),temp.getPosition().latitude,temp.getPosition().longitude,results);
                            temp.setDistance(results[0]);
                        }

                        googleMap.addMarker(temp.getMarkerOptions());
                        mapPosts.add(temp);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sorts in ascending order, so a post 120 m away comes before one 900 m away.
            Collections.sort(mapPosts, new Comparator<MapPost>() {
                @Override
                public int compare(MapPost z1, MapPost z2) {
                    if (z1.getDistance() > z2.getDistance())
                        return 1;
                    if (z1.getDistance() < z2.getDistance())
                        return -1;
                    return 0;
                }
            });
        }
        // The raw list is dropped after use, so calling loadMarkers again without a new response
        // shows 0 posts.
        list = null;
        //Take the oppertunity to show # notifications
        activity.toolbar.setTitle(mapPosts.size() + " " + activity.getString(R.string.txt_notifications));

        markerControls.setVisibility(View.VISIBLE);
    }

    /**
     * Steps forward and wraps around: with 3 posts, currentMarker goes 0, 1, 2, 3, then back to 1.
     * The camera centres on mapPosts[currentMarker-1] at zoom 15, and the label reads, for
     * example, "2/3".
     */
    private void nextMarker(){
        if(mapPosts != null && mapPosts.size() > 0){
            if(currentMarker >= mapPosts.size()){
                currentMarker = 1;
            }else {
                currentMarker += 1;
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPosts.get(currentMarker-1).getPosition(),15));
            markerText.setText(currentMarker+"/"+mapPosts.size());
        }
    }

    /**
     * Steps backward and wraps around: with 3 posts, from 0 or 1 it jumps to 3, from 3 to 2 and
     * from 2 to 1. Pressing previous first therefore shows the farthest post.
     */
    private void prevMarker(){
        if(mapPosts != null && mapPosts.size() > 0){
            if(currentMarker == 1 || currentMarker == 0){
                currentMarker = mapPosts.size();
            }else {
                currentMarker -= 1;
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPosts.get(currentMarker-1).getPosition(),15));
            markerText.setText(currentMarker+"/"+mapPosts.size());
        }

    }

    /**
     * The fragment is created only once per MapManager, and getMapAsync calls onMapReady later.
     * Before the map is ready, enableMyLocation here only checks or requests the permission.
     */
    public void validateFragment(){
        if (this.fragment == null) {
            this.fragment = SupportMapFragment.newInstance();

            this.fragment.getMapAsync(this);

        }
        enableMyLocation();
    }

    /**
     * Runs once the map object exists. Only now can the location layer be switched on, and the
     * list fetched here is what first fills the markers.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        enableMyLocation();
        getList();
    }

    /**
     * If fine location is granted, turns on the map's location layer. Otherwise it asks for fine
     * and coarse location; the answer reaches the activity's onRequestPermissionsResult and from
     * there permissionGranted.
     */
    private void enableMyLocation() {
        try{
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                if(googleMap != null)
                    googleMap.setMyLocationEnabled(true);
            } else {

                ActivityCompat.requestPermissions(activity, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                }, MY_PERMISSIONS_REQUEST_READ_LOCATION);
            }
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

    public void connected(){
        isConnected = true;
        // Location is read first, so loadMarkers can compute distances from it. Before the map is
        // ready the list waits for onMapReady, which asks for it.
        setUpLocation();
        if (googleMap != null) getList();
    }
    /**
     * setUpLocation checks the permission again itself, so calling this after a denial changes
     * nothing.
     */
    public void permissionGranted(){
        setUpLocation();
    }

    /**
     * Either fine or coarse permission is enough to read the last known fix through the activity's
     * Google API client. The fix can be null, in which case the camera stays where it is and
     * loadMarkers leaves all distances at 0.
     */
    private void setUpLocation(){
        if( ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            location = LocationServices.FusedLocationApi.getLastLocation(activity.mGoogleApiClient);
            if(googleMap != null && location != null) {
                // The user's position is kept in myLocation, and the camera centres on it at zoom
                // 15.
                myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15));
            }
        }
    }
    LatLng myLocation;
}
