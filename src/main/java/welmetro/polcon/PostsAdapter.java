package welmetro.polcon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

/**
 * The PostsAdapter shows every post on the PostsFragment(), with only some info in each card,
 * like the type, city and time. This adapter also handles some click events.
 */

public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Post> posts;
    private Context context;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    int selectedPos;

    public PostsAdapter(List<Post> posts, Context context, SharedPreferences sharedPref) {
        this.posts = posts;
        this.context = context;
        this.sharedPref = sharedPref;
        // sharedPref must not be null, because the editor is created here once.
        this.editor = sharedPref.edit();
    }

    @Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        // Because getItemViewType returns the position, this is the same (position + 1) % 4 test
        // onCreateViewHolder uses, so the cast matches the holder it created.
        if ((adapterPosition + 1) % 4 == 0) {
            AdHolder adHolder = (AdHolder) viewHolder;
            AdRequest request = new AdRequest.Builder().build();
            adHolder.ad.loadAd(request);
        }
		else if (posts != null) {
			final ViewHolder mViewHolder = (ViewHolder) viewHolder;
				//get the Post object at this position
				final int position = viewHolder.getLayoutPosition();
				final Post post = posts.get(position);

				if (post.isRegular) {
					//fill the TextViews for this post
					if(post.getType().equals("ANDERE")){
						mViewHolder.typeView.setText("ANDERE");
						mViewHolder.typeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
					}else if(post.getType().equals("ALCO")){
						mViewHolder.typeView.setText(post.getType());
						mViewHolder.typeView.setBackgroundResource(R.drawable.circle_bg_blue);
						mViewHolder.cityView.setTextColor(ContextCompat.getColor(context, R.color.colorBlueAccent));
						mViewHolder.timeView.setTextColor(ContextCompat.getColor(context, R.color.colorBlueAccent));
					}else {
						mViewHolder.typeView.setText(post.getType());
					}
					mViewHolder.cityView.setText(post.getCity());
				}else {
					// For any other type the badge is hidden and the first word of the message
					// goes in the city slot.
					mViewHolder.typeView.setVisibility(View.GONE);
					mViewHolder.cityView.setText(post.getType());
				}
				mViewHolder.streetView.setText(post.getInfo()+" "+post.getSite());
				Linkify.addLinks(mViewHolder.streetView, Linkify.WEB_URLS);
			    mViewHolder.timeView.setText(post.getTime());

				//set onClick listener for each post
				mViewHolder.layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// selectedPos is read later by the share link and the confirm dialog, so
						// both act on the last clicked card.
						selectedPos=mViewHolder.getLayoutPosition();
						//set all visibility of ImageBar, CommentBar back to default
						PostsFragment.imagebar.setVisibility(View.VISIBLE);
						PostsFragment.postImg.setVisibility(View.VISIBLE);
						PostsFragment.imageError.setVisibility(View.GONE);
						PostsFragment.postImg.setImageDrawable(null);
						PostsFragment.commentbar.setVisibility(View.VISIBLE);
						PostsFragment.commentList.setVisibility(View.VISIBLE);
						PostsFragment.commentError.setVisibility(View.GONE);

						// The share link is the selected post's.
						ShareLinkContent content = new ShareLinkContent.Builder()
								.setContentUrl(Uri.parse("https://www.facebook.com/examplepage/posts/" + posts.get(selectedPos).getId()))
								.build();
						PostsFragment.shareBtn.setShareContent(content);

						PostsFragment.initAttatchment(post);
					}
				});

				//set the confirm action if post is not yet handled
				if (!post.isHandled()) {
					// The comment target uses selectedPos, not the post being bound. The fragment's
					// shared confirm button is overwritten on every bind of an unhandled post.
					PostsFragment.confirmBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//input field for the comment, one for each confirm dialog
							final EditText input = new EditText(context);
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							input.setLayoutParams(lp);

							new AlertDialog.Builder(context).setTitle(R.string.btn_confirm).setMessage(R.string.txt_confirmDialog).setIcon(R.drawable.com_facebook_button_icon_blue).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Bundle params = new Bundle();
									params.putString("message", input.getText().toString());

									// Posts the typed text as a comment on the selected post
									// through the Graph API, using the current access token.
									new GraphRequest(
											AccessToken.getCurrentAccessToken(),
											"/"+posts.get(selectedPos).getId()+"/comments",
											params,
											HttpMethod.POST,
											new GraphRequest.Callback() {
												public void onCompleted(GraphResponse response) {
												}
											}).executeAsync();

								}
							}).setNegativeButton(R.string.btn_no, null).setView(input).show();

						}
					});
				}
				//redraw the card
				mViewHolder.cardView.invalidate();

		}
    }

    @Override
    public int getItemCount() {
        // Null posts, as left by the no-argument constructor, give an empty list.
        return (posts != null) ? posts.size() : 0;
    }

    /*
    Check by number of the position on the view if it has to be a Post or an Ad View
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is the position here, so slots 3, 7, 11 and so on inflate the ad card.
        return ((viewType + 1) % 4 == 0) ?
                new AdHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_ad, viewGroup, false)) :
                new ViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.card_post1, viewGroup, false));

    }

    @Override
    public int getItemViewType(int position) {
        // Making each position its own view type hands the position to onCreateViewHolder. It also
        // keeps holders from being reused between positions.
        return position;
    }

    public PostsAdapter() {

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView cityView;
        private TextView streetView;
        private TextView typeView;
        private TextView timeView;
        private LinearLayout layout;
        private CardView cardView;
        private NativeExpressAdView ad;
        private View spaceView;

        public ViewHolder(View view) {
            super(view);

            cityView = (TextView) view.findViewById(R.id.city_heading);
            streetView = (TextView) view.findViewById(R.id.street_heading);
            typeView = (TextView) view.findViewById(R.id.type_icon);
            timeView = (TextView) view.findViewById(R.id.time_card);
            layout = (LinearLayout) view.findViewById(R.id.post_layout);
            cardView = (CardView) view.findViewById(R.id.card);
        }
    }

    //AdHolder for the post card that contains an ad.
    public class AdHolder extends RecyclerView.ViewHolder {
        private NativeExpressAdView ad;

        public AdHolder(View view) {
            super(view);
            ad=(NativeExpressAdView)view.findViewById(R.id.adView);
        }

    }
}
