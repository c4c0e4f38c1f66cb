package welmetro.polcon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Activity that hosts Fragment must implement fragment's callback
     */
    OnFragmentInteractionListener mCallback;

    // UI References
    Button uploadBtn, submitBtn;
    EditText additionalInfo;
    Spinner typeSpinner, provinceSpinner, citySpinner;
    AutoCompleteTextView streetSpinner;
    View progressOverlay;
    /**
     * Request code for the image chooser. onActivityResult only accepts results that carry this
     * code.
     */
    private int PICK_IMAGE_REQUEST = 1;

    // Spinner helper elements
    JSONObject streetsJson;
    JSONObject json;
    /**
     * Kept in the same order as the province spinner's adapter, so a selected position indexes
     * straight into it.
     */
    String[] provinces;
    /**
     * Filled only by updateCities. updateStreets indexes it by the city spinner's position.
     */
    String[] cities;

    //Uploading images to Firebase Storage
    private Uri uri;

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private Context context;

    public SubmitFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SubmitFragment.
     */
    public static SubmitFragment newInstance(String param1, String param2) {
        SubmitFragment fragment = new SubmitFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_submit, container, false);


        typeSpinner = (Spinner) view.findViewById(R.id.spinner_type);
        provinceSpinner = (Spinner) view.findViewById(R.id.spinner_province);
        citySpinner = (Spinner) view.findViewById(R.id.spinner_city);
        streetSpinner = (AutoCompleteTextView) view.findViewById(R.id.spinner_street);
        additionalInfo = (EditText) view.findViewById(R.id.field_info);
        submitBtn = (Button) view.findViewById(R.id.btn_submit);
        progressOverlay = view.findViewById(R.id.progress_overlay);

        //Button for uploading an image
        uploadBtn = (Button) view.findViewById(R.id.btn_uploadImage);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The result comes back in onActivityResult. If nothing is picked, uri stays null
                // and SubmitTask sends the text alone.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
            }
        });


        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing focus makes both focus listeners below run their on-blur check and
                // notify the host, so a pending field error is set before the form is checked.
                streetSpinner.clearFocus();
                additionalInfo.clearFocus();

                // Check that form is submittable (street and info fields are valid)
                if (streetSpinner.getError() == null && additionalInfo.getError() == null && streetSpinner.getText().length() >= 3) {

                    // Disabled here so that another tap cannot start a second SubmitTask while
                    // this one is running.
                    submitBtn.setEnabled(false);


                    // Retrieve data from spinners, EditText field
                    final String separator = " - ", // -> for concatenating info
                            message = typeSpinner.getSelectedItem() + separator +
                                    provinceSpinner.getSelectedItem() + separator +
                                    citySpinner.getSelectedItem() + separator +
                                    streetSpinner.getText().toString() + separator +
                                    additionalInfo.getText();

                    // Initialize task, which will SUBMIT and send info to our backend
                    SubmitTask submitTask = new SubmitTask();

                    // Make submission
                    submitTask.execute(new Pair<>(SubmitFragment.this, message));

                    // Fades the overlay in from alpha 0 to 1 over 200 ms.
                    // SubmitTask.onProgressUpdate fades it back out.
                    animateView(progressOverlay, View.VISIBLE, 1, 200);


                } else {
                    // Otherwise just show error dialog
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle("Alert");
                    alertDialog.setMessage(getActivity().getResources()
                            .getString(R.string.txt_alertDialog));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }

            }
        });

        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // A Spinner also reports its first selection after layout, so this fills the city
                // list for the initial province too.
                updateCities();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Reloads the street suggestions from the asset file named after the current
                // province and city.
                updateStreets();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Set Listeners for TextFields for validation
        streetSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // mCallback is set in onAttach. The host activity gets the raw focus-change flag.
                mCallback.onTextViewFocused(hasFocus);

                if (!hasFocus) {
                    // On blur, it flags one character or fewer, and clears the error otherwise.
                    streetSpinner.setError(streetSpinner.getText().length() > 1 ? null :
                            getResources().getString(R.string.error_street));
                } else {
                    // On gaining focus, text of two characters or fewer after trimming keeps or
                    // sets the error. It is never cleared here.
                    if (streetSpinner.getText().toString().trim().length() <= 2)
                        streetSpinner.setError(getResources().getString(R.string.error_street));
                }
            }
        });

        additionalInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mCallback.onTextViewFocused(hasFocus);
                // On blur, text containing ".com" or "http" is flagged. Gaining focus clears the
                // error.
                if (!hasFocus) {
                    String temp = additionalInfo.getText().toString().trim();
                    if (temp.contains(".com") || temp.contains("http"))
                        additionalInfo.setError(getResources().getString(R.string.error_info));
                } else
                    additionalInfo.setError(null);
            }

        });
        //Set listeners ENDED

        parseJSON(view);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is the static Activity constant. A null intent or null data leaves any earlier
        // uri unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == getActivity().RESULT_OK
                && data != null && data.getData() != null) {
            uri = data.getData();
        }
    }


    /**
     * Reads the whole asset as text, 100 characters at a time. An IOException during reading is
     * logged and the text read so far is returned; an asset that can't be opened gives "".
     */
    private String getJSONString(Context ctx, String file) {
        String json = "";
        try {
            AssetManager assetman = ctx.getAssets();
            InputStream input = null;
            try {
                input = assetman.open(file);
            } catch (IOException ex) {
                ex.printStackTrace();
                return json;
            }

            // The reader, and with it the asset, is closed either way.
            try (InputStreamReader inputReader = new InputStreamReader(input)) {
                int readBytes = 0;
                char[] inputBuffer = new char[100];
                while ((readBytes = inputReader.read(inputBuffer)) > 0) {
                    String readString = String.copyValueOf(inputBuffer, 0, readBytes);
                    json += readString;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    public void parseJSON(View view) {

        // Starts as an empty object, so json is not null even when parsing the asset throws below.
        json = new JSONObject();
        JSONArray jprovinces, jcities;

        try {


            // Expected shape: {"provinces":[{"name":P},...], P:[{"name":C},...], ...}. Each
            // province name is also a key holding its cities.
            json = new JSONObject(getJSONString(getActivity().getApplicationContext(), "belgium.json"));

            //Get provinces from JSON object
            jprovinces = json.getJSONArray("provinces");

            //Convert JSONArray to String array
            provinces = JSONtoJavaArray(jprovinces);

            //Use the array to create Spinners (dropdowns)
            ArrayAdapter<String> provincesArrayAdapter = new ArrayAdapter<>
                    (getActivity(), R.layout.my_spinner_item, provinces);

            provinceSpinner.setAdapter(provincesArrayAdapter);


            //Get cities from the first province only
            jcities = json.getJSONArray(provinces[0]);

            //Convert JSONArray to String array
            String[] cities = JSONtoJavaArray(jcities);

            //Use the cities array to create Spinners (dropdowns)
            ArrayAdapter<String> citiesArrayAdapter = new ArrayAdapter<>
                    (getActivity(), R.layout.my_spinner_item, cities);

            // This cities is a local, so the field of the same name stays null until updateCities
            // runs.
            citiesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citySpinner.setAdapter(citiesArrayAdapter);


            //String array of Controls's types
            String[] types = {"FLITS", "ALCO", "ANDERE"};

            //Use the array to create Spinners (dropdowns)
            ArrayAdapter<String> typesArrayAdapter = new ArrayAdapter<>
                    (getActivity(), android.R.layout.simple_spinner_item, types);

            // Set on the provinces adapter after it was attached to provinceSpinner.
            // typesArrayAdapter keeps the default dropdown layout.
            provincesArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // These fixed values become the first part of the submitted message, e.g. "FLITS - P -
            // C - street - info".
            typeSpinner.setAdapter(typesArrayAdapter);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Updates our Cities Spinner on the SubmitFragment
    private void updateCities() {

        JSONArray jcities = null;

        try {
            // Relies on provinces having the same order as the province adapter. A missing key
            // leaves jcities null.
            jcities = json.getJSONArray(provinces[provinceSpinner.getSelectedItemPosition()]);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cities = JSONtoJavaArray(jcities);

        ArrayAdapter<String> citiesArrayAdapter = new ArrayAdapter<>
                (getActivity(), R.layout.my_spinner_item, cities);

        citySpinner.setAdapter(citiesArrayAdapter);
    }


    private void updateStreets() {

        // Builds the asset path "<province>/<city>.json", e.g. "P/C.json". The file is read as
        // {"C":["street",...]}, with plain strings rather than "name" objects.
        String cArray = getJSONString(getActivity(), provinceSpinner.getSelectedItem().toString() + "/" + cities[citySpinner.getSelectedItemPosition()] + ".json");

        // A city without a street file, or one that does not parse, gets no suggestions.
        JSONArray jstreets = new JSONArray();
        try {
            JSONObject obj = new JSONObject(cArray);
            jstreets = obj.getJSONArray(cities[citySpinner.getSelectedItemPosition()]);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] streets = new String[jstreets.length()];

        for (int i = 0; i < jstreets.length(); i++) {
            try {
                streets[i] = jstreets.get(i).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayAdapter<String> streetsArrayAdapter = new ArrayAdapter<>
                (getActivity(), R.layout.my_spinner_item, streets);

        streetSpinner.setAdapter(streetsArrayAdapter);
    }

    //Converts JSONArray of objects to a String array of their "name" values. helper function.
    private String[] JSONtoJavaArray(JSONArray jarray) {
        // If an element lacks "name", the loop stops there and that entry and all later entries
        // stay null.
        String[] array = new String[jarray.length()];

        try {
            for (int i = 0; i < jarray.length(); i++) {
                array[i] = jarray.getJSONObject(i).getString("name");
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return array;
    }

    /**
     * @param view         view being animated
     * @param toVisibility visiblity to animate to (note will be executed at start of animation for
     *                     animateIn, end of animation for animateOut
     * @param toAlpha      alpha to animate to
     * @param duration     how long animation should last
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha,
                                   int duration) {
        // Showing starts from alpha 0 and fades to toAlpha. Hiding always fades to 0 and ignores
        // toAlpha. The view is visible while the animation runs.
        boolean show = toVisibility == View.VISIBLE;
        if (show) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Applied only when the animation ends, so a fade-out stays visible until
                        // alpha reaches 0.
                        view.setVisibility(toVisibility);
                    }
                });
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host activity rather than the context argument.
        this.context = getActivity();
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Fails fast at attach time, so the focus listeners can call mCallback without a null
            // check.
            mCallback = (SubmitFragment.OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Must be implemented by the host activity. onTextViewFocused receives the focus-change flag
     * from both text fields.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);

        void onTextViewFocused(boolean textViewFocus);
    }
}
