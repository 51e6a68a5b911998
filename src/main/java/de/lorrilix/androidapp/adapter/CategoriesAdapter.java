/*
 * Lists categories, sub categories and sub sub categories in one flat RecyclerView, and lets the
 * user subscribe to the latter two with a switch. Each row shows one of three name views, picked
 * by the item's type. Flipping the switch or tapping the row calls onItemClicked, which updates
 * is_subscribed on the item and posts a subscribe or unsubscribe request with call id 1. The
 * holder mutes its switch listener whenever code rather than the user changes the switch, so each
 * user action sends at most one request.
 */
package de.lorrilix.androidapp.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MuttiApplication;
import de.lorrilix.androidapp.data.CategoryItem;
import de.lorrilix.androidapp.data.CategoryParent;
import de.lorrilix.androidapp.data.SubCategoryItem;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;

import java.util.ArrayList;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> implements AsyncResponse {

    /**
     * Replaced wholesale by addCategoryItems and addSubCategoryItems. It starts empty, so
     * getItemCount is 0 until one of them runs.
     */
    private ArrayList<CategoryParent> categoryItems;
    private Activity thisActivity;
    private MuttiApplication app;
    private final int VIEW_TYPE_EMPTY_LIST_PLACEHOLDER = 1;
    private final int VIEW_TYPE_OBJECT_VIEW = 2;

    /**
     * Holds this so the anonymous listener in onCreateViewHolder can pass the adapter to NewHTTP
     * as its delegate.
     */
    private AsyncResponse delegate = this;

    public CategoriesAdapter(Activity thisActivity) {
        categoryItems = new ArrayList<>();
        this.thisActivity = thisActivity;
        app = (MuttiApplication) thisActivity.getApplication();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.categories_item, parent, false);
        return new ViewHolder(view, new ViewHolder.ItemClickListener() {
            @Override
            public void onItemClicked(View v, int position, boolean newValue) {
                // A row without a position (being removed or rebound) posts nothing.
                if (position == RecyclerView.NO_POSITION) return;

                // The position comes from getAdapterPosition at event time, so it indexes the
                // current list even if rows moved since binding.
                CategoryParent item = (CategoryParent) getItem(position);
                // -1 marks that no id was found. An item whose type matches none of the three
                // checks keeps it and is only logged.
                int sub_categories_id = -1;

                // 1 = category, 2 = sub category, 3 = sub sub category
                if (item.type == CategoryParent.CATEGORY) {
                    // For a top-level category, categories_id is sent in the sub_categories_id
                    // field, and no subscription flag is stored on the item.
                    CategoryItem catItem = (CategoryItem) item;
                    sub_categories_id = catItem.categories_id;
                }

                if (item.type == CategoryParent.SUB_CATEGORY) {
                    SubCategoryItem subItem = (SubCategoryItem) item;
                    sub_categories_id = subItem.sub_categories_id;
                    // The item is updated before the request, so a rebind after scrolling shows
                    // the new state.
                    subItem.is_subscribed = newValue ? 1 : 0;
                }

                if (item.type == CategoryParent.SUB_SUB_CATEGORY) {
                    SubCategoryItem subSubItem = (SubCategoryItem) item;
                    sub_categories_id = subSubItem.sub_categories_id;
                    subSubItem.is_subscribed = newValue ? 1 : 0;
                }

                if (sub_categories_id != -1){
                    // true subscribes and false deletes the subscription. The reply is only logged
                    // in processFinish, so the switch and the item keep their new value whatever
                    // the server answers.
                    String subOrUnsubURL = newValue ? "/SubscribeToSubCategory": "/DeleteSubCategorySubscription";
                    RequestBody postBody = new FormEncodingBuilder()
                            .add("sub_categories_id", "" + sub_categories_id)
                            .build();
                    // Call id 1 is the value processFinish checks for.
                    new NewHTTP(thisActivity)
                            .setDelegate(delegate)
                            .withPostBody(postBody)
                            .setCallId(1)
                            .getAsync("https://www.frag-mutti.de/APIv2" + subOrUnsubURL);
                } else {
                    Log.e("MUTTI", "No category id found: " + sub_categories_id);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CategoryParent item = (CategoryParent) getItem(position);

        // Each branch sets all three name views and the switch, because a recycled holder may last
        // have shown a different type.
        if (item.type == CategoryParent.CATEGORY) {
            CategoryItem catItem = (CategoryItem) item;
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(catItem.categories_name);
            holder.subNameView.setVisibility(View.GONE);
            holder.subSubNameView.setVisibility(View.GONE);
            // Top-level categories have no switch. It is still unchecked, with the listener
            // detached, so a recycled holder carries no old state and posts nothing.
            holder.switchView.setVisibility(View.GONE);
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(false);
        }

        if(item.type == CategoryParent.SUB_CATEGORY) {
            SubCategoryItem subItem = (SubCategoryItem) item;
            holder.nameView.setVisibility(View.GONE);
            holder.subNameView.setVisibility(View.VISIBLE);
            holder.subNameView.setText(subItem.sub_categories_name);
            holder.subSubNameView.setVisibility(View.GONE);
            holder.switchView.setVisibility(View.VISIBLE);
            // The listener is detached before setChecked so that restoring the stored state does
            // not count as a user toggle and post a request. It is then reattached for real taps.
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(subItem.is_subscribed == 1 ? true: false);
            holder.switchView.setOnCheckedChangeListener(holder);
        }

        if(item.type == CategoryParent.SUB_SUB_CATEGORY) {
            SubCategoryItem subSubItem = (SubCategoryItem) item;
            holder.nameView.setVisibility(View.GONE);
            holder.subNameView.setVisibility(View.GONE);
            holder.subSubNameView.setVisibility(View.VISIBLE);
            holder.subSubNameView.setText(subSubItem.sub_categories_name);
            holder.switchView.setVisibility(View.VISIBLE);
            holder.switchView.setOnCheckedChangeListener(null);
            holder.switchView.setChecked(subSubItem.is_subscribed == 1 ? true: false);
            holder.switchView.setOnCheckedChangeListener(holder);
        }
    }

    @Override
    public int getItemCount() {
        return categoryItems.size();
    }

    private Object getItem(int position) {
        return categoryItems.get(position);
    }

    /**
     * Clears the list object currently held. After addCategoryItems, that is the caller's own
     * list.
     */
    public void clearItems() {
        categoryItems.clear();
    }

    /**
     * Replaces the reference instead of appending, so the adapter keeps the caller's list object,
     * not a copy.
     */
    public void addCategoryItems (ArrayList<CategoryParent> categoryItems) {
        this.categoryItems = categoryItems;
    }

    public void addSubCategoryItems(ArrayList<CategoryParent> subCategoryItems) {
        this.categoryItems = subCategoryItems;
    }

    @Override
    public void processFinish(String output, int callId, int page) {
        if (callId == 1) {
            Log.d("MUTTI","processFinish subscribe call " + output);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
        /**
         * Set only around the programmatic setChecked in onClick, so the change listener does not
         * report the same toggle a second time.
         */
        private boolean doNotFireListener = false;
        public TextView nameView;
        public TextView subNameView;
        public TextView subSubNameView;
        public Switch switchView;
        public ItemClickListener listener;

        public interface ItemClickListener {
            void onItemClicked(View caller, int position, boolean newValue);
        }

        public ViewHolder(final View itemView, ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            nameView = (TextView) itemView.findViewById(R.id.categories_name);
            subNameView = (TextView) itemView.findViewById(R.id.sub_categories_name);
            subSubNameView = (TextView) itemView.findViewById(R.id.sub_sub_categories_name);
            switchView = (Switch) itemView.findViewById(R.id.subbed_categories_switch);
            // change listener because we want to update the category subscription
            itemView.setOnClickListener(this);
            switchView.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged( CompoundButton button, boolean newValue) {
            if (doNotFireListener) return;
            listener.onItemClicked(button, getAdapterPosition(), newValue);
        }

        @Override
        public void onClick(View view) {
            // A row tap reports the switch's new value. It then flips the switch with the
            // listener muted. A row without a switch (a category) does nothing.
            if (switchView.getVisibility() != View.VISIBLE) return;
            boolean currentValue = switchView.isChecked();
            listener.onItemClicked(view, getAdapterPosition(), !currentValue);

            doNotFireListener = true;
            switchView.setChecked(!currentValue);
            doNotFireListener = false;
        }
    }
}
