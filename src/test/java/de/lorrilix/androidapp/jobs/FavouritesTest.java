/*
 * Drives the subscription, favourite-list and save-to-list screens through Robolectric, then
 * checks what the server kept by reading it back with `stored`. Lists and their tips are created
 * directly with `call` in `newList`, so each test starts from a known list. Swipes bypass touch
 * handling: `swipe` pulls the activity's own `ItemTouchHelper` callback out by reflection and
 * hands it a view holder that `row` has waited for. `undo` finds the snackbar action by its text
 * anywhere in the window. `idle` runs only main-looper work, so what it checks must appear without
 * waiting for background answers; `waitFor` and `settle` are used where those answers matter.
 */
package de.lorrilix.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import de.lorrilix.androidapp.AppTestBase;
import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.CreateFavListActivity;
import de.lorrilix.androidapp.activities.FavListActivity;
import de.lorrilix.androidapp.activities.KontoActivity;
import de.lorrilix.androidapp.activities.SearchActivity;
import de.lorrilix.androidapp.activities.TipActivity;
import de.lorrilix.androidapp.adapter.TileAdapter;

/** Jobs 14-17: subscribed tips, favourite lists and their tips, with the swipe removal and its undo. */
public class FavouritesTest extends AppTestBase {

    /**
     * Wraps checked exceptions in a RuntimeException so this can sit inside `waitFor` lambdas,
     * which cannot throw them. It expects the account's password to be its name followed by "123",
     * as `newList` does too.
     */
    private static String stored(String path, String user) {
        try {
            return call(path, user, user + "123", (String[]) null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int newList(String user, String name, int... tips) throws Exception {
        // The list id comes from the "id" field of the JSON answer, so a non-JSON answer or one
        // without "id" throws here. With no tips given, the list is left empty.
        int id = new JSONObject(call("AddFavoritesList", user, user + "123", "name", name)).getInt("id");
        for (int tip : tips) call("AddFavorite", user, user + "123", "list_id", "" + id, "articles_id", "" + tip);
        return id;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // `findViewHolderForAdapterPosition` gives null until the position is bound and laid out,
        // so the holder is polled for first instead of risking a null.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** A right swipe on the row, as the activity's ItemTouchHelper reports it. */
    private static void swipe(Activity activity, RecyclerView list, int position) throws Exception {
        // `getDeclaredField` only looks in the activity's own class, so the callback field must be
        // declared there and not in a superclass, or this throws NoSuchFieldException.
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("simpleItemTouchCallback");
        field.setAccessible(true);
        ((ItemTouchHelper.SimpleCallback) field.get(activity)).onSwiped(row(list, position), ItemTouchHelper.RIGHT);
    }

    /** Taps the snackbar's "Rückgängig", which must still be offered. */
    private static void undo(Activity activity) {
        View undo = find(activity.getWindow().getDecorView(), "Rückgängig");
        assertNotNull("the undo is still offered", undo);
        undo.performClick();
    }

    private static View find(View view, String text) {
        // `contentEquals` compares characters, so styled text still matches. The search is
        // depth-first and returns the first hit in child order. For a plain View the loop runs
        // zero times.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs what the main looper has for this long, without waiting for other threads. */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void job14_subscribe() throws Exception {
        // The first tap comes before any `freshUser` call, and only the login hint is expected.
        // The same button is then tapped again after `freshUser`.
        TipActivity activity = tip(97);
        activity.findViewById(R.id.tip_button_subscribe).performClick();
        waitFor(() -> screen(activity).contains("Für diese Funktion musst du eingeloggt sein!"));
        String user = freshUser();
        activity.findViewById(R.id.tip_button_subscribe).performClick();
        waitFor(() -> screen(activity).contains("Du hast diesen Tipp abonniert."));

        KontoActivity konto = Robolectric.buildActivity(KontoActivity.class).setup().get();
        konto.findViewById(R.id.konto_subscribed_tips_button).performClick();
        // Robolectric only records the intent the Konto button started, so the subscribed-tips
        // screen is built from that intent by hand.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, shadowOf(konto).getNextStartedActivity()).setup();
        SearchActivity subscribed = screen.get();
        waitFor(() -> screen(subscribed).contains("Rotweinfleck sofort behandeln"));
        swipe(subscribed, view(subscribed, R.id.recycler_view), 0);
        // the screen is left while the snackbar shows, before it times out: the removal holds
        idle(500);
        // The screen is destroyed with the removal still pending. Storage is then polled until the
        // tip is gone, so leaving the screen must not cancel the removal.
        screen.pause().stop().destroy();
        waitFor(() -> !stored("SubscribedTips", user).contains("Rotweinfleck"));
    }

    @Test
    public void job15_favouriteLists() throws Exception {
        String user = freshUser();
        ActivityController<FavListActivity> controller = Robolectric.buildActivity(FavListActivity.class).setup();
        FavListActivity lists = controller.get();
        waitFor(() -> screen(lists).contains(lists.getString(R.string.empty_my_favlists)));

        lists.findViewById(R.id.favlist_addlist_button).performClick();
        CreateFavListActivity create = started(lists);
        String name = "Liste " + System.nanoTime();
        ((TextView) view(create, R.id.favlist_create_name)).setText(name);
        create.findViewById(R.id.favlist_new_button).performClick();
        waitFor(create::isFinishing);
        // Pausing and resuming the list screen comes before the new name is expected, so the name
        // is shown on the resume path.
        controller.pause().resume();
        waitFor(() -> screen(lists).contains(name));

        RecyclerView list = view(lists, R.id.recycler_view);
        swipe(lists, list, 0);
        waitFor(() -> !screen(lists).contains(name));
        undo(lists);
        waitFor(() -> screen(lists).contains(name));
        // After the undo, a pause lets any late deletion reach the server. The list must still be
        // stored.
        settle(500);
        assertTrue(stored("FavoritesLists", user).contains(name));

        // With no undo this time, the removal must reach the server on its own.
        swipe(lists, list, 0);
        waitFor(() -> !stored("FavoritesLists", user).contains(name));

        // a second swipe while the first snackbar shows: its undo brings both back, nothing is deleted
        newList(user, "Zweite");
        newList(user, "Dritte");
        controller.pause().resume();
        waitFor(() -> screen(lists).contains("Zweite") && screen(lists).contains("Dritte"));
        // Both swipes target position 0: after the first row leaves, the other list moves up, so
        // each new list is swiped once, in whatever order they are shown.
        swipe(lists, list, 0);
        swipe(lists, list, 0);
        idle(1000);
        undo(lists);
        waitFor(() -> screen(lists).contains("Zweite") && screen(lists).contains("Dritte"));
        settle(500);
        assertTrue(stored("FavoritesLists", user).contains("Zweite") && stored("FavoritesLists", user).contains("Dritte"));
    }

    /** The grid shows the removal and the undo at once. */
    @Test
    public void job16_listTipsSwipeAndUndo() throws Exception {
        String user = freshUser();
        // Three tips give three tiles, so index 1 is a middle tile and index 2 the one after it.
        int id = newList(user, "Kochen", 2, 3, 5);
        FavListActivity lists = Robolectric.buildActivity(FavListActivity.class).setup().get();
        row(view(lists, R.id.recycler_view), 0).itemView.performClick();
        SearchActivity tips = started(lists);
        RecyclerView grid = view(tips, R.id.recycler_view);
        waitFor(() -> grid.getChildCount() == 3);
        // The headings are read from the adapter's data before the swipe, because the tile text
        // changes once the removal shows.
        String removed = ((TileAdapter) grid.getAdapter()).data.get(1).heading;
        String kept = ((TileAdapter) grid.getAdapter()).data.get(2).heading;

        // The holder is taken before the swipe so the tap goes to the very tile being removed.
        RecyclerView.ViewHolder leaving = row(grid, 1);
        swipe(tips, grid, 1);
        leaving.itemView.performClick();
        assertNull("a tap on the leaving tile opens nothing", shadowOf(tips).getNextStartedActivity());
        idle(500);
        assertFalse("the tile is gone at once", texts(grid).contains(removed));
        assertTrue(texts(grid).contains(kept));
        undo(tips);
        // `idle` rather than `waitFor`: the restored tile has to come from main-looper work alone.
        idle(1000);
        assertTrue("the tile is back at once", texts(grid).contains(removed));
        settle(500);
        // A pause after the undo and then the stored tips are checked, so the undo must have kept
        // the server copy.
        assertTrue(stored(id + "/Favorites", user).contains(removed));

        swipe(tips, grid, 1);
        waitFor(() -> !stored(id + "/Favorites", user).contains(removed));
        assertTrue(stored(id + "/Favorites", user).contains(kept));

        // a second swipe while the first snackbar shows: both tips leave the list
        swipe(tips, grid, 0);
        swipe(tips, grid, 0);
        waitFor(() -> stored(id + "/Favorites", user).equals("[]"));
    }

    @Test
    public void job17_saveTipToList() throws Exception {
        String user = freshUser();
        // The new list has no tips. In picker mode it is the only row, so row 0 is this list.
        int id = newList(user, "Waesche");
        TipActivity activity = tip(97);
        activity.findViewById(R.id.tip_button_favlist).performClick();
        FavListActivity add = started(activity);
        row(view(add, R.id.recycler_view), 0).itemView.performClick();
        waitFor(add::isFinishing);
        // The picker must finish with RESULT_OK and start nothing, meaning the tap saved into the
        // list instead of opening it.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertFalse("the list was not opened", shadowOf(add).getNextStartedActivity() != null);

        // The result is fed back to the tip screen by hand, with the picker's own intent as the
        // request it answers.
        shadowOf(activity).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> screen(activity).contains("Der Tipp wurde in deiner Liste gespeichert."));
        // Tip 97 is the one whose heading job14 shows as "Rotweinfleck sofort behandeln", so that
        // text marks it in the stored list.
        assertTrue(stored(id + "/Favorites", user).contains("Rotweinfleck"));
    }
}
