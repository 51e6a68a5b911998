package de.lorrilix.androidapp.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.adapter.TileAdapter;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.data.Parser;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.util.ArrayList;

/**
 * Shows the tips the user has posted as tiles in a two-column staggered grid, loaded by one GET
 * request on create. processFinish ignores request_id and page.
 */
public class MyTipsActivity extends MasterActivity implements AsyncResponse {

    // SharedPreferences
    private SharedPreferences prefs;
    // Reference to this activity
    private MyTipsActivity activity = this;
    // MuttiApplication
    private MuttiApplication app;
    // RecyclerView
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private TileAdapter adapter;
    // Empty View and details
    public LinearLayout emptyProgress, emptyNoData;
    private TextView noDataText;
    // Async Reponse
    private AsyncResponse delegate = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mytips);

        prefs = getSharedPreferences("fragmutti.prefs", MODE_PRIVATE);
        app = (MuttiApplication) getApplication();

        // Set up Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getResources().getString((R.string.cat_mytips)));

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
        recyclerView.setVisibility(View.GONE);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a vertical staggered grid with two columns
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Disable nested scrolling
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new TileAdapter(this);
        // This must come before setAdapter, because RecyclerView refuses to change stable-id mode
        // while the adapter has observers. Stable ids also require TileAdapter.getItemId to return
        // one fixed, unique id per item.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // Preparing the API call
        emptyProgress.setVisibility(View.VISIBLE);
        String customURL = "https://www.service.example/APIv2/PostedTips";
        // Same call id as in MyCommentsActivity. processFinish ignores it either way.
        NewHTTP loadMyTips = new NewHTTP(this).setCallId(Constants.MY_POSTED_TIPS).setDelegate(delegate);

        // Sending GET request to the API
        loadMyTips.getAsync(customURL);
    }

    @Override
    protected void onResume () {
        super.onResume();
        thisActivity.trackScreen("My Tips");
    }

    @Override
    public void processFinish(String receivedString, int request_id, int page) {

        // Null signals a response that could not be parsed. An empty list means no tips have been
        // posted yet.
        final ArrayList items = Parser.parseTileItems(receivedString, Parser.TYPE_AS_ARRAY);

        if (items != null) {
            adapter.addTileItems(items);
        }

        // Visibility and text changes must run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (items != null) {
                    adapter.notifyDataSetChanged();
                    // Empty gets its own text, kept apart from the connection error branch below.
                    if (items.isEmpty()) {
                        emptyProgress.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        noDataText.setText(getResources().getString(R.string.empty_my_tips));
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
