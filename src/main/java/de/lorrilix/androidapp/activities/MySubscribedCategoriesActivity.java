package de.lorrilix.androidapp.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.adapter.CategoriesAdapter;
import de.lorrilix.androidapp.data.CategoryParent;
import de.lorrilix.androidapp.data.Parser;
import de.lorrilix.androidapp.data.SubCategoryItem;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.util.ArrayList;

/**
 * Lists the categories the user subscribes to, from one GET of the verbose category list. The
 * response is parsed into CategoryParent items whatever request_id or page say.
 */
public class MySubscribedCategoriesActivity extends MasterActivity implements AsyncResponse {

    // SharedPreferences
    private SharedPreferences prefs;
    // Reference to this activity
    private MySubscribedCategoriesActivity activity = this;
    // MuttiApplication
    private MuttiApplication app;
    // RecyclerView
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CategoriesAdapter adapter;
    // Empty View and details
    public LinearLayout emptyProgress, emptyNoData;
    private TextView noDataText;
    // Async Reponse
    private AsyncResponse delegate = this;
    // ArrayLists of Items
    private ArrayList<CategoryParent> categoryParentItems;
    private SparseArray<ArrayList<SubCategoryItem>> allSubCategories = new SparseArray<ArrayList<SubCategoryItem>>();
    // Integers to keep track of the async calls
    private int firedCallsCount = 0;
    private int receivedCallsCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribed_categories);

        prefs = getSharedPreferences("fragmutti.prefs", MODE_PRIVATE);
        app = (MuttiApplication) getApplication();

        // Set up Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getResources().getString(R.string.cat_my_subscribed_categories));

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
        // Hidden until processFinish decides between list, no-data text and error text.
        recyclerView.setVisibility(View.GONE);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // specify an adapter
        adapter = new CategoriesAdapter(this);
        recyclerView.setAdapter(adapter);

        // Preparing the API call
        emptyProgress.setVisibility(View.VISIBLE);
        String customURL = "https://www.service.example/APIv2/CategoryListVerbose";
        // Call id 1 is echoed back to processFinish, which does not check it.
        NewHTTP loadSubscriptions = new NewHTTP(this).setCallId(1).setDelegate(delegate);

        // Sending GET request to the API
        loadSubscriptions.getAsync(customURL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        thisActivity.trackScreen("My Subscribed Categories");
    }

    @Override
    public void processFinish (String receivedString, int request_id, int page) {

        // Kept in a field rather than a final local. The runnable below reads the field when it
        // runs, so it sees the latest assignment, which may come from a later response.
        categoryParentItems = Parser.parseIntoCategoryParent(receivedString);

        // Null means the response could not be parsed. The adapter is then left unchanged and the
        // error text is shown.
        if (categoryParentItems != null) {
            adapter.addCategoryItems(categoryParentItems);
        }

        // Visibility and text changes must happen on the main thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (categoryParentItems != null) {
                    adapter.notifyDataSetChanged();
                    // A valid but empty list shows the "no subscriptions" text instead of the
                    // connection error text.
                    if (categoryParentItems.isEmpty()) {
                        emptyProgress.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        noDataText.setText(getResources().getString(R.string.empty_subscribed_catgories));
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
