/*
 * Shows favourite lists fetched from the server in a RecyclerView and lets the user delete a list
 * by swiping it right, with an undo offered in a snackbar. Each onResume starts an asynchronous
 * fetch whose reply arrives in processFinish, which feeds the adapter and then, on the UI thread,
 * shows the list, an empty-state text or an error text. Swiped items leave the adapter at once but
 * are kept in lastRemovedFavLists. Delete requests are sent only when the snackbar closes without
 * undo; otherwise the items are put back. The three removal fields are shared between the swipe
 * callback and the snackbar callbacks, and they are reset after each decision.
 */
package de.lorrilix.androidapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.adapter.FavListAdapter;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.data.FavListItem;
import de.lorrilix.androidapp.data.Parser;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;

import java.util.ArrayList;

public class FavListActivity extends MasterActivity implements AsyncResponse {

    private FavListActivity activity = this;
    /**
     * Passed as the delegate to every NewHTTP call here, so the fetch reply and the delete replies
     * all come back to processFinish and are told apart by call id.
     */
    private AsyncResponse delegate = this;
    private MuttiApplication app;
    private SharedPreferences prefs;
    public LinearLayout emptyProgress;
    public LinearLayout emptyNoData;
    private TextView noDataText;
    private FavListAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Items swiped away whose snackbar has not closed yet; several gather here when swipes follow
     * each other before the snackbar closes.
     */
    private ArrayList<FavListItem> lastRemovedFavLists = new ArrayList<>();
    /**
     * Adapter position of the latest swipe, -1 before any swipe; on undo every pending item is
     * reinserted at this one position.
     */
    private int lastRemovedFavListPosition = -1;
    /**
     * Set by the snackbar's undo action and read when the snackbar closes; true means restore the
     * items instead of deleting them.
     */
    private boolean doNotDelete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favlist);

        prefs = getSharedPreferences("fragmutti.prefs", MODE_PRIVATE);

        app = (MuttiApplication) getApplication();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle(getResources().getString(R.string.cat_favlists));
        super.setupDrawer();

        emptyProgress = (LinearLayout)findViewById(R.id.empty_progress);
        emptyNoData = (LinearLayout)findViewById(R.id.empty_nodata);
        noDataText = (TextView) emptyNoData.findViewById(R.id.empty_text);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Hidden until the first reply decides between the list and an empty-state view.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FavListAdapter(this);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        FloatingActionButton createListButton = (FloatingActionButton) findViewById(R.id.favlist_addlist_button);
        createListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity, CreateFavListActivity.class);
                startActivity(intent);
            }
        });

        // The adapter gets the tip id only when saveTipToList is true and tip_id is nonzero; a
        // missing tip_id reads as 0 and leaves the adapter unchanged.
        boolean saveTipToList = getIntent().getBooleanExtra("saveTipToList", false);
        int tipId = getIntent().getIntExtra("tip_id", 0);
        if (saveTipToList && tipId != 0) {
            adapter.enableAddToList(tipId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        thisActivity.trackScreen("My Favorite Lists");
        // Runs on every resume, not only the first, so the lists are fetched again after returning
        // from creating a list; the spinner stays visible until processFinish hides it.
        emptyProgress.setVisibility(View.VISIBLE);
        new NewHTTP(this).setCallId(Constants.API_FAV_LISTS).setDelegate(delegate).getAsync("https://www.tips-app.example/APIv2/FavoritesLists");
    }

    @Override
    public void processFinish(String response, int call_id, int page) {
        Log.d("MUTTI", "processFinish " + response);
        // A null response returns before any view update. An empty one, a failed request, reaches
        // the parser and shows the error text.
        if (response == null) {
            return;
        }

        if (call_id == Constants.API_FAV_LISTS) {
            // A non-null result is handed to the adapter before the runnable below asks it to
            // redraw; a null result shows the response error text instead.
            final ArrayList<FavListItem> items = Parser.parseFavListItems(response);
            if (items != null) {
                adapter.addFavListItems(items, true);
            }
            // View changes are posted with runOnUiThread, so they run on the UI thread whichever
            // thread delivers this callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (items != null) {
                        adapter.notifyDataSetChanged();
                        if (items.isEmpty()) {
                            emptyProgress.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            noDataText.setText(getResources().getString(R.string.empty_my_favlists));
                            emptyNoData.setVisibility(View.VISIBLE);
                        } else {
                            emptyProgress.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyNoData.setVisibility(View.GONE);
                        }
                    } else {
                        emptyProgress.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        noDataText.setText(getResources().getString(R.string.error_response_error));
                        emptyNoData.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Delete replies are only logged, because the adapter already dropped the item when it was
        // swiped.
        if (call_id == Constants.REMOVEFAVLIST_CALL) {
            Log.d("MUTTI", "processFinish REMOVE LIST: " + response);
        }
    }

    /**
     * No drag directions and only rightward swipes, so items cannot be reordered or swiped left,
     * and onMove never reports a move.
     */
    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is read before the item leaves the adapter; removeItem returns the
            // removed item, which waits in the pending list until the snackbar decides.
            lastRemovedFavListPosition = viewHolder.getAdapterPosition();
            lastRemovedFavLists.add(adapter.removeItem(viewHolder.getAdapterPosition()));
            Log.d("MUTTI", "Size: " + lastRemovedFavLists.size());
            Snackbar snackbar = Snackbar
                .make(recyclerView, "Favoritenliste entfernt", Snackbar.LENGTH_LONG)
                    .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // Replaced by the snackbar of a newer swipe: that one decides for all
                            // pending items.
                            if (event == DISMISS_EVENT_CONSECUTIVE) {
                                return;
                            }
                            // Without undo, one delete request is sent per pending item, each with
                            // call id REMOVEFAVLIST_CALL.
                            if (!doNotDelete) {
                                for (FavListItem item : lastRemovedFavLists) {
                                    Log.d("MUTTI", "onDismissed: Sending /DeleteFavoritesList API Call");
                                    RequestBody postBody = new FormEncodingBuilder()
                                            .add("list_id", item.id + "")
                                            .build();
                                    new NewHTTP(thisActivity)
                                            .setCallId(Constants.REMOVEFAVLIST_CALL)
                                            .setDelegate(delegate)
                                            .withPostBody(postBody)
                                            .getAsync("https://www.tips-app.example/APIv2/DeleteFavoritesList");
                                }
                            } else {
                                Log.d("MUTTI", "onDismissed: NOT sending API Call");
                                // Each pending item is inserted at the last swiped position in
                                // list order. With A then B pending and position 0, A goes to 0
                                // and then B goes to 0, so B ends up above A.
                                for (FavListItem item : lastRemovedFavLists) {
                                    adapter.addFavListItem(lastRemovedFavListPosition, item, true);
                                }
                                adapter.notifyDataSetChanged();
                            }
                            // Cleared on both paths, so the next swipe starts a fresh batch with
                            // undo switched off.
                            lastRemovedFavLists.clear();
                            doNotDelete = false;
                        }
                    })
                .setAction("Rückgängig", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only sets the flag; the restore happens in onDismissed, which runs after
                        // the action closes the snackbar.
                        doNotDelete = true;
                    }
                });
            snackbar.show();
        }
    };

}
