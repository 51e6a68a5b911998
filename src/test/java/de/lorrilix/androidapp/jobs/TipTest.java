/*
 * Exercises the tip screen and the screens it leads to: search results, tip by id or by push,
 * shake for a random tip, voting, comments, recommendations and the picture gallery. Each test
 * drives screens with Robolectric and checks on-screen text, started activities, dialogs, server
 * data or the mail log. Most tests open a screen, act on views found by id, and wait for
 * asynchronous loading with waitFor or settle; started() follows the activity the last action
 * launched. The static shakeClock is shared by every shake, so sensor timestamps keep rising
 * across tests in the same JVM.
 */
package de.lorrilix.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import de.lorrilix.androidapp.AppTestBase;
import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.CreateCommentActivity;
import de.lorrilix.androidapp.activities.MuttiApplication;
import de.lorrilix.androidapp.activities.PictureGridViewActivity;
import de.lorrilix.androidapp.activities.PictureViewActivity;
import de.lorrilix.androidapp.activities.RecommendTipActivity;
import de.lorrilix.androidapp.activities.SearchActivity;
import de.lorrilix.androidapp.activities.TipActivity;
import de.lorrilix.androidapp.adapter.TileAdapter;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.data.TileItem;

/** Jobs 7-13: the tip screen and what it opens; the comment and recommend screens' branches. */
public class TipTest extends AppTestBase {

    /**
     * Sensor timestamp in nanoseconds that only grows. Each event adds 50 ms, so one 12-event
     * shake advances it by 600 ms.
     */
    private static long shakeClock = 1_000_000_000L;

    /**
     * Sets the field's text directly rather than sending key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void job07_tipScreenFromTile() throws Exception {
        // Searches for Natron and opens the result tile for tip 65.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Natron");
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        RecyclerView grid = view(results, R.id.recycler_view);
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        TileAdapter tiles = (TileAdapter) grid.getAdapter();
        int at = 0;
        while (tiles.data.get(at).tip_id != 65) at++;
        TileItem tile = tiles.data.get(at);
        int position = at;
        // RecyclerView only binds holders near the visible area, so it scrolls first and waits
        // until the holder for that position exists.
        grid.scrollToPosition(position);
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();

        TipActivity activity = started(results);
        assertEquals(tile.heading, text(activity, R.id.tip_heading));
        // The votes text must match the tile's count exactly in the form (N Stimmen).
        assertEquals("(" + tile.votes + " Stimmen)", text(activity, R.id.tip_votes));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tip_image).getVisibility());
        waitFor(() -> screen(activity).contains("Natron ist wirklich der Hit."));
        // The date is checked only by its dd.MM.yyyy shape, since the value depends on the tip.
        assertTrue(text(activity, R.id.tip_date).matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
    }

    @Test
    public void job08_tipByIdAndPush() throws Exception {
        assertTrue(screen(tip(97)).contains("Rotweinfleck sofort behandeln"));

        // The push path passes the id as the string 193 under the tip notification action.
        Intent push = new Intent(context(), TipActivity.class).setAction(Constants.INTENT_NOTIFICATION_TIP)
                .putExtra(Constants.INTENT_NOTIFICATION_TIP_CONTENT, "193");
        TipActivity activity = Robolectric.buildActivity(TipActivity.class, push).setup().get();
        waitFor(() -> screen(activity).contains("Zimmerpflanzen im Urlaub gießen"));
    }

    @Test
    public void tipById_unknownTipShowsResponseError() {
        Intent push = new Intent(context(), TipActivity.class).setAction(Constants.INTENT_NOTIFICATION_TIP)
                .putExtra(Constants.INTENT_NOTIFICATION_TIP_CONTENT, "99999");
        TipActivity activity = Robolectric.buildActivity(TipActivity.class, push).setup().get();
        // The server has no tip under this id, so the screen must show the generic response error.
        String error = activity.getString(R.string.error_response_error);
        waitFor(() -> screen(activity).contains(error));
    }

    @Test
    public void job09_shakeForRandomTip() throws Exception {
        MuttiApplication app = (MuttiApplication) context();
        // Shake is enabled in the default preferences and an accelerometer is added before
        // initShakerIfEnabled reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_shake_tip", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        app.initShakerIfEnabled();

        // offline a shake only tells so, and blocks no later shake
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline shake.
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        shake(sensors);
        assertEquals("Keine Zufallstipps ohne Internetverbindung möglich.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(net).setActiveNetworkInfo(online);

        shake(sensors);
        // peek waits without consuming the intent; get then takes it for the assertions.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent random = shadowOf(app).getNextStartedActivity();
        assertTrue(random.getBooleanExtra("fromShake", false));
        TipActivity activity = Robolectric.buildActivity(TipActivity.class, random).setup().get();

        // A third shake right after the second must start nothing within the SHAKE_BLOCK_DELAY
        // window.
        shake(sensors);
        settle(500);
        assertNull("blocked within the delay", shadowOf(app).getNextStartedActivity());
        waitFor(() -> text(activity, R.id.tip_heading).length() > 0);

        // Advancing the main looper by exactly SHAKE_BLOCK_DELAY ends the block, so the fourth
        // shake starts an activity again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SHAKE_BLOCK_DELAY));
        shake(sensors);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /** Half a second of strong acceleration, as the shake detector samples it. */
    private static void shake(SensorManager sensors) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Twelve events of (20, 20, 20) at 50 ms steps: each has a magnitude of about 34.6 m/s²,
        // far above gravity's 9.8, sustained for about 600 ms.
        for (int i = 0; i < 12; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 20, 20})
                    .setTimestamp(shakeClock += 50_000_000L).build());
        }
    }

    @Test
    public void job10_vote() throws Exception {
        // A fresh user has not voted on tip 250, so the bar starts interactive.
        freshUser();
        TipActivity activity = tip(250);
        RatingBar bar = view(activity, R.id.tip_rating);
        assertFalse(bar.isIndicator());
        // Strips non-digits to get the count: (12 Stimmen) becomes 12, and after the vote (13
        // Stimmen) is expected.
        int votes = Integer.parseInt(text(activity, R.id.tip_votes).replaceAll("\\D", ""));
        // Calls the listener directly with fromUser true, as a user's touch on four stars would.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
        waitFor(bar::isIndicator);
        assertEquals("(" + (votes + 1) + " Stimmen)", text(activity, R.id.tip_votes));

        // Reopening the same tip for the same user must show the bar read-only.
        RatingBar again = view(tip(250), R.id.tip_rating);
        assertTrue("already voted: the bar only shows", again.isIndicator());
    }

    @Test
    public void job11_comment() throws Exception {
        freshUser();
        TipActivity activity = tip(260);
        activity.findViewById(R.id.tip_button_comment).performClick();
        CreateCommentActivity create = started(activity);
        // The guest name and email wrapper must be hidden for the user that freshUser sets up.
        assertEquals(View.GONE, create.findViewById(R.id.tip_create_comment_guest_wrapper).getVisibility());
        // nanoTime makes the text unique, so the later screen check cannot match an older comment.
        String comment = "Probiert am " + System.nanoTime();
        type(create, R.id.tip_create_comment_text, comment);
        create.findViewById(R.id.tip_create_comment_submit).performClick();
        waitFor(create::isFinishing);

        // Hands the comment screen's result back to the tip screen by hand; the tip screen must
        // then show the new comment.
        shadowOf(activity).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), null);
        waitFor(() -> screen(activity).contains(comment));
    }

    /**
     * Opens the comment screen for tip 260, types the text and submits, with no login setup of its
     * own; callers arrange that.
     */
    private static CreateCommentActivity commentScreen(String comment) {
        Intent intent = new Intent(context(), CreateCommentActivity.class).putExtra("tip_id", 260);
        CreateCommentActivity create = Robolectric.buildActivity(CreateCommentActivity.class, intent).setup().get();
        type(create, R.id.tip_create_comment_text, comment);
        create.findViewById(R.id.tip_create_comment_submit).performClick();
        return create;
    }

    @Test
    public void comment_emptySendsNothing() {
        commentScreen("");
        // An empty comment must bring up no dialog mentioning Kommentar within 1.5 seconds.
        settle(1500);
        assertFalse(dialogText().contains("Kommentar"));
    }

    @Test
    public void comment_guestNeedsNameAndEmail() throws Exception {
        String comment = "Als Gast " + System.nanoTime();
        CreateCommentActivity create = commentScreen(comment);
        // Without a login, the first submit must ask for a guest name and email.
        waitFor(() -> dialogText().contains("Ungültiger Benutzername oder ungültige E-Mail-Adresse."));

        String guest = "gast" + System.nanoTime();
        type(create, R.id.tip_create_comment_username, guest);
        type(create, R.id.tip_create_comment_email, guest + "@mail.example");
        create.findViewById(R.id.tip_create_comment_submit).performClick();
        waitFor(create::isFinishing);
        // Reads tip 260's comments straight from the server to confirm that the guest comment was
        // stored.
        assertTrue(call("260/Comments", null, null).contains(comment));
    }

    @Test
    public void comment_serverErrorCodeShowsItsText() throws Exception {
        loggedInAs("dieter", "dieter123");
        // Logs in, then overwrites the stored hashed password so the server rejects the request as
        // not logged in.
        prefs().edit().putString(Constants.USER_HASHED_PASSWORD, "veraltet").commit();
        CreateCommentActivity create = commentScreen("Ohne gültige Anmeldung");
        waitFor(() -> dialogText().contains("Zum Kommentieren musst du eingelogged sein."));
        assertFalse(create.isFinishing());

        // an "errors" list without a known entry keeps the code's text
        create.processFinish("{\"error\":3,\"errors\":[]}", 481524, 0);
        settle(100);
        assertTrue(dialogText().contains("Du kommentierst zu schnell. Bitte warte kurz ab."));
    }

    @Test
    public void job12_recommend() throws Exception {
        TipActivity activity = tip(97);
        activity.findViewById(R.id.tip_button_recommend).performClick();
        RecommendTipActivity recommend = started(activity);
        String friend = "freund" + System.nanoTime() + "@mail.example";
        type(recommend, R.id.tip_recommend_guest_name, "Gast");
        type(recommend, R.id.tip_recommend_guest_email, "gast@mail.example");
        type(recommend, R.id.tip_recommend_email1, friend);
        recommend.findViewById(R.id.tip_recommend_submit_button).performClick();
        waitFor(recommend::isFinishing);

        // The mail log sits beside the file named by the jdk.net.hosts.file property; the test
        // reads it for the line addressed to the friend.
        Path mails = Paths.get(System.getProperty("jdk.net.hosts.file")).resolveSibling("mails.txt");
        assertTrue(Files.readString(mails).contains("MAIL an " + friend + ": Gast <gast@mail.example> empfiehlt dir den Tipp"));
    }

    @Test
    public void recommend_invalidRecipientIsShown() {
        Intent intent = new Intent(context(), RecommendTipActivity.class).putExtra("tip_id", 97);
        RecommendTipActivity recommend = Robolectric.buildActivity(RecommendTipActivity.class, intent).setup().get();
        type(recommend, R.id.tip_recommend_guest_name, "Gast");
        type(recommend, R.id.tip_recommend_guest_email, "gast@mail.example");
        // A recipient without @ must make the screen show the input error and stay open.
        type(recommend, R.id.tip_recommend_email1, "keine-adresse");
        recommend.findViewById(R.id.tip_recommend_submit_button).performClick();
        waitFor(() -> screen(recommend).contains("Fehler in der Eingabe. Mögliche Ursache: Empfängeradresse(n) nicht gültig."));
        assertFalse(recommend.isFinishing());
    }

    @Test
    public void job13_pictures() throws Exception {
        // Tip 1 has two pictures: its image opens a two-cell grid, and cell 1 opens the pager at
        // item 1 of 2.
        TipActivity several = tip(1);
        several.findViewById(R.id.tip_image).performClick();
        PictureGridViewActivity gallery = started(several);
        GridView cells = view(gallery, R.id.grid_view);
        assertEquals(2, cells.getAdapter().getCount());
        // getView builds the cell view for position 1 and clicks it without any layout pass.
        cells.getAdapter().getView(1, null, cells).performClick();
        PictureViewActivity second = started(gallery);
        ViewPager pager = view(second, R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // A tip with one picture skips the grid and opens the pager directly with a single page.
        TipActivity one = tip(97);
        one.findViewById(R.id.tip_image).performClick();
        PictureViewActivity single = started(one);
        assertEquals(1, ((ViewPager) view(single, R.id.pager)).getAdapter().getCount());
    }
}
