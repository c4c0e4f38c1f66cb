/*
 * Fetches the page's posts through the Graph API, filters them by type, city and province, and
 * shows them in a pull-to-refresh RecyclerView with an empty placeholder row after every third
 * kept post. setTypeFilter, setProvinceFilter and setCityFilter record the spinner position, set
 * or clear their filter and, given a non-null value, reload; onDetach saves those positions to the
 * activity's preferences. The fragment also builds one full-screen popup whose views sit in static
 * fields, so the static initAttatchment, attachmentFound and initComments can fill it from a card
 * click. The image and the comments come from two separate asynchronous requests, and both answers
 * are dropped once another post has been opened. onCreateView must run before any of those static
 * methods.
 */
package welmetro.polcon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.widget.ShareButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PostsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PostsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from the arguments in onCreate; nothing else in this class reads them.
     */
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Set to the activity in onCreateView; the static image and comment code needs it for Picasso
     * and for the comment ArrayAdapter.
     */
    public static Context context;

    private RecyclerView recyclerView;
    private PostsAdapter postsAdapter;
    /**
     * The same list object is handed to every PostsAdapter built here and is cleared and refilled
     * in place by initList, so its size includes the placeholder rows.
     */
    private List<Post> posts = new ArrayList<>();

    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout loadingLayout;
    /**
     * Assigned in onAttach, which runs before onCreateView, so it is set when the adapters are
     * built.
     */
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private boolean loaded = false;
    /**
     * A filter takes part in the matching in initList only while its flag is true, whatever its
     * string field still holds.
     */
    boolean isTypeFilterSet = false, isCityFilterSet = false, isProvinceFilterSet = false;

    // popup post views
    LayoutInflater layoutInflater;
    View inflatedView;
    public static PopupWindow popupWindow;
    public static ShareButton shareBtn;
    public static Button confirmBtn, toggleComment;
    public static ImageView postImg;
    public static TextView imageError;
    public static ProgressBar imagebar;

    public static ViewFlipper flipper;
    public static Button toggleImage;

    public static ListView commentList;
    public static TextView commentError;
    public static ProgressBar commentbar;
    // The post whose popup was opened last; answers for any other post are dropped.
    private static Post shownPost;

    /**
     * margin is the popup's top offset and myHeight its height, both in pixels; they are set
     * together in onCreateView.
     */
    public static int margin, myHeight;

    String typeFilter;
    String provinceFilter;
    String cityFilter;

    /**
     * Spinner positions, kept only so onDetach can store them in the preferences.
     */
    private int typePosition = 0;
    private int provincePosition = 0;
    private int cityPosition = 0;

    /**
     * The activity's content root, used only as the window anchor for showAtLocation.
     */
    private static View popupAnchor;

    public PostsFragment() {
        // Required empty public constructor
    }

    /**
     * Both strings go into the arguments Bundle, so they are restored by onCreate even when the
     * system recreates the fragment.
     */
    public static PostsFragment newInstance(String param1, String param2) {
        PostsFragment fragment = new PostsFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_posts, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        // sharedPref is already set here, because onAttach runs before onCreateView.
        postsAdapter = new PostsAdapter(posts, getActivity(), sharedPref);
        recyclerView.setAdapter(postsAdapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshlayout);
        refreshLayout.setOnRefreshListener(this);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingLayout);
        if (!loaded) {
            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
        // Each new view starts a fresh fetch, so returning to this fragment reloads the posts with
        // the current filters.
        initList();


        // popupWindow for post imgview
        context = getActivity();
        inflatedView = inflater.inflate(R.layout.post_overlay, null, false);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The popup is shown at y = margin, so subtracting the same margin makes it end at the
        // bottom of the display: a display 800 pixels high at DENSITY_HIGH gives margin 48 and a
        // height of 752, from 48 to 800.
        myHeight = size.y;
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                margin = 24;
                myHeight -= 24;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                margin = 32;
                myHeight -= 32;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                margin = 48;
                myHeight -= 48;
                break;
            // Other densities take the high-density values.
            default:
                margin = 48;
                myHeight -= 48;
                break;
        }
        popupWindow = new PopupWindow(getActivity());
        popupWindow.setContentView(inflatedView);
        popupWindow.setWidth(size.x);
        popupWindow.setHeight(myHeight);
        // Being focusable lets the popup take input focus while it is shown.
        popupWindow.setFocusable(true);

        // bind the popup views from post_overlay
        flipper = (ViewFlipper) inflatedView.findViewById(R.id.viewFlipper);
        postImg = (ImageView) inflatedView.findViewById(R.id.post_picture);
        imageError = (TextView) inflatedView.findViewById(R.id.error_message);
        imagebar = (ProgressBar) inflatedView.findViewById(R.id.imagepb);
        toggleComment = (Button) inflatedView.findViewById(R.id.btn_toggle_comments);
        commentList = (ListView) inflatedView.findViewById(R.id.commentList);
        shareBtn = (ShareButton) inflatedView.findViewById(R.id.btn_share);
        confirmBtn = (Button) inflatedView.findViewById(R.id.btn_confirm);

        // The comments button flips forward with the bottom slide animations, and toggleImage
        // below flips back with the top ones.
        toggleComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipper.setInAnimation(getActivity(), R.anim.slide_in_from_bot);
                flipper.setOutAnimation(getActivity(), R.anim.slide_out_from_bot);
                flipper.showNext();
            }
        });

        commentError = (TextView) inflatedView.findViewById(R.id.comment_error_message);
        commentbar = (ProgressBar) inflatedView.findViewById(R.id.commentpb);

        toggleImage = (Button) inflatedView.findViewById(R.id.btn_toggle_image);
        // Any view attached to the activity window can serve as the anchor, and the content root
        // is always present once the activity has a layout.
        popupAnchor = getActivity().findViewById(android.R.id.content);
        toggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipper.setInAnimation(getActivity(), R.anim.slide_in_from_top);
                flipper.setOutAnimation(getActivity(), R.anim.slide_out_from_top);
                flipper.showPrevious();
            }
        });

        return view;

    }

    /**
     * The list is emptied and the adapter told at once, so no stale rows stay on screen while the
     * request is in flight.
     */
    private void initList() {
        posts.clear();
        postsAdapter.notifyDataSetChanged();

        final GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/polconvl/posts",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() == null) {
                            try {
                                JSONArray jsonposts = response
                                        .getJSONObject()
                                        .getJSONArray("data");
                                // A filter change while a request runs starts another one; each
                                // answer replaces the list, so no post is added twice.
                                posts.clear();
                                // A post must pass every filter that is set, and posts of type
                                // INFO are never kept. With only a city filter "X", a post whose
                                // city is "Y" is skipped even when its type matches.
                                for (int i = 0; i < jsonposts.length(); i++) {
                                    JSONObject obj = jsonposts.getJSONObject(i);
                                    Post post = new Post(
                                            obj.getString("message"),
                                            obj.getString("created_time"),
                                            obj.getString("id")
                                    );

                                    // FILTERING POSTS //

                                    if ( (!isTypeFilterSet || post.getType().equals(typeFilter)) &&
                                            (!isCityFilterSet || post.getCity().equals(cityFilter)) &&
                                            (!isProvinceFilterSet || provinceContainsCity(post.getCity())) &&
                                            !"INFO".equals(post.getType())
                                            ) {
                                        // The index is the post's position in the list,
                                        // placeholders included.
                                        post.setIndex(posts.size());
                                        posts.add(post);
                                        // insert an empty placeholder post after every few posts
                                        if ((posts.size()+1) % 4 == 0) posts.add(new Post());
                                    }
                                    // END OF FILTERING POSTS
                                }
                                listCompleted(0);  // 0 means no errors
                            } catch (NullPointerException n) {
                                // Reached also when provinceContainsCity cannot find the city
                                // spinner or its adapter, so the whole list then shows the failure
                                // text.
                                showErrorOnList();

                            }
                        catch (JSONException e) {
                            // unable to load posts
                            showErrorOnList();
                            }

                    }
                    else {
                            // some error occurred
                            showErrorOnList();
                        }
                }
        });

        // send the request
        Bundle parameters = new Bundle();
        // The request carries one parameter, since, given as relative text.
        parameters.putString("since", "3 hours ago");
        request.setParameters(parameters);
        request.executeAsync();

    }
    /**
     * Any code other than 0 shows the error view; only initList calls this, and always with 0.
     */
    public void listCompleted(int code) {
        try {
            if (code == 0) {

                postsAdapter.notifyDataSetChanged();

                //*** Reloading list ***//
                postsAdapter = new PostsAdapter(posts, getActivity(), sharedPref);
                // A new adapter over the same list makes the RecyclerView rebind every row, not
                // only the ones the notify above reports.
                recyclerView.setAdapter(postsAdapter);
                //*** End of reloading list ***//

                loadingLayout.setVisibility(View.GONE);
                // The toolbar counts the posts without the placeholders, one in every four rows:
                // 6 kept posts and 2 placeholders give 6.
                recyclerView.setVisibility(View.VISIBLE);

                ((ParentActivity) getActivity()).toolbar.setTitle((posts.size() - posts.size() / 4) + " " + getActivity().getString(R.string.txt_notifications));
            } else {
                // some error occurred
                showErrorOnList();
            }
        } catch (NullPointerException n) {
            // The refresh indicator is stopped after this, on the success path and the error path
            // alike.
            showErrorOnList();
        }
        refreshLayout.setRefreshing(false);
    }
    /**
     * Keeps the loading layout visible, hides its progress bar and shows the failure text. A pull
     * to refresh ends here too.
     */
    public void showErrorOnList() {
        TextView v = (TextView) loadingLayout.findViewById(R.id.loadingmessage);
        ProgressBar pb = (ProgressBar) loadingLayout.findViewById(R.id.posts_progressbar);
        // INVISIBLE rather than GONE keeps the progress bar's space, so the message does not jump
        // in the layout.
        pb.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        v.setVisibility(View.VISIBLE);

        v.setText("Unable to Fetch");
        refreshLayout.setRefreshing(false);
    }

    /**
     * Opens the popup at once, then loads the post's image and comments asynchronously. The card's
     * click has already reset the image and the bars; here an earlier post's comments and any of
     * its answers or image still on the way are dropped.
     * onCreateView must have run first so the popup and anchor exist.
     */
    public static void initAttatchment(final Post post) {
        shownPost = post;
        // Without this cancel, a slow image for the earlier post could still land in the shared
        // ImageView after the new post is shown.
        Picasso.with(context).cancelRequest(postImg);
        commentList.setAdapter(null);
        // Shown before any request is sent, so the popup appears with its progress bars while
        // image and comments load.
        popupWindow.showAtLocation(popupAnchor, Gravity.NO_GRAVITY, 0, margin);
        GraphRequest r = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + post.getId(),
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Identity check against the last opened post; an answer for a post that
                        // has since been replaced changes nothing.
                        if (post != shownPost) return;
                        try {
                            // Line breaks are stripped from the raw body before parsing. The image
                            // URL is read from attachments.data[0].media.image.src, and any
                            // missing key or an empty data array throws JSONException and shows
                            // "no image".
                            String URL = new JSONObject(response.getRawResponse().replaceAll("[\r\n]+", "")).getJSONObject("attachments")
                                    .getJSONArray("data")
                                    .getJSONObject(0)
                                    .getJSONObject("media")
                                    .getJSONObject("image")
                                    .getString("src");
                            attachmentFound(true, URL);

                        } catch (NullPointerException | JSONException n) {
                            attachmentFound(false, "no image");
                        }
                    }
                }
        );

        // send the query
        Bundle params = new Bundle();
        // Only the attachments field is asked for, which is all the parse above reads.
        params.putString("fields", "attachments");
        r.setParameters(params);

        r.executeAsync();

        // The comments request runs alongside the image request, and the two answers may come back
        // in either order.
        initComments(post); // fire comments request, in PostsFragment method

    }
    /**
     * When success is false, url is not loaded; the bar is hidden and the error text shown
     * instead.
     */
    public static void attachmentFound(boolean success, String url) {
        if (success) {
            // The onError path hides the image and shows the error text but leaves imagebar as it
            // is.
            Picasso.with(context)
                    .load(url)
                    .into(postImg, new Callback() {
                        @Override
                        public void onSuccess() {
                            imagebar.setVisibility(View.GONE);
                            imageError.setVisibility(View.GONE);
                            postImg.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            postImg.setVisibility(View.GONE);
                            imageError.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // couldnt get attachment
            imagebar.setVisibility(View.GONE);
            postImg.setVisibility(View.GONE);
            imageError.setVisibility(View.VISIBLE);
        }
    }
    /**
     * GET /{post id}/comments; the answer fills the shared comment list unless another post has
     * been opened since.
     */
    public static void initComments(final Post post) {
        GraphRequest r = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + post.getId() + "/comments",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (post != shownPost) return;
                        try
                        {
                            // get the array of the replies
                            String raw = response.getRawResponse().replaceAll("[\r\n]+", "");
                            JSONArray jsonarray = new JSONObject(raw).getJSONArray("data");

                            // add each formatted reply to array
                            ArrayList<String> array = new ArrayList<String>();
                            // An empty data array is thrown on purpose, so a post with no comments
                            // shows the same error view as a failed parse.
                            if (jsonarray.length() == 0) throw new NullPointerException();  // jump to catch statement
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject reply = jsonarray.getJSONObject(i);
                                // A reply without a from object or a name throws JSONException,
                                // and then no comment of that post is listed.
                                String name = reply.getJSONObject("from").getString("name");
                                String comment = reply.getString("message");
                                // Name and message are joined by the literal word "separator" and
                                // split on it again in getView: text1 gets the name, text2 the
                                // message, which may be empty.
                                array.add(name + "separator" + comment);
                            }

                            // display array in listview
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                    context,
                                    android.R.layout.simple_list_item_2,
                                    android.R.id.text1,
                                    array
                            ) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                                    TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                                    text1.setText(getItem(position).toString().split("separator")[0]);
                                    // The -1 limit keeps a trailing empty piece: "Ann" +
                                    // "separator" + "" splits into ["Ann", ""], while without the
                                    // limit the result would be ["Ann"] and index 1 would throw.
                                    text2.setText(getItem(position).toString().split("separator", -1)[1]);
                                    return view;
                                }
                            };

                            // Replacing the adapter drops any list left from a post whose answer
                            // came back earlier.
                            commentList.setAdapter(adapter);
                            commentbar.setVisibility(View.GONE);
                            commentList.setVisibility(View.VISIBLE);
                            commentError.setVisibility(View.GONE);

                        } catch (NullPointerException | JSONException n) {
                            // error parsing
                            commentbar.setVisibility(View.GONE);
                            commentList.setVisibility(View.GONE);
                            commentError.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
        r.executeAsync();
    }
    /**
     * Only the type and city flags are cleared; the province filter stays, and the list is not
     * reloaded until the next initList.
     */
    public void resetFilters() {
        isTypeFilterSet = false;
        isCityFilterSet = false;
    }

    public void setTypeFilter(String t, int i) {
        typePosition = i;
        // The spinner's placeholder text txt_spinneritem0 means no type filter; typeFilter keeps
        // its old value but is ignored while the flag is false.
        if (t.equals(getActivity().getResources().getString(R.string.txt_spinneritem0))) {
            isTypeFilterSet = false;
        } else {
            isTypeFilterSet = true;
            typeFilter = t;
        }
        initList();
    }
    /**
     * Uses the city spinner's current entries as the province's cities, so it gives the right
     * answer only while that spinner holds the chosen province's list.
     */
    public boolean provinceContainsCity(String given) {
        boolean containsCity = false;
        Spinner citySpinner = (Spinner) getActivity().findViewById(R.id.filter_spinner_city);
        SpinnerAdapter adapter = citySpinner.getAdapter();

        // Starts at index 1, skipping the spinner's first entry. With entries [first, "A", "B"],
        // the city "B" gives true and "C" gives false.
        for (int i = 1; i < adapter.getCount(); i++) {
            String item = adapter.getItem(i).toString();
            if (given.equals(item)) {
                containsCity = true;
                break;
            }
        }
        return containsCity;
    }
    public void setProvinceFilter(String p, int i) {
        // The position is stored even for a null value, but only a non-null value changes the flag
        // and reloads.
        provincePosition = i;
        if (p != null) {
            if (p.equals(getActivity().getResources().getString(R.string.txt_spinneritem0))) {
                isProvinceFilterSet = false;
            } else {
                isProvinceFilterSet = true;
                provinceFilter = p;
            }
            initList();
        }
    }
    public void setCityFilter(String c, int i) {
        // Same rules as setProvinceFilter: a null value records the position and leaves the filter
        // and the list unchanged.
        cityPosition = i;
        if (c != null) {
            if (c.equals(getActivity().getResources().getString(R.string.txt_spinneritem0))) {
                isCityFilterSet = false;
            } else {
                isCityFilterSet = true;
                cityFilter = c;
            }
            initList();
        }
    }

    /**
     * A null argument leaves that filter unchanged. This does not reload the list. The settings
     * screen calls it while this fragment is detached, so the placeholder text comes from the
     * activity.
     */
    public void setFilters(String mtype, String mcity) {
        if (mtype != null) {
            if (!mtype.equals(ParentActivity.context.getString(R.string.txt_spinneritem0))) {
                typeFilter = mtype;
                isTypeFilterSet = true;
            } else {
                isTypeFilterSet = false;
            }
        }
        if (mcity != null) {
            if (!mcity.equals(ParentActivity.context.getString(R.string.txt_spinneritem0))) {
                cityFilter = mcity;
                isCityFilterSet = true;
            } else {
                isCityFilterSet = false;
            }
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The preferences belong to the hosting activity and are private to the app; the editor is
        // kept in a field.
        sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        editor = sharedPref.edit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stores the three spinner positions under their keys; apply writes them in the background
        // without blocking detach.
        SharedPreferences.Editor mEditor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        mEditor.putInt("type_filter", typePosition);
        mEditor.putInt("province_filter", provincePosition);
        mEditor.putInt("city_filter", cityPosition);
        mEditor.apply();
        mListener = null;
    }

    @Override
    public void onRefresh() {
        // The list stays hidden until listCompleted makes it visible again; on failure
        // showErrorOnList shows the loading layout with its message instead.
        recyclerView.setVisibility(View.GONE);
        posts.clear();
        initList();
    }

    /**
     * Allows an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
