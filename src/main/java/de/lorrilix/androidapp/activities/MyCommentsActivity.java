package de.lorrilix.androidapp.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.adapter.CommentAdapter;
import de.lorrilix.androidapp.data.Parser;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.util.ArrayList;

/**
 * Shows the comments the user has posted, loaded by one GET request on create. processFinish
 * ignores request_id and page, so every response is parsed as comment items.
 */
public class MyCommentsActivity extends MasterActivity implements AsyncResponse {

    // SharedPreferences
    private SharedPreferences prefs;
    // Reference to this activity
    private MyCommentsActivity activity = this;
    // MuttiApplication
    private MuttiApplication app;
    // RecyclerView
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private CommentAdapter adapter;
    // Empty View and details
    public LinearLayout emptyProgress, emptyNoData;
    private TextView noDataText;
    // Async Reponse
    private AsyncResponse delegate = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycomments);

        prefs = getSharedPreferences("fragmutti.prefs", MODE_PRIVATE);
        app = (MuttiApplication) getApplication();

        // Set up Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getResources().getString((R.string.cat_comments)));

        // Setup Navigation Drawer
        super.setupDrawer();

        // Enabling ads in the light version of the app
        if (MuttiTools.isLightVersionOfApp(this)) {
            super.enableAds();
        }

        // Setting up the List and the Empty View
        emptyProgress = (LinearLayout) findViewById(R.id.empty_progress);
        emptyNoData = (LinearLayout) findViewById(R.id.empty_nodata);
        noDataText = (TextView) emptyNoData.findViewById(R.id.empty_text);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Hidden until processFinish runs; afterwards exactly one of progress, no-data text or
        // list is visible.
        recyclerView.setVisibility(View.GONE);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // specify an adapter
        adapter = new CommentAdapter(this);
        recyclerView.setAdapter(adapter);

        // Preparing the API call
        emptyProgress.setVisibility(View.VISIBLE);
        String customURL = "https://www.service.example/APIv2/UserComments";
        // The call id is only echoed back to processFinish, which does not check it.
        NewHTTP loadComments = new NewHTTP(this).setCallId(481537).setDelegate(delegate);

        // Sending GET request to the API
        loadComments.getAsync(customURL);
    }

    @Override
    protected void onResume () {
        super.onResume();
        thisActivity.trackScreen("My Comments");
    }

    /*
     * Called upon completion of the async HTTP request
     */
    @Override
    public void processFinish (String receivedString, int request_id, int page) {

        // A null result means the response could not be parsed and is shown as an error. An empty
        // list means the user has no comments yet.
        final ArrayList items = Parser.parseCommentItems(receivedString);

        if (items != null) {
            // Items reach the adapter before the UI post. The list only redraws on
            // notifyDataSetChanged inside the runnable.
            adapter.addCommentItems(items);
        }

        // View changes must run on the main thread. runOnUiThread runs the task at once when
        // already there, and otherwise posts it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (items != null) {
                    adapter.notifyDataSetChanged();
                    // An empty list gets its own text, so "no comments yet" is not mistaken for a
                    // connection error.
                    if (items.isEmpty()) {
                        emptyProgress.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        noDataText.setText(getResources().getString(R.string.empty_my_comments));
                        emptyNoData.setVisibility(View.VISIBLE);
                    } else {
                        emptyProgress.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyNoData.setVisibility(View.GONE);
                    }
                    // Error with server connection
                } else {
                    emptyProgress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    noDataText.setText(getResources().getString(R.string.error_response_error));
                    emptyNoData.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
