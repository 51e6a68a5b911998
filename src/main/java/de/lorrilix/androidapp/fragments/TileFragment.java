/*
 * Shows a two-column staggered grid of tip tiles for one category and keeps it filled from the
 * tips API. The category id from the arguments picks the endpoint and call id for the first load
 * in onActivityCreated and for paging in the scroll listener, while changeCategory and reorderHome
 * start further requests. Every request names this fragment as delegate, so all responses meet in
 * processFinish. There the response is parsed by call id, the shared adapter is cleared or
 * appended to, and the spinner, grid or no-data text is shown on the UI thread.
 */
package de.lorrilix.androidapp.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.adapter.TileAdapter;
import de.lorrilix.androidapp.data.Parser;
import de.lorrilix.androidapp.data.SubCategoryItem;
import de.lorrilix.androidapp.data.TileItem;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.listeners.EndlessRecyclerOnScrollListener;
import de.lorrilix.androidapp.net.NewHTTP;

import java.util.ArrayList;

public class TileFragment extends Fragment
        implements AsyncResponse {

    //UI elements
    public LinearLayout emptyProgress;
    /**
     * Shown in place of the grid when a load yields no tiles or cannot be parsed; its text comes
     * from noDataText.
     */
    public LinearLayout emptyNoData;
    /**
     * Thin bar shown while a changeCategory request runs; processFinish hides it in its UI update.
     */
    public ProgressBar horizontalProgress;
    private TextView noDataText;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private TileAdapter adapter;

    /**
     * 0 selects the home list, 100 the video tips, any other value a category; it stays 0 when the
     * fragment has no arguments.
     */
    private int categories_id;
    /**
     * The anonymous scroll listener passes this as delegate, because inside the listener "this"
     * names the listener, not the fragment.
     */
    private TileFragment thisFragment = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            categories_id = getArguments().getInt("categoryId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View tileLayout = inflater.inflate(R.layout.tile, container, false);

        emptyProgress = (LinearLayout) tileLayout.findViewById(R.id.empty_progress);
        emptyNoData = (LinearLayout) tileLayout.findViewById(R.id.empty_nodata);
        noDataText = (TextView) emptyNoData.findViewById(R.id.empty_text);
        horizontalProgress = (ProgressBar) tileLayout.findViewById(R.id.tile_horizontal_progressbar);

        recyclerView = (RecyclerView) tileLayout.findViewById(R.id.recycler_view);
        // Kept hidden until processFinish has tiles to show; the full-screen spinner fills the
        // space meanwhile.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        //Two columns, vertical orientation
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Lets the layout manager move items between the two columns to close gaps left by tiles
        // of unequal height.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // The home URL asks for the page after current_page, so current_page 1 requests
                // .../APIv2/2/AllTips. A category passes current_page unchanged, so category 7 at
                // page 1 requests .../7/1/date_added/DESC/TipsByCategory. With fewer than 30 tiles
                // loaded no category request is made, and call id 4 makes processFinish append.
                Log.d("MUTTI", "Endless loading triggered. Page: " + current_page);

                //If a homepage was loaded we use a different API
                if (categories_id == 0) {
                    new NewHTTP(getActivity()).setCallId(4).setDelegate(thisFragment).getAsync("https://www.tips-app.example/APIv2/" + (current_page + 1) + "/AllTips");
                }
                else if (categories_id == 100)
                {
                    // Video tips have a single unpaged endpoint, and call id 1 makes processFinish
                    // replace the list with the same full set.
                    new NewHTTP(getActivity()).setCallId(1).setDelegate(thisFragment).getAsync("https://www.tips-app.example/APIv2/VideoTips");
                }
                else if (adapter.data.size() >= 30){
                    //If our adapter has less than 30 items at this point we assume no more items are available,
                    //so we won't query the server.
                    new NewHTTP(getActivity()).setCallId(4).setDelegate(thisFragment).setCurrentPage(current_page).getAsync("https://www.tips-app.example/APIv2/" + categories_id + "/" + current_page + "/date_added/DESC/TipsByCategory");
                }
            }
        });

        // Stable ids tell the RecyclerView that item ids identify tiles across the
        // notifyDataSetChanged calls made by processFinish.
        adapter = new TileAdapter(getActivity());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        return tileLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the views and adapter that processFinish updates already
        // exist when the first request starts.
        super.onActivityCreated(savedInstanceState);

        // Full-screen spinner stays until processFinish receives a response.
        emptyProgress.setVisibility(View.VISIBLE);

        //Get tip data for category
        if (categories_id == 0) {
            //Home
            new NewHTTP(getActivity()).setCallId(5).setDelegate(this).getAsync("https://www.tips-app.example/APIv2/0/AllTips");
        }
        else if (categories_id == 100)
        {
            new NewHTTP(getActivity()).setCallId(1).setDelegate(thisFragment).getAsync("https://www.tips-app.example/APIv2/VideoTips");
        }
        else
        {
            // Categories start at page 0 with call id 2, which replaces the list; later pages come
            // from onLoadMore.
            new NewHTTP(getActivity()).setCallId(2).setDelegate(this).getAsync("https://www.tips-app.example/APIv2/" + categories_id + "/0/date_added/DESC/TipsByCategory");
        }
    }

    /**
     * Loads a subcategory in place of the current tiles: call id 3 replaces the list and scrolls
     * back to the top once processFinish has the result.
     */
    public void changeCategory(SubCategoryItem data) {
        Log.d("MUTTI", "Got sub_categories_id: " + data.sub_categories_id + " on categoryId " + categories_id);
        horizontalProgress.setVisibility(View.VISIBLE);
        // A top-level entry (parent_id 0) with no tips of its own (num_tips 0) gets its children's
        // tips from TipsByParent; any other entry gets its own tips.
        if (data.parent_id == 0 && data.num_tips == 0)
            new NewHTTP(getActivity()).setCallId(3).setDelegate(this).getAsync("https://www.tips-app.example/APIv2/" + data.sub_categories_id + "/0/date_added/DESC/TipsByParent");
        else
            new NewHTTP(getActivity()).setCallId(3).setDelegate(this).getAsync("https://www.tips-app.example/APIv2/" + data.sub_categories_id + "/0/date_added/DESC/Tips");
    }

    /**
     * Re-orders the home list.
     * @param orderBy Order in which to reorder the data, as parameter for the API
     */
    public void reorderHome(String orderBy)
    {
        // Call id 5 replaces the whole list; unlike changeCategory, this shows no progress bar.
        new NewHTTP(getActivity()).setCallId(5).setDelegate(this).getAsync("https://www.tips-app.example/APIv2/0/" + orderBy);
    }

    /**
     * Null output is ignored. Empty output (a failed request) is ignored while tiles are shown, and
     * shows the error text in place of the spinner otherwise. Call id 1 is parsed in mode 1, ids 2
     * to 5 in mode 2, and an unknown id returns before the adapter is touched.
     */
    @Override
    public void processFinish(String output, int callId, int whichPage) {
        // Example: an empty response while 12 tiles are shown leaves the adapter and every view as
        // they are.
        if (output != null && (output.length() != 0 || adapter.data.isEmpty())) {
            //We got the requested data from HTTP. Use right parser according to call id.
            ArrayList<TileItem> tips = null;
            if (callId == 1) { //Parse single data item
                tips = Parser.parseTileItems(output, Parser.TYPE_AS_ARRAY);
            } else if (callId == 2 || callId == 3 || callId == 4 || callId == 5) { //Parse data with media items
                tips = Parser.parseTileItems(output, Parser.TYPE_AS_ARRAY_IN_OBJECT);
            } else {
                Log.e("MUTTI", "Unknown callId in TileFragment.processFinish()");
                return;
            }

            //Only when there's more data to come (endless paging), the current elements are preserved.
            if (callId != 4)
                adapter.clearItems();

            // A null list means parsing failed. The adapter stays cleared, or keeps its items for
            // call id 4, and the UI branch below shows the error text.
            if (tips != null) {
                if (!(tips.isEmpty() || tips.size() == 0))
                    adapter.addTileItems(tips);
            }

            // With no host activity, the adapter data has changed but no view is updated.
            if (getActivity() != null) {
                // Copied to a final local so the Runnable can read it.
                final ArrayList<TileItem> finalTips = tips;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        horizontalProgress.setVisibility(View.INVISIBLE);
                        if (finalTips != null) {
                            adapter.notifyDataSetChanged();
                            // Checks the adapter rather than tips, so a call id 4 page that adds
                            // nothing still shows the tiles already loaded.
                            if (adapter.data.isEmpty()) {
                                emptyProgress.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.GONE);
                                noDataText.setText(getResources().getString(R.string.empty_tips));
                                emptyNoData.setVisibility(View.VISIBLE);
                            } else {
                                emptyProgress.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyNoData.setVisibility(View.GONE);
                            }
                            // Only a changeCategory load scrolls back to the first tile.
                            if (callId == 3)
                                recyclerView.smoothScrollToPosition(0);
                        } else {
                            // Reached when parsing returned null.
                            emptyProgress.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.GONE);
                            noDataText.setText(getResources().getString(R.string.error_response_error));
                            emptyNoData.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }
}
