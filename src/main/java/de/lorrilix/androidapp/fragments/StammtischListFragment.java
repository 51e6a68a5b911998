/*
 * Shows the Stammtisch list in a RecyclerView, with a progress bar or an empty-state view taking
 * its place. reload builds a FindMeetups URL from a location, or a fixed default path when none is
 * given, and fetches through NewHTTP. processFinish parses the response and hands the list to
 * StammtischAdapter on the UI thread. The menu's reload item calls reload with the hosting
 * activity's latestLocation, and reload is public so other callers can trigger it too.
 */
package de.lorrilix.androidapp.fragments;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.StammtischActivity;
import de.lorrilix.androidapp.adapter.StammtischAdapter;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.data.Stammtisch;
import de.lorrilix.androidapp.data.StammtischParser;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.views.DividerItemDecoration;

import java.util.ArrayList;

/** display list of Stammtische */
public class StammtischListFragment extends Fragment implements AsyncResponse {
    /**
     * Passed to NewHTTP so list responses come back to processFinish.
     */
    private AsyncResponse delegate = this;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set by a cast in onCreateView, so the fragment needs a StammtischActivity host; the adapter
     * and the menu reload use it.
     */
    private StammtischActivity stammtischActivity = null;

    private RecyclerView recyclerView;
    private ProgressBar progressbar;
    private StammtischAdapter adapter;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stammtisch_list,
                container, false);
        stammtischActivity = (StammtischActivity) getActivity();
        recyclerView = rootView.findViewById(R.id.stammtisch_list);
        progressbar  = rootView.findViewById(R.id.stammtisch_list_progressbar);
        emptyView = rootView.findViewById(R.id.stammtisch_list_empty);

        // use a divider between the list items
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new StammtischAdapter(stammtischActivity);
        recyclerView.setAdapter(adapter);
        // The list starts in the loading state, and only a response to a fetch hides the progress
        // bar.
        showProgressbar(true);
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * show or hide the progressbar.
     * shows the recyclerview, if the progressbar is hidden.
     */
    private void showProgressbar(boolean mode) {
        if (mode) {
            progressbar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            progressbar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also toggles the RecyclerView, and showProgressbar(false) makes it visible again, so the
     * empty view must be set after the progress bar is hidden.
     */
    public void showEmptyView(boolean mode) {
        if (mode) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetch new Stammtische. Shows the progressbar while loading,
     * @param location the current location to find close Stammtische,
     *                 or the default hardcoded location if location is null
     */
    public void reload(Location location) {
        showProgressbar(true);
        String url;
        if (location != null) {
            Log.d("MUTTI", "StammtischList reload with location.");
            // The location's latitude and longitude go straight into the path segments.
            url = "https://www.meetup-api.example/APIv2/" + location.getLatitude() + "/" + location.getLongitude() + "/50/true/FindMeetups";
        } else {
            Log.d("MUTTI", "StammtischList reload, no location found, showing default list (0/0/0)");
            // Used when no location is given, with 0/0/0 in the path instead of coordinates.
            url = "https://www.meetup-api.example/APIv2/0/0/0/true/FindMeetups";
        }
        new NewHTTP(getActivity()).setCallId(Constants.STAMMTISCH_LIST).
                setDelegate(delegate).getAsync(url);
    }

    /**
     * Called, when new Stammtische are received.
     * @param content an Array with Stammtische
     */
    @Override
    public void processFinish(String content, int callId, int page) {
        // Runs for every response, including a null body or another call id, so the loading state
        // never sticks.
        stammtischActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressbar(false);
            }
        });

        if (callId == Constants.STAMMTISCH_LIST) {
            // A null body leaves the previous list and adapter data unchanged.
            if (content != null) {
                Log.d("MUTTI", "st: "  + content);
                final ArrayList<Stammtisch> allStammtische = StammtischParser.parseStammtische(content);
                // The empty case shows emptyView in place of the list and leaves the adapter's old
                // data in place.
                if (allStammtische.isEmpty()) {
                    stammtischActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgressbar(false);
                            showEmptyView(true);
                        }
                    });
                } else {
                    stammtischActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgressbar(false);
                            showEmptyView(false);
                        }
                    });
                    // Posted after the visibility change, so the data arrives once the list is
                    // visible again.
                    stammtischActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgressbar(false);
                            adapter.setData(allStammtische);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stammtisch_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.stammtisch_reload) {
            // latestLocation may be null, in which case reload uses the default URL.
            reload(stammtischActivity.latestLocation);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
