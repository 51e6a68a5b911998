/*
 * Shows tip tiles in a two-column staggered grid, loaded from one of several sources: a system
 * search intent, an http(s) link whose path contains "/thema/", a "directSearchQuery" extra, a
 * saved tip list, or the subscribed tips. Each source starts an asynchronous NewHTTP request with
 * this activity as delegate. processFinish parses the reply into the shared items field by callId,
 * feeds it to the TileAdapter, and then, on the UI thread, switches between the progress view, the
 * no-data view and the list. While query is set, scrolling to the end requests further search
 * pages. In the two list modes, swiping right removes a tile at once, and the server delete is
 * sent only when the undo snackbar closes without its action.
 */
package de.lorrilix.androidapp.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.adapter.TileAdapter;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.data.Parser;
import de.lorrilix.androidapp.data.TileItem;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.listeners.EndlessRecyclerOnScrollListener;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends MasterActivity implements AsyncResponse {

    /**
     * Keeps a reference to the activity for the anonymous snackbar callback, where "this" means
     * the callback, so NewHTTP still gets the activity as its context.
     */
    private SearchActivity activity = this;
    /**
     * Assigned in onCreate before any request is built, and passed to every NewHTTP so that all
     * replies arrive in processFinish.
     */
    private AsyncResponse delegate;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private TileAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Written by processFinish and read by the Runnable it posts. A null value after a parse shows
     * the response error text, but only while the adapter is empty.
     */
    private ArrayList<TileItem> items = null;
    private MuttiApplication app;
    /**
     * Set by each search source. While it is non-null, onLoadMore pages through further results.
     * It stays null when the intent carries only the tip list or subscribed-tips extras.
     */
    private String query = null;
    /**
     * Read from the "tipListId" extra with a default of 0. It is used in the Favorites URL and as
     * "list_id" in the delete form.
     */
    private int tipListId;
    /**
     * Set by the snackbar's "Rückgängig" action. It is read and then reset to false in
     * onDismissed.
     */
    private boolean doNotDelete = false;
    /**
     * Together with the position below, this holds the most recent swipe so that undo can reinsert
     * it; -1 and null mean there is nothing to restore.
     */
    private TileItem lastRemovedTileItem = null;
    private int lastRemovedTileItemPosition = -1;
    /**
     * Of the progress view, the no-data view and the RecyclerView, processFinish leaves exactly
     * one visible.
     */
    public LinearLayout emptyProgress;
    public LinearLayout emptyNoData;
    private TextView noDataText;
    /**
     * Starts as the generic empty text, and each source replaces it with its own. processFinish
     * shows it when the adapter ends up empty.
     */
    private String emptyString;
    private SearchView searchView;
    /**
     * Only the tip list and subscribed-tips branches set this. It must be decided before the
     * ItemTouchHelper is attached later in onCreate.
     */
    boolean enableSwipe = false;

    private static final Pattern themaPattern = Pattern.compile("^.*/thema/(.+?)/?$");

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() in onResume and onDismissed still returns the
        // intent the activity started with.
        super.onNewIntent(intent);
        Log.d("MUTTI", "onNewIntent");

        // A later intent delivered here runs only the ACTION_SEARCH branch; the deep-link,
        // direct-search and tip list paths in onCreate are not run again.
        handleIntent(intent);
    }


    /**
     * Only ACTION_SEARCH is handled here. The query is kept in a field so that onLoadMore can
     * request further pages for it. callId 4 makes processFinish clear the old results before
     * adding the new ones. Each request encodes the term as one path segment, so a slash, hash or
     * question mark in it stays part of the term.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            Log.d("MUTTI", query);
            if (query != null) {
                setTitle("Suche: " + query);
                // Search needs context and a delegate
                new NewHTTP(this)
                        .setDelegate(delegate)
                        .setCallId(4)
                        .getAsync("https://www.frag-mutti.de/APIv2/0/" + Uri.encode(query) + "/Search");
                emptyString = getResources().getString(R.string.empty_search);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before any request is created in this method, so every NewHTTP built here reports
        // back to this activity.
        delegate = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mytips);

        // This is the same preferences file that the settings and Stammtisch screens open.
        prefs = getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);

        app = (MuttiApplication) getApplication();

        // toolbar is not declared in this class, so the assignment fills the field inherited from
        // MasterActivity.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        emptyProgress = (LinearLayout) findViewById(R.id.empty_progress);
        emptyNoData = (LinearLayout) findViewById(R.id.empty_nodata);
        noDataText = (TextView) emptyNoData.findViewById(R.id.empty_text);
        emptyString = getResources().getString(R.string.empty_generic);

        // Set up the drawer.
        super.setupDrawer();
        // The light version shows ads
        if (MuttiTools.isLightVersionOfApp(this)) {
            super.enableAds();
        }

        /*
         * Search could be started when opened via an Internet search
         */
        Intent intent = getIntent();
        String action = intent.getAction();
        String searchUrl = intent.getDataString();
        String scheme = intent.getScheme();
        // Only a VIEW intent with an http or https scheme and a data URL counts as a web search.
        if (scheme != null && (scheme.equals("http") || scheme.equals("https")) && Intent.ACTION_VIEW.equals(action) && searchUrl != null) {
            Log.d("MUTTI", searchUrl);
            Matcher m = themaPattern.matcher(searchUrl);
            String path_query = "";
            // With the "^...$" anchors there is at most one match. A URL without "/thema/" leaves
            // path_query as "", so the search is sent with an empty term.
            while (m.find()) {
                path_query = m.group(1);
            }
            String urlDecoded = "";
            try {
                // Turns "%20" and "+" into spaces, so "essig%20reiniger" becomes "essig reiniger".
                // A malformed escape such as "%zz" leaves urlDecoded empty.
                urlDecoded = URLDecoder.decode(path_query, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException uee) {
                // do nothing
            }
            // The term is set even when it is empty, which also enables paging for it.
            query = urlDecoded;
            setTitle("Suche: " + query);
            new NewHTTP(this)
                    .setDelegate(delegate)
                    .setCallId(4)
                    .getAsync("https://www.frag-mutti.de/APIv2/0/" + Uri.encode(query) + "/Search");
            emptyString = getResources().getString(R.string.empty_search);
        }

        String directSearchQuery = intent.getStringExtra("directSearchQuery");
        if (directSearchQuery != null) {
            // Only "+" is turned into a space, and no percent-decoding happens. For example,
            // "essig+reiniger" becomes "essig reiniger".
            String searchQuery = directSearchQuery.replace("+", " ");
            query = searchQuery;
            setTitle("Suche: " + searchQuery);
            new NewHTTP(this)
                    .setDelegate(delegate)
                    .setCallId(4)
                    .getAsync("https://www.frag-mutti.de/APIv2/0/" + Uri.encode(searchQuery) + "/Search");
            emptyString = getResources().getString(R.string.empty_search);
        }


        // The progress view stays up until the first processFinish decides what to show.
        emptyProgress.setVisibility(View.VISIBLE);

        // Runs for the starting intent as well, so a launch with ACTION_SEARCH sends its request
        // from here.
        handleIntent(intent);

        /*
         * Show the tips of a saved tip list
         */
        if (intent.getBooleanExtra("isTipList", false)) {

            enableSwipe = true;

            // With the default of 0, the request goes to ".../APIv2/0/Favorites".
            tipListId = intent.getIntExtra("tipListId", 0);
            setTitle(intent.getStringExtra("tipListName"));

            // callId 2 makes processFinish parse the reply as a plain array, not as an array
            // inside an object.
            new NewHTTP(this)
                    .setDelegate(delegate)
                    .setCallId(2)
                    .getAsync("https://www.frag-mutti.de/APIv2/" + tipListId + "/Favorites");
            emptyString = getResources().getString(R.string.empty_favorite_tiplist);
        }


        if (intent.getBooleanExtra("isSubscribedTips", false)) {

            enableSwipe = true;

            setTitle("Meine abonnierten Tipps");

            // This also uses callId 2, so subscribed tips share the tip list's parsing and
            // display.
            new NewHTTP(this)
                    .setDelegate(delegate)
                    .setCallId(2)
                    .getAsync("https://www.frag-mutti.de/APIv2/SubscribedTips");
            emptyString = getResources().getString(R.string.empty_subscribed_tips);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The list stays hidden until processFinish finds items to show.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE keeps the layout manager from moving tiles between the two spans to
        // fill gaps.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        recyclerView.setLayoutManager(layoutManager);
        // Only the two list modes get swipe-to-remove; search results cannot be swiped.
        if (enableSwipe) {
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            Log.d("MUTTI", "Attaching");
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // current_page replaces the 0 of the first request, and callId 1 appends to the
                // existing tiles without clearing them. Because query is null in list mode, those
                // modes never page.
                if (query != null) {
                    new NewHTTP(thisActivity)
                            .setDelegate(delegate)
                            .setCallId(1)
                            .getAsync("https://www.frag-mutti.de/APIv2/" + current_page + "/" + Uri.encode(query) + "/Search");
                }
            }
        });

        recyclerView.setNestedScrollingEnabled(false);

        adapter = new TileAdapter(this);
        // Must be called before setAdapter, because RecyclerView.Adapter refuses to change stable
        // ids once observers are registered.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name follows the starting intent's extras. If both flags are set, the tip
        // list name wins.
        if (getIntent().getBooleanExtra("isTipList", false))
            trackScreen("Saved Tips List");
        else if (getIntent().getBooleanExtra("isSubscribedTips", false))
            trackScreen("Subscribed Tips List");
        else
            trackScreen("Search results");
    }

    /**
     * callId 1 is a further search page, 4 a new search, and 2 a tip list or subscribed tips.
     * 481520 and DELETE_TIP_SUBSCRIPTION_CALL are the replies to the swipe deletes, which are only
     * logged.
     */
    @Override
    public void processFinish(final String output, final int callId, int page) {
        // Search replies (callId 1 and 4) carry the tiles as an array inside an object, and list
        // replies (callId 2) carry them as a bare array.
        if (callId == 1 || callId == 4) {

            items = Parser.parseTileItems(output, Parser.TYPE_AS_ARRAY_IN_OBJECT);

        } else if (callId == 2) {

            items = Parser.parseTileItems(output, Parser.TYPE_AS_ARRAY);

        } else if (callId == Constants.DELETE_TIP_SUBSCRIPTION_CALL) {

            Log.d("MUTTI", "Delete tip subscription response: " + output);

        } else if (callId == 481520) {

            Log.d("MUTTI", "Delete favlist call response: " + output);

        }

        if (callId == 4) {
            // clearing the adapter before continuing, in case this is a brand new search
            adapter.clearItems();
        }

        // For the two delete callIds, items still holds the previous parse, so the check below
        // keeps it from being added a second time.
        if (items != null) {

            if ((callId != Constants.DELETE_TIP_SUBSCRIPTION_CALL) && (callId != 481520)) {
                // don't do anything when response of DeleteSubscription etc. comes
                adapter.addTileItems(items);
            }

        }


        // View changes are posted to the UI thread. runOnUiThread runs the Runnable at once if it
        // is already there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (items != null) {
                    // Reset and collapse the search view, if it exists

                    if (searchView != null) {
                        // Clears and collapses the search box once results arrive, so a new query
                        // starts from an empty field.
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                    }

                    adapter.notifyDataSetChanged();

                    // An empty adapter shows the source's empty text; otherwise the list is shown.
                    if (adapter.getItemCount() == 0) {
                        emptyProgress.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        noDataText.setText(emptyString);
                        emptyNoData.setVisibility(View.VISIBLE);
                    } else {
                        emptyProgress.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyNoData.setVisibility(View.GONE);
                    }
                } else if (adapter.getItemCount() == 0) {
                    // A null items means the response could not be parsed, and this is shown as a
                    // response error rather than as an empty list, unless earlier hits are shown.
                    emptyProgress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    noDataText.setText(getResources().getString(R.string.error_response_error));
                    emptyNoData.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * The 0 drag flags turn off moving tiles; only a swipe to the right is handled.
     */
    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false means that no move is ever applied.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is read before the removal, because removeTileItem returns the tile it
            // removed from that index.
            lastRemovedTileItemPosition = viewHolder.getAdapterPosition();
            lastRemovedTileItem = adapter.removeTileItem(viewHolder.getAdapterPosition());
            adapter.notifyItemRemoved(lastRemovedTileItemPosition);
            // This snackbar's own tile, for when a newer swipe has replaced the fields.
            final TileItem removedTileItem = lastRemovedTileItem;

            final Snackbar snackbar = Snackbar
                    .make(recyclerView, "Tipp aus Liste entfernt", Snackbar.LENGTH_LONG)
                    .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // The server delete is sent whenever the snackbar closes without
                            // "Rückgängig" being pressed: it times out, gives way to the next
                            // swipe's, is swiped away or leaves with the screen.
                            if (!doNotDelete) {

                                // Tip lists call DeleteFavorite with both the tip id and the list
                                // id.
                                if (getIntent().getBooleanExtra("isTipList", false)) {

                                    Log.d("MUTTI", "onDismissed: Sending API Call: /DeleteFavorite, id: " + removedTileItem.tip_id);

                                    RequestBody formBody = new FormEncodingBuilder()
                                            .add("articles_id", "" + removedTileItem.tip_id)
                                            .add("list_id", "" + tipListId)
                                            .build();

                                    new NewHTTP(activity)
                                            .setCallId(481520)
                                            .setDelegate(delegate)
                                            .withPostBody(formBody)
                                            .getAsync("https://www.frag-mutti.de/APIv2/DeleteFavorite");

                                }

                                // This is a separate if, so the endpoint follows whichever list
                                // extra the starting intent carries.
                                if (getIntent().getBooleanExtra("isSubscribedTips", false)) {

                                    Log.d("MUTTI", "onDismissed: Sending API Call: /DeleteTipSubscription, id: " + removedTileItem.tip_id);

                                    RequestBody formBody = new FormEncodingBuilder()
                                            .add("articles_id", "" + removedTileItem.tip_id)
                                            .build();

                                    new NewHTTP(activity)
                                            .setCallId(Constants.DELETE_TIP_SUBSCRIPTION_CALL)
                                            .setDelegate(delegate)
                                            .withPostBody(formBody)
                                            .getAsync("https://www.frag-mutti.de/APIv2/DeleteTipSubscription");
                                }
                            } else if (event == DISMISS_EVENT_ACTION) {
                                // This branch runs only for a dismissal by the action. It
                                // reinserts the tile from the last-swipe fields at its former
                                // index; if those fields say nothing is stored, nothing is
                                // restored.
                                Log.d("MUTTI", "onDismissed: NOT sending API Call");
                                if (lastRemovedTileItem != null && lastRemovedTileItemPosition != -1) {
                                    adapter.addTileItem(lastRemovedTileItemPosition, lastRemovedTileItem, true);
                                    adapter.notifyItemInserted(lastRemovedTileItemPosition);
                                }
                                lastRemovedTileItem = null;
                                lastRemovedTileItemPosition = -1;
                            }
                            // Reset here so that the next snackbar starts with the delete enabled.
                            doNotDelete = false;
                        }


                    })
                    .setAction("Rückgängig", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only sets the flag. The click also dismisses the snackbar with
                            // DISMISS_EVENT_ACTION, which performs the restore in onDismissed.
                            doNotDelete = true;
                        }
                    });
            snackbar.show();

        }

    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) thisActivity
                .getSystemService(Context.SEARCH_SERVICE);
        // Reset on every menu creation, so processFinish only touches a search view from the
        // current menu.
        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // Uses the searchable configuration of this activity's own component, so a submitted
            // query is dispatched as ACTION_SEARCH to the component named here.
            searchView.setSearchableInfo(searchManager
                    .getSearchableInfo(thisActivity.getComponentName()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
