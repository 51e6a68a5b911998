/*
 * Backs a navigation drawer list whose rows come from a TreeMap of integer keys to lists of
 * SubCategoryItem, flattened into one list in ascending key order and then list order. The adapter
 * starts out showing two home entries built in the constructor, and the fill, add and clear
 * methods swap in that map, a caller's map or an empty one, each on the UI thread followed by
 * notifyDataSetChanged, so getCount and getItem iterate a map that is only replaced there. A
 * separate SparseIntArray records the selected subcategory id for each main category, and getView
 * colours the row whose sub_categories_id matches the entry for its mainCategoryId.
 */
package de.lorrilix.androidapp.adapter;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MainActivity;
import de.lorrilix.androidapp.data.SubCategoryItem;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DrawerCategoryAdapter extends BaseAdapter {

    /**
     * Map currently displayed; getCount, getItem, getItemId and getPositionOfCategory all read
     * whatever map this field holds at the time of the call.
     */
    private TreeMap<Integer, ArrayList<SubCategoryItem>> items = new TreeMap<>();
    /**
     * Holds the two fixed home entries under keys 0 and 1, so they are listed in that order.
     */
    private TreeMap<Integer, ArrayList<SubCategoryItem>> homeItems = new TreeMap<>();
    private MainActivity boundActivity;

    /**
     * Creates a SparseIntArray which saves the current selected subcategory_id for every main_category
     */
    private SparseIntArray markedItems = new SparseIntArray() {
        {
            put(0, 1); //Neue Tipps
            put(1, 0);
            put(2, 0);
            put(3, 0);
            put(4, 0);
            put(5, 0);
            put(6, 0);
            put(8, 0);
        }
    };

    public DrawerCategoryAdapter(MainActivity activity) {
        boundActivity = activity;

        SubCategoryItem item = new SubCategoryItem();
        item.isHomeItem = true;
        item.homeItemId = SubCategoryItem.HOME_LATEST;
        item.sub_categories_id = 1;
        item.sub_categories_name = "Die neuesten Tipps";
        ArrayList<SubCategoryItem> temp = new ArrayList<>();
        temp.add(item);
        homeItems.put(0, temp);

        item = new SubCategoryItem();
        item.isHomeItem = true;
        item.homeItemId = SubCategoryItem.HOME_BEST;
        item.sub_categories_id = 2;
        item.sub_categories_name = "Die besten Tipps";
        temp = new ArrayList<>();
        temp.add(item);
        homeItems.put(1, temp);

        fillWithHomeItems();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SubCategoryItem item = (SubCategoryItem) getItem(position);
        LayoutInflater inflater = LayoutInflater.from(boundActivity);

        // A new layout is inflated on every call; the passed view is not reused, so no state from
        // an earlier row can leak into this one.
        View layout = inflater.inflate(R.layout.drawer_category_list_item, parent, false);

        TextView textView = layout.findViewById(R.id.menu_item);

        // Items with a nonzero parent_id are shown as child rows, indented by five leading spaces.
        if (item.parent_id != 0) {
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setText("     " + item.sub_categories_name);
        } else {
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setText(item.sub_categories_name);
        }

        TextView countTips = layout.findViewById(R.id.menu_item_count);
        // A count of zero or less hides the count view instead of showing "0".
        if (item.num_tips > 0) {
            countTips.setText(item.num_tips + "");
        } else {
            countTips.setVisibility(View.GONE);
        }

        // SparseIntArray.get returns 0 for a key with no entry, so a main category that was never
        // put here matches items whose sub_categories_id is 0. The colour is applied only when the
        // row is built, so setSubcategoryId takes visible effect only after the list is redrawn.
        if (markedItems.get(item.mainCategoryId) == item.sub_categories_id) {
            layout.setBackgroundColor(layout.getContext().getResources().getColor(R.color.main_color_light));
        }

        return layout;
    }

    @Override
    public int getCount() {
        int count = 0;
        try {
            // Sums the sizes of all lists, for example lists of 2 and 3 items give 5.
            for (Map.Entry<Integer, ArrayList<SubCategoryItem>> entry : items.entrySet()) {
                count += entry.getValue().size();
            }
        } catch (ConcurrentModificationException e) {
            Log.d("MUTTI", "ConcurrentModificationException");
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        int temp = 0;
        // Walks keys in ascending order and each list front to back. With lists [A, B] under key 0
        // and [C, D] under key 1, position 3 returns D; a position at or past the total count
        // returns null.
        for (Map.Entry<Integer, ArrayList<SubCategoryItem>> entry : items.entrySet()) {
            for (SubCategoryItem item : entry.getValue()) {
                if (position == temp) {
                    return item;
                }

                temp++;
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's sub_categories_id, not its position.
        SubCategoryItem item = (SubCategoryItem) getItem(position);

        return item.sub_categories_id;
    }

    /**
     * Delete all categories
     */
    public void clearCategoryItems() {
        boundActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh map: after fillWithHomeItems, items is the home entries' map itself.
                items = new TreeMap<>();
                DrawerCategoryAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Store all items for a new Adapter
     *
     * @param itemsIn TreeMap with the new items
     */
    public void addCategoryItems(final TreeMap<Integer, ArrayList<SubCategoryItem>> itemsIn) {
        boundActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items = itemsIn;
                DrawerCategoryAdapter.this.notifyDataSetChanged();

            }
        });
    }

    /**
     * Highlight the current subcategory which belongs to a main_category
     *
     * @param mainCategory main_category
     * @param subCategoryId subcategory
     */
    public void setSubcategoryId(int mainCategory, int subCategoryId) {
        // Only records the selection; no notifyDataSetChanged follows, so callers refresh the list
        // themselves.
        markedItems.put(mainCategory, subCategoryId);
    }

    /**
     * Unhighlight the current seleected subcategory which belongs to a main_category
     *
     * @param mainCategory main_category id
     */
    public void unsetSubcategoryId(int mainCategory) {
        // Zero is also SparseIntArray's value for an absent key, so this behaves like a main
        // category that was never selected.
        markedItems.put(mainCategory, 0);
    }

    /**
     * Fill the adapter with all homeitems
     */
    public void fillWithHomeItems() {
        boundActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // items now points to homeItems itself.
                items = homeItems;
                DrawerCategoryAdapter.this.notifyDataSetChanged();

            }
        });
    }

    /**
     * Return the list position (row index) in the drawer for a given subcategory
     *
     * @param subCategoryId subcategory_id for which the row index in the drawer is needed
     * @return row index in the drawer for the given subcategory
     */
    public int getPositionOfCategory(int subCategoryId) {
        // Counting starts at 1, so the result is one-based. With [A] under key 0 and [B] under key
        // 1, B gives 2; an id found nowhere gives the total count plus one.
        int temp = 1;
        for (Map.Entry<Integer, ArrayList<SubCategoryItem>> entry : items.entrySet()) {
            for (SubCategoryItem item : entry.getValue()) {
                if (item.sub_categories_id == subCategoryId) {
                    return temp;
                }

                temp++;
            }
        }

        return temp;
    }
}
