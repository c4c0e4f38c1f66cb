/*
 * Loads the page's posts from the Graph API each time the fragment's view is created, and shows
 * only the INFO posts in a two-line list. The request runs asynchronously, and its callback does
 * all the work: it turns every entry of the answer's data array into a Post, keeps the INFO ones
 * and installs an adapter that shows each post's text and age. Any failure while reading the
 * answer clears the adapter and shows the error text instead, so a list from an earlier visit
 * never stays on screen after a failed reload.
 */
package welmetro.polcon;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The News screen: the page's INFO posts, which PostsFragment drops from its list, each with its
 * text and how long ago it was posted. A failed request shows the news error text.
 */
public class NewsFragment extends ListFragment {

    public NewsFragment() {
        // Required empty public constructor
    }

    /**
     * Every new view loads the page's feed again.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No fields or paging parameters are passed, so the answer holds the Graph API's default
        // first page of posts.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/polconvl/posts",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        // The screen may have been left while the request ran.
                        if (!isAdded()) return;
                        try {
                            // getJSONObject() is null when the request failed.
                            JSONArray jsonposts = response.getJSONObject().getJSONArray("data");
                            List<Post> news = new ArrayList<>();
                            // Every entry must have message, created_time and id. getString throws
                            // JSONException when one is missing, which sends the whole list to the
                            // error path rather than skipping that entry.
                            for (int i = 0; i < jsonposts.length(); i++) {
                                JSONObject obj = jsonposts.getJSONObject(i);
                                Post post = new Post(
                                        obj.getString("message"),
                                        obj.getString("created_time"),
                                        obj.getString("id")
                                );
                                // The literal comes first in the comparison, so a post whose type
                                // is null is skipped instead of throwing.
                                if ("INFO".equals(post.getType())) news.add(post);
                            }
                            // simple_list_item_2 has two TextViews. Naming text1 lets the base
                            // adapter fill it with toString, which getView then overwrites with
                            // getInfo, and it puts getTime into text2.
                            setListAdapter(new ArrayAdapter<Post>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, news) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = super.getView(position, convertView, parent);
                                    ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getInfo());
                                    ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getTime());
                                    return view;
                                }
                            });
                        } catch (NullPointerException | JSONException e) {
                            // With a null adapter the list is empty, so its empty view with the
                            // error text is what shows. setListShown(true) hides the
                            // ListFragment's progress indicator, because no adapter was set that
                            // would reveal the list.
                            setListAdapter(null);
                            setEmptyText(getString(R.string.txt_news_error));
                            setListShown(true);
                        }
                    }
                }).executeAsync();
    }
}
