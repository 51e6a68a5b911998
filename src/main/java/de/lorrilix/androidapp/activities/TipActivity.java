/*
 * Runs the screen for one tip. onCreate finds the views, wires the rating, picture and button
 * listeners, sets tipId from the intent, and then starts the tip and comment requests with this
 * activity as delegate. processFinish branches on the call id. On the tip reply it rebuilds the
 * picture list and calls showTip again, so showTip is the one place where the tip's views are
 * filled. The fields tipId and images are shared by the request URLs, the listeners and the
 * picture viewer, so tipId has to be set before any request is built or any button is pressed.
 */
package de.lorrilix.androidapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.okhttp.FormEncodingBuilder;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.adapter.CommentAdapter;
import de.lorrilix.androidapp.data.CommentItem;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.data.Parser;
import de.lorrilix.androidapp.data.TileItem;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows one tip with its comments. A tile hands over the whole tip, which is shown at once; with
 * "loadAsync" or the push action only the id arrives and the screen stays empty until the tip is
 * loaded. Either way the tip and its comments are then fetched, and every request reports back to
 * processFinish, where the call id tells the replies apart.
 */
public class TipActivity extends MasterActivity implements AsyncResponse {

    /**
     * Kept as a field because inside the anonymous listeners below, 'this' is the listener and not
     * the activity.
     */
    private TipActivity thisActivity = this;
    /**
     * All requests use this one delegate, so every reply, whatever its call id, arrives in
     * processFinish.
     */
    private AsyncResponse delegate = this;
    private MuttiApplication app;

    private ProgressBar progressView;
    private LinearLayout contentView;
    private TextView headingView;
    private TextView articleView;
    private TextView authorView;
    private TextView dateView;
    private RatingBar ratingView;
    private TextView votesView;
    private TextView commentCountView;
    private ImageView imageView;
    private RecyclerView commentsView;
    private CommentAdapter commentAdapter;

    /**
     * Set exactly once in onCreate, before any request is built. It is -1 when the int extra is
     * absent, and that value then goes into the URLs and form bodies.
     */
    private int tipId;
    // File names of the tip's pictures, for the gallery.
    private ArrayList<String> images = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip);

        app = (MuttiApplication) getApplication();

        // toolbar is inherited from MasterActivity. showTip recolours it, so it must be assigned
        // before the tile branch below calls showTip.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        super.setupDrawer();

        // The light version shows the banners, the ad inside the tip and every 20th time an
        // interstitial.
        if (MuttiTools.isLightVersionOfApp(this)) {
            super.enableAds(true);
        }

        // Every view must be looked up before showTip, which the tile branch still calls inside
        // onCreate.
        progressView = (ProgressBar) findViewById(R.id.tip_progress);
        contentView = (LinearLayout) findViewById(R.id.tip_content);
        headingView = (TextView) findViewById(R.id.tip_heading);
        articleView = (TextView) findViewById(R.id.tip_article);
        authorView = (TextView) findViewById(R.id.tip_author);
        dateView = (TextView) findViewById(R.id.tip_date);
        ratingView = (RatingBar) findViewById(R.id.tip_rating);
        votesView = (TextView) findViewById(R.id.tip_votes);
        commentCountView = (TextView) findViewById(R.id.tip_comment_count);
        imageView = (ImageView) findViewById(R.id.tip_image);

        commentsView = (RecyclerView) findViewById(R.id.tip_comments);
        commentsView.setLayoutManager(new LinearLayoutManager(this));
        commentsView.setNestedScrollingEnabled(false);
        // The adapter starts empty and is filled only when the COMMENTS_OF_TIP reply arrives.
        commentAdapter = new CommentAdapter(this);
        commentsView.setAdapter(commentAdapter);

        Intent intent = getIntent();
        String title = intent.getStringExtra("fragment_title");
        // Without a "fragment_title" extra, the generic tip string is used as the title.
        setTitle(title != null ? title : getResources().getString(R.string.cat_tip));

        // A push notification carries the id as a String under its own key.
        if (Constants.INTENT_NOTIFICATION_TIP.equals(intent.getAction())) {
            // The extra must hold a decimal number. Integer.parseInt throws NumberFormatException
            // on null or any other text, and nothing here catches it.
            tipId = Integer.parseInt(intent.getStringExtra(Constants.INTENT_NOTIFICATION_TIP_CONTENT));
            // The content stays hidden, with only the progress bar visible, until the API_TIP
            // reply reaches showTip.
            contentView.setVisibility(View.GONE);
        } else if (intent.getBooleanExtra("loadAsync", false)) {
            // Here the id comes as an int extra, unlike the String in the push branch.
            tipId = intent.getIntExtra("tip_id", -1);
            contentView.setVisibility(View.GONE);
        } else {
            // Started from a tile: everything but the date comes with the intent.
            TileItem item = new TileItem();
            item.tip_id = intent.getIntExtra("tip_id", -1);
            item.heading = intent.getStringExtra("heading");
            item.articleHTML = intent.getStringExtra("articleHTML");
            item.author = intent.getStringExtra("author");
            // Absent numeric extras default to 0, so a tile without them shows no stars, 0 votes
            // and no picture.
            item.mark = intent.getDoubleExtra("mark", 0);
            item.votes = intent.getIntExtra("votes", 0);
            item.comments = intent.getIntExtra("comments", 0);
            item.already_voted = intent.getIntExtra("already_voted", 0);
            item.image_count = intent.getIntExtra("image_count", 0);
            item.image_filename = intent.getStringExtra("image_filename");
            item.videos = intent.getStringExtra("videos");
            item.category_color = intent.getStringExtra("category_color");
            tipId = item.tip_id;
            // Until the tip is loaded, the tile's picture is the only one known.
            if (item.image_count > 0) {
                images.add(item.image_filename);
            }
            // The tile's data is shown at once. The API_TIP reply later calls showTip again with
            // the server's copy, which adds the date and replaces the picture list.
            showTip(item);
        }

        // After a shake the next shake only works once the block delay has passed.
        if (intent.getBooleanExtra("fromShake", false)) {
            // This Handler is bound to the looper of the calling thread, the main thread in
            // onCreate. So unblockShake runs there after SHAKE_BLOCK_DELAY milliseconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    app.unblockShake();
                }
            }, Constants.SHAKE_BLOCK_DELAY);
        }

        // Only a vote by the user is sent, not the rating set by showTip.
        ratingView.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    // The mark is the rounded star value, but at least 1. For example, 3.5 rounds
                    // to 4, 0.5 rounds to 1, and 0 is raised to 1. The reply comes back as
                    // VOTE_CALL.
                    new NewHTTP(thisActivity)
                            .setCallId(Constants.VOTE_CALL)
                            .setDelegate(delegate)
                            .withPostBody(new FormEncodingBuilder()
                                    .add("articles_id", "" + tipId)
                                    .add("mark", "" + Math.max(1, Math.round(rating)))
                                    .build())
                            .getAsync("https://www.tips-app.example/APIv2/Vote");
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the tip arrives, images holds at most the tile's picture. If it is empty,
                // the click does nothing.
                if (images.isEmpty()) {
                    return;
                }
                // The URLs must contain "thumbnails": the gallery and the pager swap it for their
                // own sizes.
                String[] urls = new String[images.size()];
                for (int i = 0; i < urls.length; i++) {
                    // Each file name is joined with tipId into a thumbnail URL, in the same order
                    // as the images list.
                    urls[i] = "https://cdn.images-host.example/images/uploads/de/thumbnails/" + tipId + "/" + images.get(i);
                }
                Intent pictureIntent;
                // With one picture, the single viewer opens at position 0. With more, the grid
                // opens. Both get the full URL array.
                if (urls.length == 1) {
                    pictureIntent = new Intent(thisActivity, PictureViewActivity.class);
                    pictureIntent.putExtra(Constants.DATA_TYPE, PictureViewActivity.TYPE_URL);
                    pictureIntent.putExtra(Constants.DATA_POSITION, 0);
                } else {
                    pictureIntent = new Intent(thisActivity, PictureGridViewActivity.class);
                }
                pictureIntent.putExtra(Constants.DATA_URL_ALL, urls);
                MuttiTools.changeActivity(thisActivity, pictureIntent);
            }
        });

        Button commentButton = (Button) findViewById(R.id.tip_button_comment);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent commentIntent = new Intent(thisActivity, CreateCommentActivity.class);
                commentIntent.putExtra("tip_id", tipId);
                // This request code lets onActivityResult reload the comments when the comment
                // screen returns MAKE_COMMENT_RELOAD_CODE.
                startActivityForResult(commentIntent, Constants.MAKE_COMMENT_CODE);
            }
        });

        Button recommendButton = (Button) findViewById(R.id.tip_button_recommend);
        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent recommendIntent = new Intent(thisActivity, RecommendTipActivity.class);
                recommendIntent.putExtra("tip_id", tipId);
                MuttiTools.changeActivity(thisActivity, recommendIntent);
            }
        });

        Button favListButton = (Button) findViewById(R.id.tip_button_favlist);
        favListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent favListIntent = new Intent(thisActivity, FavListActivity.class);
                // The flag and tipId go to FavListActivity. A RESULT_OK return under
                // TIP_ADDED_TO_FAVLIST makes onActivityResult show the saved-to-list snackbar.
                favListIntent.putExtra("saveTipToList", true);
                favListIntent.putExtra("tip_id", tipId);
                startActivityForResult(favListIntent, Constants.TIP_ADDED_TO_FAVLIST);
            }
        });

        Button subscribeButton = (Button) findViewById(R.id.tip_button_subscribe);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subscriptions belong to an account, so a guest is told to log in.
                if (MuttiTools.isUserLoggedIn(thisActivity)) {
                    // The reply arrives in processFinish as SUBSCRIBE_TO_TIP, which shows the
                    // subscribed snackbar.
                    new NewHTTP(thisActivity)
                            .setCallId(Constants.SUBSCRIBE_TO_TIP)
                            .setDelegate(delegate)
                            .withPostBody(new FormEncodingBuilder().add("articles_id", "" + tipId).build())
                            .getAsync("https://www.tips-app.example/APIv2/SubscribeToTip");
                } else {
                    Snackbar.make(findViewById(R.id.drawer_layout), "Für diese Funktion musst du eingeloggt sein!", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // The tip is fetched even when a tile supplied it, because only the server's reply carries
        // the date and the full list of picture names.
        new NewHTTP(this)
                .setCallId(Constants.API_TIP)
                .setDelegate(delegate)
                .getAsync("https://www.tips-app.example/APIv2/" + tipId + "/Tip");
        // This runs at the same time as the tip request, and the two may answer in either order.
        // Both set commentCountView, so the count from whichever reply arrives later is the one
        // shown.
        loadComments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        thisActivity.trackScreen("Tip");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must match. Any other way of leaving the
        // comment screen keeps the current list.
        if (requestCode == Constants.MAKE_COMMENT_CODE && resultCode == Constants.MAKE_COMMENT_RELOAD_CODE) {
            loadComments();
        }
        if (requestCode == Constants.TIP_ADDED_TO_FAVLIST && resultCode == RESULT_OK) {
            Snackbar.make(findViewById(R.id.drawer_layout), "Der Tipp wurde in deiner Liste gespeichert.", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Called at start-up and after a new comment. The reply replaces the adapter's whole list
     * instead of appending to it.
     */
    private void loadComments() {
        new NewHTTP(this)
                .setCallId(Constants.COMMENTS_OF_TIP)
                .setDelegate(delegate)
                .getAsync("https://www.tips-app.example/APIv2/" + tipId + "/Comments");
    }

    /**
     * Fills the views from a tip, whether it came from a tile or from the server.
     */
    private void showTip(TileItem item) {
        headingView.setText(item.heading);
        // Html.fromHtml turns the article's HTML markup into styled text for the TextView.
        articleView.setText(Html.fromHtml(item.articleHTML));
        authorView.setText("von " + item.author);
        // A tile does not pass the date; it appears once the tip is loaded.
        if (item.date_added > 0) {
            // Format 100 selects the dd.MM.yyyy pattern, and date_added is passed as milliseconds.
            dateView.setText(MuttiTools.formateUnixTimestamp(item.date_added, 100));
        }
        ratingView.setRating((float) item.mark);
        // When already_voted is 1, the bar becomes read-only. Any other value leaves it open to a
        // vote.
        ratingView.setIsIndicator(item.already_voted == 1);
        votesView.setText("(" + item.votes + " Stimmen)");
        commentCountView.setText(item.comments + " Kommentare");
        if (item.category_color != null) {
            // The string must be one Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB".
            // Other text throws IllegalArgumentException.
            toolbar.setBackgroundColor(Color.parseColor(item.category_color));
        }

        // Like a tile: the uploaded picture first, else the preview of the first video.
        String pictureUrl = null;
        if (item.image_count > 0) {
            // Uses the brick-sized upload, found by tip id and file name, while the click handler
            // builds thumbnail URLs from the same names.
            pictureUrl = "https://cdn.images-host.example/images/uploads/de/brick/" + item.tip_id + "/" + item.image_filename;
        } else if (item.videos != null && item.videos.length() > 0) {
            try {
                // videos is read as a JSON array, and the first object's "preview" field is the
                // URL. An empty array, a missing field or unreadable text throws JSONException, so
                // no picture is shown.
                pictureUrl = new JSONArray(item.videos).getJSONObject(0).getString("preview");
            } catch (JSONException e) {
                // no picture
            }
        }
        if (pictureUrl != null) {
            imageView.setVisibility(View.VISIBLE);
            // The placeholder is shown while the picture loads and again if loading fails.
            app.getPicasso().load(pictureUrl).placeholder(R.drawable.ic_placeholder_tiles).error(R.drawable.ic_placeholder_tiles).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // This is where an asynchronously started screen first becomes visible. A tile-started
        // screen simply reaches it twice.
        progressView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * API_TIP is the tip itself, COMMENTS_OF_TIP its comments, VOTE_CALL the tip's new rating and
     * SUBSCRIBE_TO_TIP the subscription.
     */
    @Override
    public void processFinish(final String output, final int callId, int page) {
        // NewHTTP already delivers on the main thread. runOnUiThread then runs the block
        // immediately instead of posting it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callId == Constants.API_TIP) {
                        // A body that is not a single JSON object ends in the error snackbar. The
                        // tokenizer throws JSONException, or the cast throws ClassCastException
                        // for an array or a plain value.
                        JSONObject json = (JSONObject) new JSONTokener(output).nextValue();
                        TileItem item = Parser.generateTileItem(json);
                        // The list is cleared first so that the tile's picture is not listed twice
                        // when the server's list also contains it.
                        images.clear();
                        JSONArray names = json.getJSONArray("images");
                        for (int i = 0; i < names.length(); i++) {
                            images.add(names.getString(i));
                        }
                        showTip(item);
                    } else if (callId == Constants.COMMENTS_OF_TIP) {
                        ArrayList<CommentItem> items = Parser.parseCommentItems(output);
                        // A null result from the parser leaves the current comments and count
                        // untouched.
                        if (items != null) {
                            commentAdapter.clearItems();
                            commentAdapter.addCommentItems(items);
                            // Redraws the list after its items have been swapped.
                            commentAdapter.notifyDataSetChanged();
                            // The count now comes from the comments actually received, not from
                            // the tip's stored figure.
                            commentCountView.setText(items.size() + " Kommentare");
                        }
                    } else if (callId == Constants.VOTE_CALL) {
                        JSONObject json = (JSONObject) new JSONTokener(output).nextValue();
                        // After a vote, the bar shows the server's new average and turns
                        // read-only. This setRating reports fromUser as false, so it does not send
                        // another vote.
                        ratingView.setRating((float) json.getDouble("mark"));
                        ratingView.setIsIndicator(true);
                        votesView.setText("(" + json.getInt("votes") + " Stimmen)");
                    } else if (callId == Constants.SUBSCRIBE_TO_TIP) {
                        // This branch does not look at the body, so any reply to the subscribe
                        // call brings this message.
                        Snackbar.make(findViewById(R.id.drawer_layout), "Du hast diesen Tipp abonniert.", Snackbar.LENGTH_LONG).show();
                    }
                } catch (JSONException | ClassCastException e) {
                    // Reached only for the tip and vote replies, since the comment branch parses
                    // without throwing these exceptions here.
                    Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.error_response_error), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }
}
