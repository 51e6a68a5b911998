/*
 * Shows the user's favorite lists in a RecyclerView and works in two modes chosen by the addToList
 * flag. Normally a tap opens SearchActivity for the tapped list; after enableAddToList, the next
 * tap instead posts the list id and the stored tip id to the AddFavorite endpoint, with this
 * adapter as the response delegate, and clears the flag. processFinish then sets the result and
 * finishes the hosting activity. The add and clear methods only change the backing list, so
 * callers must notify the adapter afterwards; only removeItem notifies by itself.
 */
package de.lorrilix.androidapp.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MuttiApplication;
import de.lorrilix.androidapp.activities.SearchActivity;
import de.lorrilix.androidapp.data.FavListItem;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.util.ArrayList;

public class FavListAdapter extends RecyclerView.Adapter<FavListAdapter.ViewHolder> implements AsyncResponse {

    /**
     * The adapter registers itself as the delegate for its own HTTP call, so the response lands in
     * processFinish.
     */
    private AsyncResponse delegate = this;
    private Activity thisActivity;
    private MuttiApplication app;
    /**
     * Set by enableAddToList and cleared after one tap, so only a single tap performs an add.
     */
    private boolean addToList = false;
    private int tipIdToAdd;
    private int tipListId;

    private ArrayList<FavListItem> data = new ArrayList<>();

    public FavListAdapter(Activity a) {
        this.thisActivity = a;
        app = (MuttiApplication) a.getApplication();
    }

    @Override
    public FavListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View favListItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.favlist_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(favListItem, new ViewHolder.FavListClickListener() {
            @Override
            public void onFavListClicked(View view, final int position) {
                FavListItem item = (FavListItem) getItem(position);

                if (addToList) {
                    RequestBody formBuilder = new FormEncodingBuilder()
                            .add("list_id", item.id + "")
                            .add("articles_id", tipIdToAdd + "")
                            .build();

                    new NewHTTP(thisActivity).setDelegate(delegate).setCallId(1).withPostBody(formBuilder).getAsync("https://api.example/APIv2/AddFavorite");
                    // Reset straight after the request is started, before any response arrives, so
                    // a second tap in the meantime opens the list instead of adding again.
                    addToList = false;
                } else {
                    Intent intent = new Intent(thisActivity, SearchActivity.class);
                    // These extras tell SearchActivity to show the contents of the tapped list by
                    // id and name.
                    intent.putExtra("isTipList", true);
                    intent.putExtra("tipListId", item.id);
                    intent.putExtra("tipListName", item.name);

                    MuttiTools.changeActivity(thisActivity, intent);
                }

            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(FavListAdapter.ViewHolder holder, int position) {
        FavListItem item = (FavListItem) getItem(position);
        holder.nameView.setText(item.name);
        holder.countView.setText(item.count + "");

        // The slide-in plays once; animateInsert is cleared after it.
        if (item.animateInsert) {
            setAnimation(holder.cardView);
            item.animateInsert = false;
        }
    }

    @Override
    public int getItemCount() {

        return data.size();
    }

    private Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
        return data.get(position);
    }

    public FavListItem removeItem(int position) {
        FavListItem item = data.remove(position);
        // Notifies the whole data set instead of just the removed row, so the list is fully
        // rebound.
        this.notifyDataSetChanged();
        return item;
    }

    public void clearItems() {
        // Does not notify; the caller refreshes the view.
        data.clear();
    }

    public void addFavListItem(FavListItem item) {

        // Appends at the end without the insert animation.
        addFavListItem(item, false);
    }

    public void addFavListItem(FavListItem item, boolean animateInsert) {
        addFavListItem(data.size(), item, animateInsert);
    }

    public void addFavListItem(int position, FavListItem item, boolean animateInsert) {
        // The flag is stored on the item itself and read once by onBindViewHolder.
        item.animateInsert = animateInsert;

        // Inserting shifts later items by one; the position must lie between 0 and the current
        // size inclusive.
        data.add(position, item);
    }

    public void addFavListItems(ArrayList<FavListItem> listItems, boolean clearIt) {
        // With clearIt false the new items are appended after the existing ones, so loading twice
        // without clearing shows duplicates.
        if (clearIt) {
            data.clear();
        }

        data.addAll(listItems);
    }

    private void setAnimation(View viewToAnimate) {
        Animation animation = AnimationUtils.loadAnimation(thisActivity, R.anim.slide_in_right);
        viewToAnimate.startAnimation(animation);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public FavListAdapter.ViewHolder.FavListClickListener listener;
        public TextView nameView;
        public TextView countView;
        public CardView cardView;

        public ViewHolder(View itemView, FavListClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);

            nameView = itemView.findViewById(R.id.favlist_name);
            countView = itemView.findViewById(R.id.favlist_count);
            cardView = itemView.findViewById(R.id.card_view);
        }

        @Override
        public void onClick(View view) {
            // Taps on a row without an adapter position, such as one being removed, are ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onFavListClicked(view, getAdapterPosition());
        }

        public interface FavListClickListener {
            void onFavListClicked(View view, int position);
        }
    }

    public void enableAddToList(int tipId) {
        tipIdToAdd = tipId;
        addToList = true;
    }

    /**
     * Every response closes the activity, with RESULT_OK unless the request failed (an empty body).
     */
    @Override
    public void processFinish(final String output, int id, final int page) {
        thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (output.length() > 0) thisActivity.setResult(Activity.RESULT_OK);
                thisActivity.finish();
            }
        });
    }
}
