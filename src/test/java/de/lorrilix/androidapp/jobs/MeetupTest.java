/*
 * Exercises the meetup screens (nearby list, detail with join and leave, founding and deleting
 * one's own meetup) and the JSON parser for meetups. Location comes from a last-known GPS fix set
 * on the shadow LocationManager, and the permission from the shadow Application. Both are set
 * before the activity is built, since it acts on them during setup. Geocoding is swapped per test
 * through `@Config` shadows: `CologneGeocoder` answers every lookup with one fixed address, and
 * `FailingGeocoder` reports presence from a static flag and then always throws. Server state is
 * checked separately through `call`, with `meetup` for one meetup and `meetupsOf` for a user's
 * own.
 */
package de.lorrilix.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import de.lorrilix.androidapp.AppTestBase;
import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.KontoActivity;
import de.lorrilix.androidapp.activities.StammtischActivity;
import de.lorrilix.androidapp.activities.StammtischDetailActivity;
import de.lorrilix.androidapp.data.Stammtisch;
import de.lorrilix.androidapp.data.StammtischParser;

/** Jobs 24-26 (meetups near me, a meetup's detail, my own meetup) and the rules they rest on. */
public class MeetupTest extends AppTestBase {

    /**
     * A one-element array, used both as the permission request to compare against and as the
     * permissions to grant.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private static void lastKnownLocation(double latitude, double longitude) {
        // Only the GPS provider gets a fix. Other providers keep whatever they had.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The meetup list once it shows entries. */
    private static RecyclerView shownList(StammtischActivity activity) {
        RecyclerView list = activity.findViewById(R.id.stammtisch_list);
        // Requires both visibility and at least one item, since the list can be visible but still
        // empty while loading.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
        return list;
    }

    private static String meetup(int id) throws Exception {
        // Null user and password: the detail is read without logging in.
        return call(id + "/GetMeetup", null, null, (String[]) null);
    }

    private static String meetupsOf(String user) throws Exception {
        return call("true/GetMeetupsOfUser", user, user + "123", (String[]) null);
    }

    /** The create page of a StammtischActivity that has the permission and a location. */
    private static StammtischActivity createPage() {
        // Permission and location are set before the activity is built, and the create page is
        // page 1 of its pager. The pause lets setup work finish before the caller fills the form.
        shadowOf((Application) context()).grantPermissions(LOCATION);
        lastKnownLocation(48.137, 11.576);
        StammtischActivity activity = Robolectric.buildActivity(StammtischActivity.class).setup().get();
        activity.swipeTo(1);
        settle(500);
        return activity;
    }

    /** Stands in for the platform's geocoding service, which the host lacks: every place is Cologne's cathedral. */
    @Implements(Geocoder.class)
    public static class CologneGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String place, int max) {
            // The place name and `max` are ignored, so every lookup yields latitude 50.9413 and
            // longitude 6.9583. job26 then expects "latitude":50.9413 in the stored meetup.
            Address address = new Address(Locale.GERMANY);
            address.setLatitude(50.9413);
            address.setLongitude(6.9583);
            return Collections.singletonList(address);
        }
    }

    /** The platform's geocoding as it fails: none on the device, or no answer (no network). */
    @Implements(Geocoder.class)
    public static class FailingGeocoder {
        /**
         * Static, so it is shared by every instance and must be set before the activity is built.
         * It defaults to false.
         */
        static boolean present;

        @Implementation
        protected static boolean isPresent() {
            return present;
        }

        @Implementation
        protected List<Address> getFromLocationName(String place, int max) throws IOException {
            // Every lookup throws, so when `present` is true the failure comes from the answer
            // rather than from the device check.
            throw new IOException("no answer");
        }
    }

    @Test
    public void job24_meetupsNearMe() {
        lastKnownLocation(48.137, 11.576);
        StammtischActivity activity = Robolectric.buildActivity(StammtischActivity.class).setup().get();
        // The location is known but no permission is held yet, so setup must have asked for fine
        // location first.
        assertEquals(LOCATION[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) context()).grantPermissions(LOCATION);
        // The grant is applied to the shadow and then reported to the activity directly, with
        // request code 12, as in every permission result in this class.
        activity.onRequestPermissionsResult(12, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});

        String shown = texts(shownList(activity));
        // The fix at 48.137 / 11.576 must yield the Schwabing meetup at "Entfernung: 3 km", while
        // "Putzstammtisch Mitte" stays out of the nearby list.
        assertTrue(shown, shown.contains("Küchenrunde Schwabing") && shown.contains("Entfernung: 3 km"));
        assertFalse(shown, shown.contains("Putzstammtisch Mitte"));
    }

    @Test
    public void job24_withoutLocationTheDefaultListShows() {
        // no location known, the permission just granted, then already held
        StammtischActivity asked = Robolectric.buildActivity(StammtischActivity.class).setup().get();
        shadowOf((Application) context()).grantPermissions(LOCATION);
        asked.onRequestPermissionsResult(12, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        StammtischActivity held = Robolectric.buildActivity(StammtischActivity.class).setup().get();

        for (StammtischActivity activity : new StammtischActivity[]{asked, held}) {
            RecyclerView list = shownList(activity);
            String shown = texts(list);
            // The default list has at least three entries and no distances, so "Entfernung" must
            // not appear.
            assertTrue(shown, list.getAdapter().getItemCount() >= 3 && shown.contains("Putzstammtisch Mitte"));
            assertFalse(shown, shown.contains("Entfernung"));
        }

        // the menu reloads it
        assertTrue(shadowOf(held).clickMenuItem(R.id.stammtisch_reload));
        assertEquals(View.GONE, held.findViewById(R.id.stammtisch_list).getVisibility());
        shownList(held);
    }

    /** A recreated screen (a rotation) reloads and fills the pages it shows. */
    @Test
    public void meetups_afterRecreationTheShownPagesAreServed() {
        shadowOf((Application) context()).grantPermissions(LOCATION);
        lastKnownLocation(48.137, 11.576);
        ActivityController<StammtischActivity> controller = Robolectric.buildActivity(StammtischActivity.class).setup();
        shownList(controller.get());
        // The recreated activity must fill its list again. `onTimePicked(20, 15)` then shows the
        // time as "20:15 Uhr".
        controller.recreate();
        StammtischActivity again = controller.get();
        assertTrue(texts(shownList(again)).contains("Küchenrunde Schwabing"));
        again.onTimePicked(20, 15);
        assertEquals("20:15 Uhr", ((EditText) again.findViewById(R.id.stammtisch_create_date)).getText().toString());
    }

    @Test
    public void job24_deniedShowsTheEmptyHint() {
        StammtischActivity activity = Robolectric.buildActivity(StammtischActivity.class).setup().get();
        activity.onRequestPermissionsResult(12, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        settle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stammtisch_list_empty).getVisibility());
        assertTrue(screen(activity).contains("Keine Stammtische in der Nähe gefunden."));
    }

    @Test
    public void job25_meetupDetailJoinAndLeave() throws Exception {
        loggedInAs("erik", "erik123");
        shadowOf((Application) context()).grantPermissions(LOCATION);
        lastKnownLocation(48.137, 11.576);
        StammtischActivity list = Robolectric.buildActivity(StammtischActivity.class).setup().get();
        RecyclerView shown = shownList(list);
        // a tap while the list is being replaced opens nothing
        list.listFragment.processFinish(call("48.137/11.576/50/true/FindMeetups", null, null, (String[]) null), 481539, 0);
        shown.getChildAt(0).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        settle(200);
        shown.getChildAt(0).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();

        StammtischDetailActivity detail = Robolectric.buildActivity(StammtischDetailActivity.class, opened).setup().get();
        Button join = detail.findViewById(R.id.stammtisch_detail_location_join);
        waitFor(() -> screen(detail).contains("anna, bert, dieter"));
        assertEquals("Beitreten", join.getText().toString());
        assertTrue(screen(detail).contains("Jeden Mittwoch um 19:00 Uhr"));

        join.performClick();
        waitFor(() -> join.getText().toString().equals("Verlassen"));
        // Quoting the name matches it only as a whole JSON string, not as part of a longer name.
        assertTrue(meetup(1).contains("\"erik\""));
        assertTrue(screen(detail).contains("Du bist diesem Stammtisch beigetreten!"));

        join.performClick();
        waitFor(() -> join.getText().toString().equals("Beitreten"));
        assertFalse(meetup(1).contains("\"erik\""));
    }

    @Test
    public void job25_guestIsToldToLogIn() throws Exception {
        // The detail is opened from a hand-built intent with the extras the list would pass. Only
        // the id and founder are guests' data here.
        Intent intent = new Intent(context(), StammtischDetailActivity.class).putExtra("id", 2)
                .putExtra("founder", "bert").putExtra("name", "Putzstammtisch Mitte").putExtra("frequency", "first_day")
                .putExtra("weekday", 2).putExtra("time", "18:30");
        StammtischDetailActivity detail = Robolectric.buildActivity(StammtischDetailActivity.class, intent).setup().get();
        waitFor(() -> screen(detail).contains("bert, carla"));
        // The meetup as stored before the tap. Equality afterwards proves a guest's tap changed
        // nothing on the server.
        String before = meetup(2);

        detail.findViewById(R.id.stammtisch_detail_location_join).performClick();
        settle(500);
        assertTrue(screen(detail).contains("Für diese Funktion musst du eingeloggt sein!"));
        assertEquals(before, meetup(2));
    }

    @Test
    @Config(shadows = CologneGeocoder.class)
    public void job26_foundShowAndDeleteMyMeetup() throws Exception {
        loggedInAs("dieter", "dieter123");
        StammtischActivity activity = createPage();
        ((EditText) activity.findViewById(R.id.stammtisch_create_name)).setText("Dieters Runde");
        ((EditText) activity.findViewById(R.id.stammtisch_create_location)).setText("Domkloster 4, 50667 Köln");
        activity.findViewById(R.id.stammtisch_create_date).performClick();
        settle(300);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 19 and 5 become "19:05 Uhr" on screen and "19:05" on the server: minutes are padded to
        // two digits.
        picker.updateTime(19, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screen(activity).contains("19:05 Uhr"));

        activity.findViewById(R.id.stammtisch_create_submit).performClick();
        waitFor(() -> activity.findViewById(R.id.stammtisch_already_created_wrapper).getVisibility() == View.VISIBLE);
        String mine = meetupsOf("dieter");
        // The stored latitude is the one `CologneGeocoder` returned, so the typed address went
        // through geocoding before submission.
        assertTrue(mine, mine.contains("\"name\":\"Dieters Runde\"") && mine.contains("\"latitude\":50.9413")
                && mine.contains("\"time\":\"19:05\""));

        // deleted straight after founding, then founded anew: "show mine" opens the new one
        settle(1500);
        deleteMine(activity);
        waitFor(() -> screen(activity).contains("Stammtisch gelöscht."));
        // "[]" is the empty JSON array: the user founded nothing else.
        assertEquals("[]", meetupsOf("dieter"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stammtisch_create_wrapper).getVisibility());
        ((EditText) activity.findViewById(R.id.stammtisch_create_name)).setText("Dieters neue Runde");
        activity.findViewById(R.id.stammtisch_create_submit).performClick();
        waitFor(() -> activity.findViewById(R.id.stammtisch_already_created_wrapper).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.stammtisch_show_mine_button).performClick();
        // `peek` waits without taking the intent, so `getNextStartedActivity` can still take and
        // inspect it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(StammtischDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Dieters neue Runde", detail.getStringExtra("name"));

        deleteMine(activity);
        waitFor(() -> activity.findViewById(R.id.stammtisch_create_wrapper).getVisibility() == View.VISIBLE);
        assertEquals("[]", meetupsOf("dieter"));
    }

    private static void deleteMine(StammtischActivity activity) {
        // Opens the confirm dialog, checks its question and presses the positive button. The
        // caller waits for the outcome itself.
        activity.findViewById(R.id.stammtisch_delete_mine_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Wirklich löschen?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Founding, then leaving the screen before the answer: the answer finds no screen and is dropped. */
    @Test
    @Config(shadows = CologneGeocoder.class)
    public void meetupCreate_answerAfterLeavingIsDropped() throws Exception {
        // No location or permission is set up. There are no assertions, so the test fails only if
        // the late answer throws once the activity is destroyed.
        freshUser();
        ActivityController<StammtischActivity> controller = Robolectric.buildActivity(StammtischActivity.class).setup();
        StammtischActivity activity = controller.get();
        activity.swipeTo(1);
        ((EditText) activity.findViewById(R.id.stammtisch_create_name)).setText("Kurze Runde");
        ((EditText) activity.findViewById(R.id.stammtisch_create_location)).setText("Domkloster 4, 50667 Köln");
        activity.onTimePicked(18, 0);
        activity.findViewById(R.id.stammtisch_create_submit).performClick();
        controller.pause().stop().destroy();
        settle(1500);
    }

    @Test
    @Config(shadows = FailingGeocoder.class)
    public void meetupCreate_withoutGeocodingNothingIsCreated() throws Exception {
        String name = freshUser();
        // The same fresh user goes through both rounds, so "[]" after each proves that neither a
        // missing geocoder nor a failing one creates a meetup.
        for (boolean present : new boolean[]{false, true}) {
            FailingGeocoder.present = present;
            StammtischActivity activity = createPage();
            ((EditText) activity.findViewById(R.id.stammtisch_create_name)).setText("Runde ohne Ort");
            ((EditText) activity.findViewById(R.id.stammtisch_create_location)).setText("Domkloster 4, 50667 Köln");
            // The time is set so the form is complete, and the only cause of failure is the
            // geocoding.
            activity.onTimePicked(20, 0);
            activity.findViewById(R.id.stammtisch_create_submit).performClick();
            settle(500);
            assertTrue(screen(activity).contains("Ort nicht gefunden."));
            assertEquals("[]", call("true/GetMeetupsOfUser", name, name + "123", (String[]) null));
        }
    }

    @Test
    public void meetupCreate_guestIsAskedToLogIn() {
        // No login happens here, so the create page shows the login hint in place of the form. Its
        // button starts `KontoActivity`.
        StammtischActivity activity = createPage();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stammtisch_needs_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stammtisch_create_wrapper).getVisibility());
        activity.findViewById(R.id.stammtisch_already_created_login_button).performClick();
        assertEquals(KontoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = CologneGeocoder.class)
    public void meetupCreate_incompleteFormsAreRefused() throws Exception {
        loggedInAs("erik", "erik123");
        StammtischActivity activity = createPage();
        EditText name = activity.findViewById(R.id.stammtisch_create_name);
        ((EditText) activity.findViewById(R.id.stammtisch_create_location)).setText("Domkloster 4, 50667 Köln");
        View submit = activity.findViewById(R.id.stammtisch_create_submit);
        name.setText("Eriks Runde");
        // No time has been picked, so the app refuses the form before anything reaches the server.
        submit.performClick();
        settle(500);
        assertTrue(screen(activity).contains("Bitte fülle alle Felder korrekt aus."));

        // A name of blanks passes the app's check; the server refuses it.
        activity.onTimePicked(20, 0);
        name.setText("   ");
        submit.performClick();
        waitFor(() -> screen(activity).contains("Stammtisch konnte leider nicht erstellt werden."));
        assertEquals("[]", meetupsOf("erik"));
    }

    @Test
    public void stammtischParser_goodJson() {
        // Two objects: a full one, and one with only an id and an empty members list, which must
        // still parse.
        List<Stammtisch> meetups = StammtischParser.parseStammtische("[{\"id\":7,\"founder\":\"anna\",\"name\":\"Runde\","
                + "\"latitude\":48.16,\"longitude\":11.585,\"frequency\":\"second_day\",\"weekday\":2,\"time\":\"19:00\","
                + "\"next_meeting\":\"Di, 12.01.2027\",\"distance\":3,\"info\":\"i\",\"location\":\"Ort\","
                + "\"members\":[{\"member_id\":2,\"name\":\"bert\",\"joined\":1704103200}]},{\"id\":8,\"members\":[]}]");
        assertEquals(2, meetups.size());
        Stammtisch first = meetups.get(0);
        assertEquals(7, first.id);
        assertEquals("anna Runde Ort i second_day 2 19:00 Di, 12.01.2027 3", first.founder + " " + first.name + " "
                + first.location + " " + first.info + " " + first.frequency + " " + first.weekday + " " + first.time
                + " " + first.nextMeeting + " " + first.distance);
        assertEquals(48.16, first.latitude, 1e-9);
        assertEquals(11.585, first.longitude, 1e-9);
        assertEquals("bert", first.members.get(0).name);
        // The join time is read as a long.
        assertEquals(1704103200L, first.members.get(0).joined);
        assertEquals(8, meetups.get(1).id);
    }

    @Test
    public void stammtischParser_badJson() throws Exception {
        // An empty string and truncated JSON both give an empty list: nothing is kept from a
        // partly readable array.
        assertTrue(StammtischParser.parseStammtische("").isEmpty());
        assertTrue(StammtischParser.parseStammtische("[{\"id\":1,\"name\":\"Runde\"").isEmpty());
        List<Stammtisch> partial = StammtischParser.parseStammtische("[{\"id\":1,\"name\":\"Ohne Mitglieder\"},{\"name\":\"Ohne Id\"}]");
        assertEquals(2, partial.size());
        assertEquals("Ohne Mitglieder", partial.get(0).name);
        assertTrue(partial.get(0).members.isEmpty());
        // An entry without an id is still returned, but with a null name even though its JSON
        // carries one.
        assertNull(partial.get(1).name);
        Stammtisch members = StammtischParser.parseStammtisch(new JSONObject(
                "{\"id\":2,\"members\":[{\"member_id\":1,\"name\":\"anna\"},{\"name\":\"ohne id\"}]}"));
        // Of two members, the one without "member_id" is dropped, leaving one.
        assertEquals(1, members.members.size());
    }
}
