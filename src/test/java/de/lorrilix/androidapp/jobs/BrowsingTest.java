/*
 * Robolectric tests that drive MainActivity, its TileFragment pages and SearchActivity through
 * browsing: the start screen, the category tabs with their right-hand sub-category drawer, the
 * order of the home page, the video tab, search, the left drawer's navigation and the category map
 * kept in preferences. Each test builds an activity, waits with waitFor until the lists have
 * filled, and then compares the tile headings on screen with the headings of the answer to the
 * same server path fetched through get. The expected lists therefore come from the answers
 * themselves and not from fixed strings. Paging is triggered by scrolling far down, and the
 * expected list is then extended with the next page's headings. The PlatformSearchables shadow,
 * registered through @Config, resolves searchable activities from the manifest so that the search
 * fields can hand their query to SearchActivity.
 */
package de.lorrilix.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.lorrilix.androidapp.AppTestBase;
import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.AGBActivity;
import de.lorrilix.androidapp.activities.CreateTipActivity;
import de.lorrilix.androidapp.activities.ImpressumActivity;
import de.lorrilix.androidapp.activities.KontoActivity;
import de.lorrilix.androidapp.activities.MainActivity;
import de.lorrilix.androidapp.activities.PrivacyActivity;
import de.lorrilix.androidapp.activities.PurchaseActivity;
import de.lorrilix.androidapp.activities.SearchActivity;
import de.lorrilix.androidapp.activities.SettingsActivity;
import de.lorrilix.androidapp.activities.StammtischActivity;
import de.lorrilix.androidapp.adapter.TileAdapter;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.data.SubCategoryItem;
import de.lorrilix.androidapp.data.TileItem;
import de.lorrilix.androidapp.fragments.TileFragment;

/** Jobs 1–6 (browsing) and the rules they rest on: category map, sub-category filter, paging, home drawer. */
@Config(shadows = BrowsingTest.PlatformSearchables.class)
public class BrowsingTest extends AppTestBase {

    /**
     * Preference keys under which the category map and the time of its last fetch are read back;
     * they must match the keys the app writes byte for byte, misspelling included, or every lookup
     * returns the default.
     */
    private static final String MAP = "category_map";
    private static final String MAP_TIME = "catergory_map_last_update";
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000; the 24L makes the arithmetic long
     * from the first factor.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void job01_start() throws Exception {
        MainActivity activity = start();
        RecyclerView home = tiles(activity, 0);
        // The home grid and the stored map arrive through separate requests, so the test waits for
        // both before asserting.
        waitFor(() -> count(home) > 0 && prefs().getString(MAP, null) != null);

        assertNotNull(((Toolbar) view(activity, R.id.toolbar)).getLogo());
        List<String> menu = new ArrayList<>();
        // Starts at 1 to skip the drawer's header row at position 0, as rows() does for the right
        // drawer.
        for (int i = 1; i < activity.drawerListLeft.getCount(); i++) menu.add((String) activity.drawerListLeft.getItemAtPosition(i));
        assertEquals(Arrays.asList(context().getResources().getStringArray(R.array.menu_items)), menu);
        PagerAdapter tabs = ((ViewPager) view(activity, R.id.pager)).getAdapter();
        // Eleven tabs: the home page at 0, categories after it, and the video tab at 10.
        assertEquals(11, tabs.getCount());
        assertEquals("Kochen & Backen", tabs.getPageTitle(1));
        assertEquals("Video-Tipps", tabs.getPageTitle(10));
        // The home tab first shows exactly the first page of 0/AllTips.
        assertEquals(headings("0/AllTips"), headings(home));
        assertTrue(texts(home).contains(headings(home).get(0)));
        // Both sides go through JSONObject, so differences in whitespace between the raw answer
        // and the stored string do not fail the comparison.
        assertEquals(new JSONObject(get("SubCategoryToCategory")).toString(), new JSONObject(prefs().getString(MAP, null)).toString());
    }

    @Test
    public void job02_categoryTab() throws Exception {
        MainActivity activity = start();
        ((ViewPager) view(activity, R.id.pager)).setCurrentItem(1, false);
        RecyclerView tiles = tiles(activity, 1);
        // The tab's sub-categories load separately from its tiles; the test waits for "Gemüse"
        // because the filter step below taps it.
        waitFor(() -> count(tiles) > 0 && rows(activity.drawerListRight).contains("Gemüse"));

        // Tab 1 colours the tab strip with category_color_1 and the status bar with the darker
        // category_color_dark_1.
        assertEquals(colour(R.color.category_color_1), ((ColorDrawable) view(activity, R.id.pager_tabs).getBackground()).getColor());
        assertEquals(colour(R.color.category_color_dark_1), activity.getWindow().getStatusBarColor());
        JSONArray subs = new JSONArray(get("1/SubCategory"));
        for (int i = 0; i < subs.length(); i++) {
            JSONObject sub = subs.getJSONObject(i);
            // A sub-category is listed exactly when it is top-level (parent_id 0) or has tips; for
            // example, a child with num_tips 0 must be missing from the drawer.
            assertEquals(sub.getInt("parent_id") == 0 || sub.getInt("num_tips") > 0, rows(activity.drawerListRight).contains(sub.getString("sub_categories_name")));
        }
        List<String> expected = headings("1/0/date_added/DESC/TipsByCategory");
        assertEquals(expected, headings(tiles));
        // Scrolling by 100000 pixels reaches the end of the grid, which loads page 1; expected is
        // extended in place, so the condition lambda sees both pages.
        tiles.scrollBy(0, 100000);
        expected.addAll(headings("1/1/date_added/DESC/TipsByCategory"));
        waitFor(() -> headings(tiles).equals(expected));

        // rows() leaves out the header, so a name's drawer position is its index there plus one.
        tap(activity.drawerListRight, rows(activity.drawerListRight).indexOf("Gemüse") + 1);
        // Choosing sub-category 111 switches the grid to that sub-category's Tips list, starting
        // again from page 0.
        List<String> filtered = headings("111/0/date_added/DESC/Tips");
        waitFor(() -> headings(tiles).equals(filtered));
    }

    @Test
    public void job03_homeOrder() throws Exception {
        MainActivity activity = start();
        RecyclerView home = tiles(activity, 0);
        waitFor(() -> count(home) > 0);

        // Position 2 is "Die besten Tipps"; the grid must then show 0/AllBestTips, and its next
        // page is expected to be the answer to 2/AllTips.
        tap(activity.drawerListRight, 2);
        List<String> expected = headings("0/AllBestTips");
        waitFor(() -> headings(home).equals(expected));
        home.scrollBy(0, 100000);
        expected.addAll(headings("2/AllTips"));
        waitFor(() -> headings(home).equals(expected));

        // Scrolls back to the top before switching, so the newest tips' first page is not followed
        // at once by a further page.
        home.scrollBy(0, -100000);
        tap(activity.drawerListRight, 1);
        List<String> newest = headings("0/AllTips");
        waitFor(() -> headings(home).equals(newest));
    }

    @Test
    public void job04_videoTab() throws Exception {
        MainActivity activity = start();
        ((ViewPager) view(activity, R.id.pager)).setCurrentItem(10, false);
        RecyclerView videos = tiles(activity, 10);
        // Counts laid-out children rather than adapter items, because the first child's preview
        // image is read next.
        waitFor(() -> videos.getChildCount() > 0);

        assertEquals(headings("VideoTips"), headings(videos));
        ImageView preview = videos.getChildAt(0).findViewById(R.id.tile_picture);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview is done once the Picasso library has replaced the placeholder with its own
        // drawable, which is matched by its class's simple name.
        waitFor(() -> preview.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
    }

    @Test
    public void job05_search() throws Exception {
        // MainActivity's search field sends ACTION_SEARCH to SearchActivity; further pages on scrolling
        MainActivity main = start();
        Toolbar toolbar = view(main, R.id.toolbar);
        // The toolbar menu may not be filled right after setup, so the test waits for the search
        // item before expanding it.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        MenuItem field = toolbar.getMenu().findItem(R.id.action_search);
        field.expandActionView();
        ((SearchView) field.getActionView()).setQuery("Essig", true);
        SearchActivity results = search(next());
        RecyclerView list = view(results, R.id.recycler_view);
        List<String> expected = headings("0/Essig/Search");
        waitFor(() -> headings(list).equals(expected));
        list.scrollBy(0, 100000);
        expected.addAll(headings("1/Essig/Search"));
        waitFor(() -> headings(list).equals(expected));

        // a web link to a topic
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tips-app.example/thema/Backpulver"));
        // search() first checks that the manifest routes this VIEW link to SearchActivity.
        SearchActivity topicSearch = search(link);
        RecyclerView topic = view(topicSearch, R.id.recycler_view);
        List<String> hits = headings("0/Backpulver/Search");
        waitFor(() -> headings(topic).equals(hits));
        // fewer hits than a page: the empty next page, asked for after the layout, keeps them shown
        settle(2000);
        assertEquals(View.VISIBLE, topic.getVisibility());
        // and so does a further page whose request failed
        topicSearch.processFinish("", 1, 0);
        assertEquals(View.VISIBLE, topic.getVisibility());

        // the widget's action opens the search, which finds nothing here
        start(new Intent(Constants.WIDGET_SEARCH));
        // Looks through every shown dialog and keeps the first platform SearchView found; if there
        // is none, the setQuery below fails the test with a NullPointerException.
        android.widget.SearchView dialogField = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialogField == null) dialogField = searchViewIn(dialog.getWindow().getDecorView());
        }
        // The dialog holds android.widget.SearchView, not the appcompat class used in the toolbar.
        dialogField.setQuery("Quarkstrudelteig", true);
        SearchActivity none = search(next());
        waitFor(() -> texts(view(none, R.id.empty_nodata)).contains(context().getString(R.string.empty_search)));
    }

    @Test
    public void job06_drawerNavigation() {
        MainActivity activity = start();
        List<Class<?>> screens = Arrays.asList(MainActivity.class, CreateTipActivity.class, StammtischActivity.class,
                KontoActivity.class, SettingsActivity.class, ImpressumActivity.class, PurchaseActivity.class);
        // Drawer positions 1 to 7 map to screens[0] to screens[6]; position 0 is the header.
        for (int position = 1; position <= screens.size(); position++) {
            tap(activity.drawerListLeft, position);
            assertOpens(screens.get(position - 1));
        }
        // Privacy and terms are separate views in the drawer, not rows of its list.
        view(activity, R.id.left_drawer_privacy).performClick();
        assertOpens(PrivacyActivity.class);
        view(activity, R.id.left_drawer_agb).performClick();
        assertOpens(AGBActivity.class);
    }

    /** A search handed over as "directSearchQuery" loads further pages on scrolling too. */
    @Test
    public void search_directQueryPagesOnScrolling() throws Exception {
        // The query comes as the "directSearchQuery" extra instead of ACTION_SEARCH; paging must
        // work the same way.
        Intent direct = new Intent(context(), SearchActivity.class).putExtra("directSearchQuery", "Essig");
        RecyclerView list = view(Robolectric.buildActivity(SearchActivity.class, direct).setup().get(), R.id.recycler_view);
        List<String> expected = headings("0/Essig/Search");
        waitFor(() -> headings(list).equals(expected));
        list.scrollBy(0, 100000);
        expected.addAll(headings("1/Essig/Search"));
        waitFor(() -> headings(list).equals(expected));
    }

    /** A jump to a sub-category asked for by another screen happens once; a later tab keeps its own tips. */
    @Test
    public void categoryJump_happensOnlyOnce() throws Exception {
        // Asks for tab 1 filtered to sub-category 111.
        MainActivity activity = start(new Intent().putExtra("toTab", 1).putExtra("toCategory", 111));
        waitFor(() -> rows(activity.drawerListRight).contains("Gemüse")); // the jump runs as these arrive

        ((ViewPager) view(activity, R.id.pager)).setCurrentItem(2, false);
        RecyclerView second = tiles(activity, 2);
        // Waits until the drawer shows tab 2's sub-categories, so the list from tab 1 is gone.
        waitFor(() -> count(second) > 0 && !rows(activity.drawerListRight).contains("Gemüse"));
        // Gives a second jump time to happen; the tab must still show its unfiltered first page,
        // 6/0/date_added/DESC/TipsByCategory.
        settle(1000);
        assertEquals(headings("6/0/date_added/DESC/TipsByCategory"), headings(second));
    }

    /** A tile page made without arguments is the home page. */
    @Test
    public void tilePage_withoutArgumentsShowsTheNewestTips() throws Exception {
        MainActivity activity = start();
        TileFragment page = new TileFragment();
        // commitNow runs the transaction at once, so the page's view can be read on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(page, "bare").commitNow();
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        List<String> newest = headings("0/AllTips");
        waitFor(() -> headings(list).equals(newest));
    }

    /** A category map answer of 50 characters or fewer is fetched again, but only once. */
    @Test
    public void categoryMap_shortAnswerIsRetriedOnce() {
        MainActivity activity = start();
        waitFor(() -> prefs().getString(MAP, null) != null);
        // Drops the stored map and sets its time to 0, so the answers handed in below are judged
        // on their own.
        prefs().edit().remove(MAP).putLong(MAP_TIME, 0).commit();

        activity.processFinish("", 100, 0); // what NewHTTP delivers when the request failed
        // An empty answer is not stored, yet the fetch time is still set.
        assertNull(prefs().getString(MAP, null));
        assertTrue(prefs().getLong(MAP_TIME, 0) > 0);
        // "[]" has 2 characters, no more than 50: it is stored, and one retry is made whose
        // answer, longer than 50 characters, replaces it.
        activity.processFinish("[]", 100, 0);
        assertEquals("[]", prefs().getString(MAP, null));
        waitFor(() -> prefs().getString(MAP, "").length() > 50); // the retry's answer
    }

    @Test
    public void categoryMap_isFetchedAgainOnlyAfterThreeDays() {
        // Two days old is under the three-day limit, so starting must leave the time as it is.
        long recent = System.currentTimeMillis() - 2 * DAY;
        prefs().edit().putString(MAP, "{\"111\":1}").putLong(MAP_TIME, recent).commit();
        start();
        assertEquals(recent, prefs().getLong(MAP_TIME, 0));

        // Four days old is over the limit, so starting fetches the map again and stores a full
        // answer.
        prefs().edit().putLong(MAP_TIME, System.currentTimeMillis() - 4 * DAY).commit();
        start();
        waitFor(() -> prefs().getString(MAP, "").length() > 50);
    }

    /** A top-level sub-category without tips of its own shows the tips of its children. */
    @Test
    public void subCategoryFilter_withoutOwnTipsShowsItsChildren() throws Exception {
        MainActivity activity = start();
        ((ViewPager) view(activity, R.id.pager)).setCurrentItem(1, false);
        RecyclerView tiles = tiles(activity, 1);
        waitFor(() -> count(tiles) > 0 && rows(activity.drawerListRight).contains("Kochen"));

        tap(activity.drawerListRight, rows(activity.drawerListRight).indexOf("Kochen") + 1);
        // Sub-category 110, "Kochen", has no tips of its own, so its tiles come from TipsByParent.
        List<String> children = headings("110/0/date_added/DESC/TipsByParent");
        // Guards against the test passing with two empty lists.
        assertTrue(children.size() > 0);
        waitFor(() -> headings(tiles).equals(children));
    }

    /** EndlessRecyclerOnScrollListener: once near the end, from page 1, again after growth, over after shrinking. */
    @Test
    public void paging_firesOnceNearTheEndAndStartsOverWhenTheListShrinks() throws Exception {
        MainActivity activity = start();
        RecyclerView home = tiles(activity, 0);
        waitFor(() -> count(home) > 0);
        List<String> twoPages = headings("0/AllTips");
        twoPages.addAll(headings("2/AllTips"));

        home.scrollBy(0, 100000);
        // Moves back 100 pixels but stays near the end; only one further page may load, which
        // settle and the exact comparison check.
        home.scrollBy(0, -100);
        waitFor(() -> count(home) > 30);
        settle(1000);
        assertEquals(twoPages, headings(home));
        home.scrollBy(0, 100000);
        // Going to the end again loads a third page: more than 60 items.
        waitFor(() -> count(home) > 60);

        home.scrollBy(0, -100000);
        tap(activity.drawerListRight, 1); // newest again: the list shrinks to its first page
        // The first page holds 30 tiles, so 30 items means the list has shrunk to one page.
        waitFor(() -> count(home) == 30);
        home.scrollBy(0, 100000);
        // After shrinking, paging starts over and loads the same second page as before.
        waitFor(() -> count(home) > 30);
        assertEquals(twoPages, headings(home));
    }

    /**
     * The video tab's empty drawer must not empty the home drawer for good; nor does a category
     * tab's sub-categories answer that arrives after the tab was left.
     */
    @Test
    public void homeDrawer_keepsItsEntriesAfterTheVideoTab() throws Exception {
        MainActivity activity = start();
        ViewPager pager = view(activity, R.id.pager);
        pager.setCurrentItem(10, false);
        // The video tab has no sub-categories, so the drawer is empty there.
        assertTrue(rows(activity.drawerListRight).isEmpty());
        pager.setCurrentItem(0, false);
        assertEquals(Arrays.asList("Die neuesten Tipps", "Die besten Tipps"), rows(activity.drawerListRight));
        // Hands the home tab a late answer meant for tab 1; the home drawer's two entries must
        // stay.
        activity.tabsAdapter.processFinish(get("1/SubCategory"), 1, 0);
        assertEquals(Arrays.asList("Die neuesten Tipps", "Die besten Tipps"), rows(activity.drawerListRight));
    }

    /**
     * Robolectric's SearchManager knows no searchable activity; this one reads the manifest as the
     * platform does: an activity's default_searchable meta-data names the activity whose
     * android.app.searchable XML describes the search.
     */
    @Implements(SearchManager.class)
    public static class PlatformSearchables {
        /**
         * Follows the activity's android.app.default_searchable meta-data once to the named
         * activity, then reads that activity's android.app.searchable XML resource and builds the
         * SearchableInfo through the platform's hidden static getActivityMetaData, called by
         * reflection. It returns null when there is no meta-data or the resource id is 0. Lookup
         * failures, such as an unknown component or a missing method, propagate as exceptions.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            PackageManager packages = context().getPackageManager();
            Bundle meta = packages.getActivityInfo(component, PackageManager.GET_META_DATA).metaData;
            String target = meta == null ? null : meta.getString("android.app.default_searchable");
            if (target != null) {
                // The meta-data value is used unchanged as the class name within the same package.
                component = new ComponentName(component.getPackageName(), target);
                meta = packages.getActivityInfo(component, PackageManager.GET_META_DATA).metaData;
            }
            if (meta == null || meta.getInt("android.app.searchable") == 0) return null;
            Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class, ComponentName.class);
            read.setAccessible(true);
            return (SearchableInfo) read.invoke(null, context(), context().getResources().getXml(meta.getInt("android.app.searchable")), component);
        }
    }

    private static MainActivity start() {
        // The launcher intent, as when the app is started from the home screen.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static MainActivity start(Intent intent) {
        // setClass replaces any component, so action intents such as the widget's still open
        // MainActivity; setup() runs the activity up to resumed.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(context(), MainActivity.class)).setup().get();
    }

    /** SearchActivity started from an intent the manifest resolves to it. */
    private static SearchActivity search(Intent intent) {
        // next() returns null when no activity was started.
        assertNotNull("no search started", intent);
        // Robolectric does not start the activity, so the test checks how the manifest resolves
        // the intent and then builds SearchActivity with the same intent.
        assertEquals(SearchActivity.class.getName(), context().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(SearchActivity.class, intent.setClass(context(), SearchActivity.class)).setup().get();
    }

    private static int colour(int id) {
        return context().getColor(id);
    }

    private static String get(String path) throws Exception {
        // Calls path with the other three arguments null.
        return call(path, null, null, (String[]) null);
    }

    /** The tile grid of a tab, found as MainActivity finds it. */
    private static RecyclerView tiles(MainActivity activity, int tab) {
        TileFragment page = (TileFragment) activity.tabsAdapter.instantiateItem(view(activity, R.id.pager), tab);
        return page.getView().findViewById(R.id.recycler_view);
    }

    private static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private static List<String> headings(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Reads the adapter's data list, so the headings include tiles that are not laid out.
        for (TileItem item : ((TileAdapter) list.getAdapter()).data) out.add(item.heading);
        return out;
    }

    /** The headings of a tip list the stand-in answers, as {"Tips": [...]} or [...]. */
    private static List<String> headings(String path) throws Exception {
        // nextValue() decides whether the answer is an object holding "Tips" or a bare array.
        Object json = new JSONTokener(get(path)).nextValue();
        JSONArray tips = json instanceof JSONObject ? ((JSONObject) json).getJSONArray("Tips") : (JSONArray) json;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tips.length(); i++) out.add(tips.getJSONObject(i).getString("heading"));
        return out;
    }

    /** The right drawer's entries below its header. */
    private static List<String> rows(ListView drawer) {
        List<String> out = new ArrayList<>();
        // Position 0 is the header, so rows start at 1 and each is read as a SubCategoryItem.
        for (int i = 1; i < drawer.getCount(); i++) out.add(((SubCategoryItem) drawer.getItemAtPosition(i)).sub_categories_name);
        return out;
    }

    private static void tap(ListView list, int position) {
        // The row's view is looked up relative to the first visible position, so the tapped row
        // must be on screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    private static Intent next() {
        // Takes the next started activity from the application's shadow; each call consumes one,
        // and null means none is left.
        return shadowOf((Application) context()).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen) {
        Intent intent = next();
        // Checks the target class, then that the manifest declares an activity for the intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertNotNull(screen.getName(), context().getPackageManager().resolveActivity(intent, 0));
    }

    /**
     * Depth-first search of the view tree; returns the first platform SearchView, or null.
     */
    private static android.widget.SearchView searchViewIn(View view) {
        if (view instanceof android.widget.SearchView) return (android.widget.SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.SearchView found = searchViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
