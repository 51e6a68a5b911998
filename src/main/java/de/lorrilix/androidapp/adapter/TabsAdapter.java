/*
 * Drives a ViewPager of eleven category tabs, each page a TileFragment built with page "1", sort
 * order DESC and a category id chosen by position. Selecting a page recolors the action bar, tab
 * strip, right header and, on Lollipop or later, the status bar, then refills the drawer's
 * category adapter: home items on the first tab, nothing on the last, otherwise a subcategory list
 * fetched asynchronously. processFinish parses that JSON array into a map from each top-level
 * subcategory id to its entries and hands it to the drawer. A pending jumpToCategory request is
 * carried out on the UI thread once such a list has arrived.
 */
package de.lorrilix.androidapp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MainActivity;
import de.lorrilix.androidapp.data.SubCategoryItem;
import de.lorrilix.androidapp.fragments.TileFragment;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as both pager adapter and the AsyncResponse delegate for the requests it starts, so
 * subcategory results come back to processFinish on this same instance.
 */
public class TabsAdapter extends FragmentStatePagerAdapter implements AsyncResponse {

    private DrawerCategoryAdapter categoryAdapter;
    private ArrayList<String> tabs;
    /**
     * Lets the anonymous page listener pass the adapter as delegate, since this inside the
     * listener refers to the listener.
     */
    private TabsAdapter thisAdapter = this;
    /**
     * Last layer drawable set by changeColor; it is null until the first call, which takes the
     * first branch there.
     */
    private Drawable oldBackground = null;

    private MainActivity activity;

    private LinearLayout headerViewRight;
    private PagerTabStrip pagerTabStrip;

    private final ViewPager viewPager;

    private final Handler handler = new Handler();

    /**
     * Subcategory id to jump to after the next subcategory list loads; 0 means no jump is pending.
     */
    int toCategory = 0;

    private SharedPreferences prefs;

    /**
     * Starts at the first colors entry, the home tab's, and afterwards holds whatever color
     * resource id changeColor last received.
     */
    public int currentColor = MuttiTools.colors[0];

    public TabsAdapter(MainActivity activity, ViewPager viewpager, PagerTabStrip pagerTabStrip, LinearLayout headerViewRight, DrawerCategoryAdapter categoryAdapter) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.pagerTabStrip = pagerTabStrip;
        this.headerViewRight = headerViewRight;
        this.categoryAdapter = categoryAdapter;

        prefs = activity.getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);
        tabs = new ArrayList<>();
        // The order of the tabs here fixes the page positions. getItem, categoryForPosition and
        // the color tables all use the same positions, so they must stay in step.
        tabs.add(activity.getResources().getString(R.string.cat_0_home));
        tabs.add(activity.getResources().getString(R.string.cat_1_kochen_backen));
        tabs.add(activity.getResources().getString(R.string.cat_2_getraenke));
        tabs.add(activity.getResources().getString(R.string.cat_3_putzen));
        tabs.add(activity.getResources().getString(R.string.cat_4_waschen));
        tabs.add(activity.getResources().getString(R.string.cat_5_sparen));
        tabs.add(activity.getResources().getString(R.string.cat_6_gesundheit_familie));
        tabs.add(activity.getResources().getString(R.string.cat_7_haus_garten));
        tabs.add(activity.getResources().getString(R.string.cat_8_sonstiges));
        tabs.add(activity.getResources().getString(R.string.cat_9_produkttests));
        tabs.add(activity.getResources().getString(R.string.cat_100_fragmuttitv));

        viewPager = viewpager;
        // The adapter is attached only after the tab titles exist, because the pager asks getCount
        // and getPageTitle from here on.
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(pageListener);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Before the page's fragment state is saved and dropped, the drawer forgets the
        // subcategory remembered for that page's category.
        categoryAdapter.unsetSubcategoryId(MuttiTools.categoryForPosition[position]);
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {

        Bundle args = new Bundle();
        args.putString("page", "1");

        args.putString("sortBy", "DESC");

        // Maps tab position to server category id, which is not the position for tabs 2 to 6 and
        // 10: position 2 gives 6, position 3 gives 2, position 10 gives 100.
        switch (position){
            case 0: args.putInt("categoryId", 0);break;
            case 1: args.putInt("categoryId", 1);break;
            case 2: args.putInt("categoryId", 6);break;
            case 3: args.putInt("categoryId", 2);break;
            case 4: args.putInt("categoryId", 3);break;
            case 5: args.putInt("categoryId", 4);break;
            case 6: args.putInt("categoryId", 5);break;
            case 7: args.putInt("categoryId", 7);break;
            case 8: args.putInt("categoryId", 8);break;
            case 9: args.putInt("categoryId", 9);break;
            case 10: args.putInt("categoryId", 100);break;
        }

        // instantiate builds the fragment by class name with args as its arguments, so it can be
        // recreated with the same bundle after the pager drops it.
        return Fragment.instantiate(activity, TileFragment.class.getName(), args);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position);
    }

    /**
     * colorResource is a color resource id applied to three views; colorId indexes darkColors for
     * the status bar, e.g. selecting tab 3 passes colors[3] and 3.
     */
    public void changeColor(int colorResource, int colorId) {

        ColorDrawable colorDrawable = new ColorDrawable(activity.getResources().getColor(colorResource));
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{colorDrawable});

        if(oldBackground == null) {
            activity.getSupportActionBar().setBackgroundDrawable(layerDrawable);
            pagerTabStrip.setBackgroundColor(activity.getResources().getColor(colorResource));
            headerViewRight.setBackgroundColor(activity.getResources().getColor(colorResource));
        }
        else {
            TransitionDrawable trans = new TransitionDrawable(new Drawable[]{oldBackground, layerDrawable});

            activity.getSupportActionBar().setBackgroundDrawable(layerDrawable);
            pagerTabStrip.setBackgroundColor(activity.getResources().getColor(colorResource));
            headerViewRight.setBackgroundColor(activity.getResources().getColor(colorResource));
        }

        // Kept so the next call has the previous background available.
        oldBackground = layerDrawable;

        // Holds the resource id, not the resolved ARGB value.
        currentColor = colorResource;

        //change color of statusbar if Android 5
        if (MuttiTools.isAtLeastLollipop()) {
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(activity.getResources().getColor(MuttiTools.darkColors[colorId]));
        }
    }

    /**
     * Routes a drawable's redraws to the action bar and tab strip, and posts its animation frames
     * on handler, which runs on the thread that created the adapter.
     */
    private Drawable.Callback drawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            activity.getSupportActionBar().setBackgroundDrawable(who);
            pagerTabStrip.setBackgroundDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            // Drawable scheduling times use the uptime clock, the same base postAtTime expects.
            handler.postAtTime(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            handler.removeCallbacks(what);
        }
    };

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The page position indexes MuttiTools.colors, MuttiTools.darkColors and
            // categoryForPosition alike, so each needs an entry for every tab.
            changeColor(MuttiTools.colors[position], position);

            // Sent as the call id, so processFinish can compare an answer against the page now
            // shown.
            int category = MuttiTools.categoryForPosition[position];

            if(position==0) {

                // The home tab needs no request; the drawer is filled locally.
                categoryAdapter.fillWithHomeItems();
            }
            else if(position==10){
                // The last tab has no subcategories, so the drawer is emptied without a request.
                categoryAdapter.clearCategoryItems();
            }
            else {
                // Every selection starts a new request, even for a tab selected before; the
                // category goes into both the path and the call id.
                new NewHTTP(activity).setDelegate(thisAdapter).setCallId(category).getAsync("https://www.api-host.example/APIv2/" + category + "/SubCategory");
            }
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private TreeMap<Integer, ArrayList<SubCategoryItem>> items;

    @Override
    public void processFinish(String output, int id, int page) {
        // An answer for a tab that is no longer shown would fill the drawer of the current one.
        if (id != MuttiTools.categoryForPosition[viewPager.getCurrentItem()]) return;
        // A fresh TreeMap per answer, so drawer groups come out ordered by subcategory id.
        items = new TreeMap<>();
        if(output!=null) {
            try {
                // If the first JSON value is not an array, the cast throws ClassCastException and
                // the loop never runs.
                Object json = new JSONTokener(output).nextValue();
                JSONArray jResults;
                if (json != null) {
                    jResults = (JSONArray) json;
                    if (jResults != null) {
                        for (int i = 0; i < jResults.length(); i++) {
                            JSONObject c = (JSONObject) jResults.get(i);

                            SubCategoryItem item = new SubCategoryItem();

                            item.mainCategoryId = id;

                            item.categories_name = c.getString("categories_name");

                            item.sub_categories_id = c.getInt("sub_categories_id");
                            item.sub_categories_name = c.getString("sub_categories_name");

                            item.parent_id = c.getInt("parent_id");
                            item.num_tips = c.getInt("num_tips");

                            // Entries with parent_id 0 are group heads and get a list under their
                            // own id, unless a child already created it.
                            if (items.get(item.sub_categories_id) == null && item.parent_id == 0) {
                                items.put(item.sub_categories_id, new ArrayList<SubCategoryItem>());
                            }

                            if (item.parent_id == 0 && items.get(item.sub_categories_id) != null) {
                                // Heads go in at index 0 so they precede their children. Example:
                                // child {id 12, parent 5, 3 tips} then head {id 5}; the child
                                // creates 5=[12], the head makes it 5=[5, 12].
                                items.get(item.sub_categories_id).add(0, item);
                            } else if (items.get(item.parent_id)!=null && item.num_tips > 0){
                                // Children with no tips are dropped; others are appended to their
                                // parent's list.
                                items.get(item.parent_id).add(item);
                            }
                            else if (item.num_tips > 0) {
                                // A child seen before its head starts the parent's list; the head
                                // is later put in front of it.
                                items.put(item.parent_id, new ArrayList<SubCategoryItem>());
                                items.get(item.parent_id).add(item);
                            }
                        }
                    }
                }
            }
            catch (JSONException ex) {
            } catch (ClassCastException ex){
            } catch (NullPointerException ex){
                // A NullPointerException leaves the drawer untouched, while a JSON or cast error
                // falls through and passes the groups parsed so far.
                return;
            }
            // Runs for any non-null output, including an empty array, which yields an empty map.
            categoryAdapter.addCategoryItems(items);

            if(toCategory!=0) {
                // runOnUiThread runs at once on the UI thread and posts otherwise; toCategory is
                // reset inside so a later load does not jump again.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int posToJump = categoryAdapter.getPositionOfCategory(toCategory);
                        toCategory = 0;
                        activity.jump(posToJump);
                    }
                });
            }
        }
    }

    /**
     * Only records the id; the jump happens in processFinish, so call this before selecting the
     * page whose request should carry it out.
     */
    public void jumpToCategory(int subCategory) {
        this.toCategory = subCategory;
    }

}
