/*
 * Shows one meetup's details from values passed in the launching intent, then fetches the full
 * record from the server to fill in the member list and the join button's state. Two asynchronous
 * calls share this activity as their delegate, and processFinish tells them apart by call id:
 * STAMMTISCH_GET_MEETUP fills the members and the membership state, and STAMMTISCH_JOIN_LEAVE
 * toggles that state. The join button's tag holds a Boolean membership flag. The click handler
 * reads it to choose the endpoint, and both reply branches rewrite it.
 */
package de.lorrilix.androidapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.data.Stammtisch;
import de.lorrilix.androidapp.data.StammtischMember;
import de.lorrilix.androidapp.data.StammtischParser;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StammtischDetailActivity extends MasterActivity implements AsyncResponse {

    /**
     * Both are kept as fields because inside the anonymous click listener "this" would be the
     * listener, not the activity or its response delegate.
     */
    private StammtischDetailActivity thisActivity = this;
    private MuttiApplication app;
    private SharedPreferences prefs;
    private AsyncResponse delegate = this;

    private LinearLayout wrapperView;
    private TextView nameView;
    private TextView infoView;
    private TextView founderView;
    private TextView dateView;
    private TextView locationView;
    private TextView distanceView;
    private TextView frequencyView;
    private Button joinView;
    private TextView membersView;

    /**
     * These are filled from intent extras in onCreate. Missing numeric extras fall back to -1.
     */
    private int id;
    private String founder;
    private String name;
    private String location;
    private double latitude;
    private double longitude;
    private int distance;
    private String frequency;
    private int weekday;
    private String time;
    private String nextMeeting;
    private String info;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stammtisch_detail);
        app = (MuttiApplication) getApplication();
        prefs = getSharedPreferences("fragmutti.prefs", MODE_PRIVATE);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("Frag Mutti Stammtisch");
        super.setupDrawer();
        wrapperView = findViewById(R.id.stammtisch_detail_wrapper);
        nameView = findViewById(R.id.stammtisch_detail_title);
        infoView = findViewById(R.id.stammtisch_detail_info);
        founderView = findViewById(R.id.stammtisch_detail_founder);
        dateView = findViewById(R.id.stammtisch_detail_date);
        locationView = findViewById(R.id.stammtisch_detail_location);
        distanceView = findViewById(R.id.stammtisch_detail_distance);
        frequencyView = findViewById(R.id.stammtisch_detail_frequency);
        joinView = findViewById(R.id.stammtisch_detail_location_join);
        // The tag is the membership flag read by the click handler. It starts false, so a tap
        // before the detail reply arrives sends a join request.
        joinView.setTag(false);
        membersView = findViewById(R.id.stammtisch_detail_members);

        Intent intent = getIntent();
        // The id is also the path segment of the GetMeetup URL and the meetup_id form field, so a
        // missing extra sends -1 to both.
        id = intent.getIntExtra("id", -1);
        founder = intent.getStringExtra("founder");
        name = intent.getStringExtra("name");
        location = intent.getStringExtra("location");
        latitude = intent.getDoubleExtra("latitude", -1);
        longitude = intent.getDoubleExtra("longitude", -1);
        distance = intent.getIntExtra("distance", -1);
        frequency = intent.getStringExtra("frequency");
        weekday = intent.getIntExtra("weekday", -1);
        time = intent.getStringExtra("time");
        nextMeeting = intent.getStringExtra("nextMeeting");
        info = intent.getStringExtra("info");

        nameView.setText(name);
        infoView.setText(info);
        founderView.setText(founder);
        dateView.setText("Nächster Stammtisch: " + nextMeeting);
        // For example, frequency "second_day", weekday 3 and time "19:00" give "Jeden 2. Mittwoch
        // um 19:00 Uhr".
        String frequencyString = createFrequencyString(frequency, weekday, time);
        frequencyView.setText(frequencyString);
        locationView.setText(location);
        distanceView.setText("Entfernung: " + distance + " km");

        // -1 is the default used when the intent carries no distance, so a line reading
        // "Entfernung: -1 km" is hidden rather than shown.
        if (distance == -1) {
            distanceView.setVisibility(View.GONE);
        } else {
            distanceView.setVisibility(View.VISIBLE);
        }

        String usernameFromPrefs = prefs.getString("logged_in_username", null);

        // The founder gets no join button. Any other user sees it, including one not logged in,
        // for whom prefs returns null.
        if (founder.equals(usernameFromPrefs)) {
            joinView.setVisibility(View.GONE);
        } else {
            joinView.setVisibility(View.VISIBLE);
        }

        joinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // logged_in is checked on each tap rather than at creation, so logging in while
                // this screen stays open takes effect on the next tap.
                if(prefs.getBoolean("logged_in", false)) {
                    RequestBody postBody = new FormEncodingBuilder().add("meetup_id", "" + id).build();
                    // Tag true means the user is a member, so the tap leaves. False means the tap
                    // joins.
                    Boolean isMember = (Boolean) view.getTag();
                    // Call id STAMMTISCH_JOIN_LEAVE marks join/leave replies in processFinish. The
                    // detail load below uses STAMMTISCH_GET_MEETUP.
                    new NewHTTP(thisActivity)
                            .setCallId(Constants.STAMMTISCH_JOIN_LEAVE)
                            .withPostBody(postBody)
                            .setDelegate(delegate)
                            .getAsync("https://www.frag-mutti.de/APIv2" + (isMember ? "/LeaveMeetup": "/JoinMeetup"));
                } else {
                    Snackbar.make(wrapperView, "Für diese Funktion musst du eingeloggt sein!", Snackbar.LENGTH_LONG).show();
                }

            }
        });

        // get full detail object here
        new NewHTTP(thisActivity)
                .setCallId(Constants.STAMMTISCH_GET_MEETUP)
                .setDelegate(delegate)
                .getAsync("https://www.frag-mutti.de/APIv2/" + id + "/GetMeetup");
    }

    @Override
    protected void onResume() {
        super.onResume();
        thisActivity.trackScreen("Stammtisch Detail");
    }

    @Override
    public void processFinish(String result, int callId, int page) {
        Log.d("MUTTI", "Detail Response: " + result);
        // Both replies arrive here, and view changes are posted with runOnUiThread so they run on
        // the main thread. optBoolean returns false for a missing key, so a reply with neither
        // "joined" nor "left" set to true changes nothing.
        if (callId == Constants.STAMMTISCH_JOIN_LEAVE) {
            try {
                JSONObject obj = new JSONObject(result);
                if (obj.optBoolean("joined")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(wrapperView, "Du bist diesem Stammtisch beigetreten!", Snackbar.LENGTH_LONG).show();
                            joinView.setText("Verlassen");
                            joinView.setTag(true);
                        }
                    });
                } else if (obj.optBoolean("left")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(wrapperView, "Du hast diesen Stammtisch verlassen.", Snackbar.LENGTH_LONG).show();
                            joinView.setText("Beitreten");
                            joinView.setTag(false);
                        }
                    });
                }
            } catch (JSONException jsonEx) {
                Snackbar.make(wrapperView, "Da ist leider etwas schief gelaufen. Versuche es später noch einmal.", Snackbar.LENGTH_LONG).show();
            }
        }
        if (callId == Constants.STAMMTISCH_GET_MEETUP) {
            // create string from member list
            String usernameFromPrefs = prefs.getString("logged_in_username", "");
            try {
                // nextValue returns whatever JSON value the reply starts with. A top-level array
                // or string makes the cast fail, and the ClassCastException catch treats that like
                // a parse error.
                JSONObject obj = (JSONObject) new JSONTokener(result).nextValue();
                Stammtisch stammtisch = StammtischParser.parseStammtisch(obj);
                boolean isMember = false;
                // i counts members from 1, so the last one (i == size) gets no trailing separator.
                // Members A, B and C give "A, B, C", and an empty list gives "".
                int i = 1;
                String members = "";
                for (StammtischMember member : stammtisch.members) {
                    if (member.name.equals(usernameFromPrefs)){
                        isMember = true;
                    }
                    if (i == stammtisch.members.size()) {
                        members += member.name;
                    } else {
                        members += member.name + ", ";
                    }
                    i++;

                }
                // These are copied to final locals because the Runnable can only capture
                // effectively final values, and isMember and members are reassigned in the loop.
                final boolean finalIsMember = isMember;
                final String finalMemberString = members;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The server's member list overrides the false tag set in onCreate, so the
                        // button text and the next endpoint follow actual membership.
                        if (finalIsMember) {
                            joinView.setTag(true);
                            joinView.setText("Verlassen");
                        } else {
                            joinView.setTag(false);
                            joinView.setText("Beitreten");
                        }
                        membersView.setText(finalMemberString);
                    }
                });
            } catch (JSONException | ClassCastException jsonException) {
                Snackbar.make(wrapperView, "Da ist leider etwas schief gelaufen. Versuche es später noch einmal.", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Weekday 0 maps to Sonntag and 5 to Freitag. Any other value, including the -1 default, stays
     * Samstag. An unknown frequency leaves an empty prefix, so the result starts with a space,
     * e.g. " Samstag um 19:00 Uhr".
     */
    private String createFrequencyString(String frequency, int weekday, String time) {
        String weekdayString = "Samstag";
        switch(weekday) {
            case 0: weekdayString = "Sonntag";break;
            case 1: weekdayString = "Montag";break;
            case 2: weekdayString = "Dienstag";break;
            case 3: weekdayString = "Mittwoch";break;
            case 4: weekdayString = "Donnerstag";break;
            case 5: weekdayString = "Freitag";break;
        }

        String frequencyString = "";

        switch (frequency) {
                case "weekly":
                    frequencyString = "Jeden";
                    break;
                case "first_day":
                    frequencyString = "Jeden 1.";
                    break;
                case "second_day":
                    frequencyString = "Jeden 2.";
                    break;
                case "third_day":
                    frequencyString = "Jeden 3.";
                    break;
                case "fourth_day":
                    frequencyString = "Jeden 4.";
                    break;
            }

        return frequencyString + " " + weekdayString + " um " + time + " Uhr";
    }
}
