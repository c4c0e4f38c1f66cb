/*
 * Hosts the app's screens in one fragment container: a posts list with filter spinners, a submit
 * form, a map of markers, a news feed and settings. The footer buttons switch screens through the
 * view*Fragment methods. Each of these records currentFragment, so repeated taps are ignored and
 * Back knows which screen is shown. The Google API client is connected only when the map opens and
 * is disconnected when switching to posts, news or submit, and in onStop. Its connection and the
 * permission results are passed on to MapManager. The spinners are filled from a bundled JSON
 * asset and restored from preferences. They send choices to the posts screen only after the user
 * has interacted.
 */
package welmetro.polcon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentActivity extends AppCompatActivity implements SubmitFragment.OnFragmentInteractionListener, View.OnClickListener, GoogleApiClient.ConnectionCallbacks{

    /**
     * Built once in onCreate but not connected there. viewMapFragment connects it, and MapManager
     * reads the last location through it.
     */
    public GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    private AdView mAdView;
    View parentView;
    LinearLayout filterControls;
    LinearLayout footer;
    Button reportBtn;
    Button listBtn;
    Button mapBtn;
    Button newsBtn;
    Spinner typeSpinner;
    Spinner provinceSpinner;
    Spinner citySpinner;
    Toolbar toolbar;
    /**
     * Set to this activity in onCreate, so it refers to the most recently created instance.
     */
    public static Context context;

    SubmitFragment submitFragment;
    PostsFragment postsFragment;
    NewsFragment newsFragment;
    /**
     * The screen now in the container. onClick compares against it to skip reloading the current
     * screen, and onBackPressed uses it to choose how Back behaves.
     */
    private Fragments currentFragment;

    MapManager map;

    boolean fragmentsAdded = false;
    private enum Fragments{
        POSTS,
        SUBMIT,
        MAP,
        NEWS,
        SETTINGS
    }

    //province json
    String[] provinces;
    /**
     * Like provinces, this holds a placeholder at index 0 and names after it, so a spinner
     * position indexes either array directly.
     */
    String[] cities;
    /**
     * The parsed asset: a "provinces" array of objects that each have a "name", plus one key per
     * province name whose array lists that province's cities.
     */
    JSONObject json;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent);

        context = this;

        // Initializes the Facebook SDK only when an earlier start has not already done so.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        mAdView = (AdView) findViewById(R.id.adView_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("PolCon");
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        parentView = findViewById(R.id.parent_view);
        footer = (LinearLayout) findViewById(R.id.footer_layout);

        listBtn = (Button) findViewById(R.id.nav_list);
        mapBtn = (Button) findViewById(R.id.nav_map);
        reportBtn = (Button) findViewById(R.id.nav_report);
        newsBtn = (Button) findViewById(R.id.nav_news);

        filterControls = (LinearLayout) findViewById(R.id.filter_controls);
        typeSpinner = (Spinner) filterControls.findViewById(R.id.filter_spinner_type);
        provinceSpinner = (Spinner) filterControls.findViewById(R.id.filter_spinner_province);
        citySpinner = (Spinner) filterControls.findViewById(R.id.filter_spinner_city);

        listBtn.setOnClickListener(this);
        reportBtn.setOnClickListener(this);
        mapBtn.setOnClickListener(this);
        newsBtn.setOnClickListener(this);

        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the placeholder, so the city list is rebuilt only when a real
                // province is chosen.
                if(i != 0) {
                    updateCities();
                }
                // Selections made by code before the first touch, such as adapters being set or
                // saved choices being restored, are not passed to the posts screen.
                if(userIsInteracting && postsFragment != null){
                    postsFragment.setProvinceFilter(adapterView.getItemAtPosition(i).toString(),i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(userIsInteracting && postsFragment != null){
                    postsFragment.setTypeFilter(adapterView.getItemAtPosition(i).toString(),i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(userIsInteracting && postsFragment != null){
                    postsFragment.setCityFilter(adapterView.getItemAtPosition(i).toString(),i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The adapters must exist before viewPostsFragment restores the saved spinner positions,
        // so parsing comes first.
        parseJSON();
        viewPostsFragment();
        currentFragment = Fragments.POSTS;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_settings:

                // Settings gets a new fragment each time and has no footer button, so the footer
                // highlight stays as it was.
                SettingsFragment fg = new SettingsFragment();
                fg.setActivity(this);
                currentFragment = Fragments.SETTINGS;
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fg).commit();


                break;

            default:
                result =  super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onStop() {
        // Disconnects the location client whenever the activity is no longer visible.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // On the posts screen an open popup is closed instead of finishing, and its views are
        // reset: bars and content visible, error views hidden. Other screens get the default.
        if(currentFragment == Fragments.POSTS){
            if(PostsFragment.popupWindow != null && PostsFragment.popupWindow.isShowing()){
                PostsFragment.popupWindow.dismiss();
                PostsFragment.postImg.setImageDrawable(null);
                PostsFragment.imagebar.setVisibility(View.VISIBLE);
                PostsFragment.postImg.setVisibility(View.VISIBLE);
                PostsFragment.imageError.setVisibility(View.GONE);
                PostsFragment.commentbar.setVisibility(View.VISIBLE);
                PostsFragment.commentList.setVisibility(View.VISIBLE);
                PostsFragment.commentError.setVisibility(View.GONE);
            }else {
                finish();
            }
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Each visit builds a new MapManager and with it a new map fragment. map is assigned before
     * connect, so onConnected can hand the connection over to it. The toolbar shows the loading
     * title until loadMarkers replaces it with the post count.
     */
    private void viewMapFragment(){

        filterControls.setVisibility(View.GONE);

        map = new MapManager(this);

        fragmentsAdded = true;
        mGoogleApiClient.connect();

        // The constructor has already created the fragment, so this call only runs the location
        // permission check again.
        map.validateFragment();

        toolbar.setTitle(getString(R.string.txt_map_loading));

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, map.fragment)
                .commit();
        currentFragment = Fragments.MAP;
    }

    /**
     * Leaves the map: the client is disconnected, the marker controls are hidden, and queued "map"
     * requests are cancelled so that a late response does not redraw markers.
     */
    private void viewPostsFragment(){

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        if(map != null){
            map.markerControls.setVisibility(View.GONE);
            map.getRequestQueue().cancelAll("map");
        }

        filterControls.setVisibility(View.VISIBLE);

        // The posts fragment is created once and reused on later visits, unlike the map, which is
        // rebuilt each time.
        if(postsFragment == null){
            postsFragment = new PostsFragment();
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, postsFragment)
                .commit();

        // Restores the stored filter positions, defaulting to 0 (the placeholder) when nothing is
        // stored; the selection is set without animation.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        typeSpinner.setSelection(pref.getInt("type_filter", 0),false);
        provinceSpinner.setSelection(pref.getInt("province_filter", 0),false);
        citySpinner.setSelection(pref.getInt("city_filter", 0),false);

        currentFragment = Fragments.POSTS;
    }

    /**
     * Takes the same steps to leave the map as viewPostsFragment; the news fragment is created
     * once and reused.
     */
    private void viewNewsFragment(){
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        if(map != null){
            map.markerControls.setVisibility(View.GONE);
            map.getRequestQueue().cancelAll("map");
        }

        filterControls.setVisibility(View.GONE);

        if(newsFragment == null){
            newsFragment = new NewsFragment();
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, newsFragment)
                .commit();
        toolbar.setTitle(getString(R.string.nav_news));
        currentFragment = Fragments.NEWS;

    }

    private void viewSubmitFragment(){
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        if(map != null){
            map.markerControls.setVisibility(View.GONE);
            map.getRequestQueue().cancelAll("map");
        }

        filterControls.setVisibility(View.GONE);

        // The submit fragment is created once and reused on later visits.
        if(submitFragment == null){
            submitFragment = new SubmitFragment();
            fragmentsAdded = true;
        }
        toolbar.setTitle(getString(R.string.txt_submit_title));
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, submitFragment)
                .commit();
        currentFragment = Fragments.SUBMIT;
    }

    /**
     * Passes the connection to MapManager.connected, which reads the location and fetches the
     * list. Before any map has been opened, nothing happens.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if( map != null){
            map.connected();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A footer button acts only if its screen is not already shown. It then gets the accent
     * colour, the previously highlighted button goes back to the selector drawable, and
     * prevSelection moves to it. Tapping Map twice therefore loads the map only once.
     */
    @Override
    public void onClick(View view) {
        if(view == listBtn){
            if(currentFragment != Fragments.POSTS) {
                viewPostsFragment();
                listBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                if(prevSelection != null){
                    prevSelection.setBackgroundResource(R.drawable.navigation_selector);
                }
                prevSelection = listBtn;
            }
        }else if(view == mapBtn){
            if(currentFragment != Fragments.MAP){
                mapBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                if(prevSelection != null){
                    prevSelection.setBackgroundResource(R.drawable.navigation_selector);
                }
                prevSelection = mapBtn;
                viewMapFragment();
            }
        } else if(view == reportBtn){
            if(currentFragment != Fragments.SUBMIT){
                viewSubmitFragment();
                reportBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                if(prevSelection != null){
                    prevSelection.setBackgroundResource(R.drawable.navigation_selector);
                }
                prevSelection = reportBtn;
            }
        }else if(view == newsBtn){
            if(currentFragment != Fragments.NEWS){
                newsBtn.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                if(prevSelection != null){
                    prevSelection.setBackgroundResource(R.drawable.navigation_selector);
                }
                prevSelection = newsBtn;
                viewNewsFragment();
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
    /**
     * Hides the footer while a text field in the submit form has focus and shows it again when the
     * focus leaves.
     */
    @Override
    public void onTextViewFocused(boolean isFocused) {
        if(isFocused){
            footer.setVisibility(View.GONE);
        }else {
            footer.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Every permission result is passed on, whatever its request code or outcome. MapManager
     * checks the permission again before reading the location, so a denial has no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(map != null){
            map.permissionGranted();
        }
    }

    /**
     * The footer button currently highlighted; it stays null until the first footer tap.
     */
    Button prevSelection;

    /**
     * Called on any touch, key or trackball event. Once set, the flag stays true for the rest of
     * this activity, which lets the spinner listeners tell user choices from choices made by code.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userIsInteracting = true;
    }
    private boolean userIsInteracting;

    /**
     * Reads assets/belgium.json, fills the province spinner and sets a fixed type list with the
     * placeholder first. A JSON error skips the adapters that have not been set yet. For example,
     * provinces A and B become [placeholder, A, B].
     */
    public void parseJSON(){
        try{
            json = new JSONObject(getJSONString(getApplicationContext(),"belgium.json"));

            JSONArray jprovinces = json.getJSONArray("provinces");
            provinces = JSONtoJavaArray(jprovinces);
            Log.d("ARRAY",provinces.toString());
            ArrayAdapter<String> provincesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, provinces);
            provincesArrayAdapter.setDropDownViewResource(R.layout.my_spinner_item);
            provinceSpinner.setAdapter(provincesArrayAdapter);

            // provinces[1] is the first real province, so the city spinner starts filled even
            // while the province spinner shows the placeholder.
            JSONArray jcities = json.getJSONArray(provinces[1]);
            cities = JSONtoJavaArray(jcities);
            Log.d("ARRAY",cities.toString());
            ArrayAdapter<String> citiesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cities);
            citiesArrayAdapter.setDropDownViewResource(R.layout.my_spinner_item);
            citySpinner.setAdapter(citiesArrayAdapter);

            final String[] types ={getResources().getString(R.string.txt_spinneritem0),"FLITS","ALCO","ANDERE"};
            ArrayAdapter<String> typesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
            typesArrayAdapter.setDropDownViewResource(R.layout.my_spinner_item);
            typeSpinner.setAdapter(typesArrayAdapter);

        }catch(JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Uses the selected province's name as a key into json; for example, position 2 with provinces
     * [placeholder, A, B] reads key "B". At position 0 the cities array is left unchanged.
     */
    private void updateCities(){
        JSONArray jcities = null;
        try {
            jcities = json.getJSONArray(provinces[provinceSpinner.getSelectedItemPosition()]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(provinceSpinner.getSelectedItemPosition() != 0){
            cities = JSONtoJavaArray(jcities);
        }

        ArrayAdapter<String> citiesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cities);
        // A new adapter resets the city selection. Before the first touch this is the saved
        // province coming back, so its saved city comes back with it.
        citySpinner.setAdapter(citiesArrayAdapter);
        if(!userIsInteracting){
            citySpinner.setSelection(getPreferences(MODE_PRIVATE).getInt("city_filter", 0),false);
        }
    }

    private String getJSONString(Context context,String file) {

        String str = "";
        try {
            AssetManager assetManager = context.getAssets();
            InputStream in = null;

            try {
                in = assetManager.open(file);
            }
            catch (IOException e) {

                e.printStackTrace();
            }



            // Reads the asset in chunks of 100 chars. On a read error, the text read so far is
            // returned. The reader, and with it the asset, is closed either way.
            try (InputStreamReader isr = new InputStreamReader(in)) {
                char [] inputBuffer = new char[100];
                int charRead;

                // read returns -1 at the end of the stream, which ends the loop; a 250-char file
                // is read as chunks of 100, 100 and 50 chars.
                while ((charRead = isr.read(inputBuffer))>0)
                {
                    String readString = String.copyValueOf(inputBuffer, 0, charRead);
                    str += readString;
                }
                return str;
            }


        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return str;
    }

    /**
     * Builds an array one longer than the JSON array. Index 0 holds the placeholder text and index
     * i holds the "name" of object i-1, so 3 provinces give 4 entries. On a JSON error the
     * remaining entries stay null.
     */
    private String[] JSONtoJavaArray( JSONArray jarray){
        String[] array = new String[jarray.length()+1];
        try{
            array[0] = getResources().getString(R.string.txt_spinneritem0);
            for (int i = 1; i < jarray.length()+1; i++) {
                array[i] = jarray.getJSONObject(i - 1).getString("name");
            }
        }catch(JSONException je){
            je.printStackTrace();
        }
        return array;
    }
}
