/*
 * Shows one of three panels on the Stammtisch screen: a login hint, a create form, or an "already
 * created" panel with show and delete buttons. The panel is chosen from the isLoggedIn and
 * isMeetupFounder arguments and can later be switched by server responses. The form gathers name,
 * place, info, frequency, weekday and a time, geocodes the place to coordinates and posts
 * everything as a form body. Create, fetch and delete calls all go through NewHTTP with this
 * fragment as delegate, and processFinish branches on the call id. On success it switches panels
 * and calls reloadList and swipeTo(0) on the hosting StammtischActivity.
 */
package de.lorrilix.androidapp.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.KontoActivity;
import de.lorrilix.androidapp.activities.StammtischActivity;
import de.lorrilix.androidapp.activities.StammtischDetailActivity;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.data.Stammtisch;
import de.lorrilix.androidapp.data.StammtischParser;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** form to create a Stammtisch, or access to the user's own Stammtisch */
public class StammtischCreateFragment extends Fragment implements AsyncResponse {
    /**
     * Passed to every NewHTTP call so that responses come back to processFinish here.
     */
    private AsyncResponse delegate = this;
    private SharedPreferences prefs;
    private View rootView;
    /**
     * Set by a cast in onCreateView, so the fragment only works inside a StammtischActivity; any
     * other host throws a ClassCastException.
     */
    private StammtischActivity stammtischActivity = null;
    private EditText nameView;
    private EditText infoView;
    private EditText locationView;
    private EditText dateView;
    private Spinner frequencySpinner;
    private Spinner weekdaySpinner;

    /**
     * Server value for the repeat rule; the constructor sets "weekly" so a submit before the
     * spinner reports a selection still sends a valid value.
     */
    private String frequency;
    private String name;
    private String location;
    private String info;
    /**
     * lat and lng are written only by a successful geocode in the submit handler, and a failed
     * geocode blocks the post, so every post carries coordinates from its own click.
     */
    private double lat;
    private double lng;
    /**
     * Stays null when Geocoder.isPresent is false; submit then treats every place as not found.
     */
    private Geocoder geocoder;
    /**
     * Number sent as "weekday"; the spinner listener replaces it with (position + 1) % 7.
     */
    private int weekday = 1;
    /**
     * Null until setTime runs; submit rejects a null or empty time.
     */
    private String time;
    private boolean isLoggedIn;
    private boolean isMeetupFounder;
    private LinearLayout loginWrapper;
    private Button loginButton;
    private Button myStammtischButton;
    private Button deleteMyStammtischButton;
    /**
     * The user's first meetup from the last fetch, or null. The show and delete buttons act on it,
     * and a successful delete resets it to null.
     */
    private Stammtisch myMeetup = null;

    public StammtischCreateFragment() {
        frequency = "weekly";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.stammtisch_create,
                container, false);
        stammtischActivity = (StammtischActivity) getActivity();
        prefs = getActivity().getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);
        // getArguments must not be null here; Bundle.getBoolean returns false for a missing key,
        // so absent flags mean not logged in and not a founder.
        isMeetupFounder = getArguments().getBoolean("isMeetupFounder");
        isLoggedIn = getArguments().getBoolean("isLoggedIn");

        loginWrapper = rootView.findViewById(R.id.stammtisch_needs_login);
        loginButton = rootView.findViewById(R.id.stammtisch_already_created_login_button);
        myStammtischButton = rootView.findViewById(R.id.stammtisch_show_mine_button);
        deleteMyStammtischButton = rootView.findViewById(R.id.stammtisch_delete_mine_button);

        /** decide whether we show "Stammtisch created" or the "Create Stammtisch" form */
        if (!isLoggedIn) {
            showNeedsLogin();
        } else {
            // Runs for every logged-in user, founder flag or not; if the server returns a meetup,
            // processFinish switches to the already-founded panel even when isMeetupFounder was
            // false.
            getMyMeetup(false);
            loginWrapper.setVisibility(View.GONE);
            if (isMeetupFounder) {
                showAlreadyFounded();
            } else {
                showCreateForm();
            }
        }

        myStammtischButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // myMeetup is still null when the startup fetch has not answered yet or found
                // nothing, so the fetch is repeated with the flag that opens the detail screen
                // once the response arrives.
                if (myMeetup != null) {
                    goToMyMeetup(myMeetup);
                } else {
                    getMyMeetup(true);
                }
            }
        });

        deleteMyStammtischButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete request needs myMeetup.id, so without a fetched meetup only an error
                // message is shown.
                if (myMeetup != null) {
                    showDeleteMeetupDialog();
                } else {
                    String message = "Stammtisch konnte nicht gelöscht werden. Bitte versuche es später noch einmal.";
                    Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), KontoActivity.class);
                MuttiTools.changeActivity(getActivity(), intent);
            }
        });

        // Without a geocoder service on the device the field stays null and the submit handler
        // falls back to an empty address list.
        if (Geocoder.isPresent()) {
            geocoder = new Geocoder(getActivity(), Locale.getDefault());
        } else {
            Log.d("MUTTI", "No Geocoder found");
        }

        nameView = rootView.findViewById(R.id.stammtisch_create_name);
        infoView = rootView.findViewById(R.id.stammtisch_create_info);
        locationView = rootView.findViewById(R.id.stammtisch_create_location);
        frequencySpinner = rootView.findViewById(R.id.stammtisch_create_frequency);
        weekdaySpinner = rootView.findViewById(R.id.stammtisch_create_day);
        dateView = rootView.findViewById(R.id.stammtisch_create_date);
        Button submitButton = rootView.findViewById(R.id.stammtisch_create_submit);

        // create frequency spinner
        ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.frequency));
        frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frequencySpinner.setAdapter(frequencyAdapter);
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Positions 0 to 4 map to the server's frequency values, so the order of
                // R.array.frequency must match. Any other position leaves the previous value
                // unchanged.
                switch (pos) {
                    case 0:
                        frequency = "weekly";
                        break;
                    case 1:
                        frequency = "first_day";
                        break;
                    case 2:
                        frequency = "second_day";
                        break;
                    case 3:
                        frequency = "third_day";
                        break;
                    case 4:
                        frequency = "fourth_day";
                        break;
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // week day spinner
        ArrayAdapter<String> weekdayAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.weekday));
        weekdayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weekdaySpinner.setAdapter(weekdayAdapter);
        weekdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Worked values: position 0 gives 1, position 5 gives 6, and position 6 wraps to
                // 0.
                weekday = (pos + 1) % 7;
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // time picker
        dateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker has no return value here; the field time is set only in setTime.
                TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
            }
        });

        // submit button
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text fields are read anew on each click, so edits after a failed submit are
                // picked up.
                name = nameView.getText().toString();
                location = locationView.getText().toString();
                info = infoView.getText().toString();
                String message = "";
                boolean error = false;

                try {
                    // At most one result is requested, and only its coordinates are used. Without
                    // a geocoder, or when it can't answer, the place counts as not found.
                    List<Address> addresses = geocoder == null ? new ArrayList<Address>() : geocoder.getFromLocationName(location, 1);
                    if(addresses.size() > 0) {
                        lat = addresses.get(0).getLatitude();
                        lng = addresses.get(0).getLongitude();
                        Log.d("MUTTI", "Geocoding result: " + addresses.get(0).getLocality());
                        Log.d("MUTTI", "Geocoding result: " + addresses.get(0).getLatitude() + ", " + addresses.get(0).getLongitude());
                    } else {
                        message += "Ort nicht gefunden. Bitte gib eine komplette Adresse mit Strasse, Ort und PLZ an. ";
                        error = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    message += "Ort nicht gefunden. Bitte gib eine komplette Adresse mit Strasse, Ort und PLZ an. ";
                    error = true;
                }
                // Errors accumulate: an empty place fails the geocode and this check, so both
                // messages appear together. Info may be empty.
                if (time == null || time.length() == 0 || location.length() == 0 || name.length() == 0) {
                    message += "Bitte fülle alle Felder korrekt aus. ";
                    error = true;
                }

                if (error) {
                    Snackbar.make(v, message, Snackbar.LENGTH_LONG).show();
                } else {
                    // Numbers become strings by concatenation, for example a latitude of 52.5
                    // becomes "52.5" and weekday 0 becomes "0".
                    RequestBody postdata = new FormEncodingBuilder()
                            .add("name", name)
                            .add("location", location)
                            .add("frequency", frequency)
                            .add("latitude", lat + "")
                            .add("longitude", lng + "")
                            .add("weekday", weekday + "")
                            .add("time", time)
                            .add("info", info)
                            .build();
                    // The response arrives in processFinish under STAMMTISCH_CREATE.
                    new NewHTTP(getActivity()).setCallId(Constants.STAMMTISCH_CREATE).withPostBody(postdata)
                            .setDelegate(delegate).getAsync("https://www.meetup-api.example/APIv2/CreateMeetup");
                }
            }
        });
        return rootView;
    }

    /** stores the chosen time and shows it */
    public void setTime(int hour, int minute) {
        // Only the minute is padded: hour 9 and minute 5 show "9:05 Uhr" and store "9:05", while
        // hour 14 and minute 30 store "14:30".
        String minuteString = minute + "";
        if (minute < 10) {
            minuteString = "0" + minute;
        }
        dateView.setText(hour + ":" + minuteString + " Uhr");
        time = hour + ":" + minuteString;
    }

    /** show only the login hint */
    private void showNeedsLogin() {
        // Hides both content panels, so a logged-out user sees only the login hint and its button.
        loginWrapper.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.stammtisch_create_wrapper).setVisibility(View.GONE);
        rootView.findViewById(R.id.stammtisch_already_created_wrapper).setVisibility(View.GONE);
    }
    /**
     * Leaves loginWrapper alone; every caller runs for a logged-in user, whose login hint
     * onCreateView has already hidden.
     */
    private void showAlreadyFounded() {
        rootView.findViewById(R.id.stammtisch_already_created_wrapper).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.stammtisch_create_wrapper).setVisibility(View.GONE);
    }
    private void showCreateForm() {
        rootView.findViewById(R.id.stammtisch_already_created_wrapper).setVisibility(View.GONE);
        rootView.findViewById(R.id.stammtisch_create_wrapper).setVisibility(View.VISIBLE);
    }

    /**
     * The call id tells processFinish what to do. STAMMTISCH_GET_MEETUP_OF_USER only refreshes
     * myMeetup, while STAMMTISCH_GET_MEETUP_OF_USER_AND_SWITCH also opens the detail screen when
     * the response comes in.
     */
    private void getMyMeetup(boolean openDetail) {
        int callId = Constants.STAMMTISCH_GET_MEETUP_OF_USER;
        if (openDetail) {
            callId = Constants.STAMMTISCH_GET_MEETUP_OF_USER_AND_SWITCH;
        }
        // Both call ids use the same endpoint; only the id decides what processFinish does with
        // the answer.
        new NewHTTP(getActivity()).setCallId(callId).setDelegate(delegate)
                .getAsync("https://www.meetup-api.example/APIv2/true/GetMeetupsOfUser");
    }

    /** opens the StammtischDetailActivity */
    private void goToMyMeetup(Stammtisch meetup) {
        // Each meetup field travels as its own extra under a fixed key rather than as one object.
        Intent intent = new Intent(getActivity(), StammtischDetailActivity.class);
        intent.putExtra("id", meetup.id);
        intent.putExtra("founder", meetup.founder);
        intent.putExtra("name", meetup.name);
        intent.putExtra("location", meetup.location);
        intent.putExtra("latitude", meetup.latitude);
        intent.putExtra("longitude", meetup.longitude);
        intent.putExtra("frequency", meetup.frequency);
        intent.putExtra("weekday", meetup.weekday);
        intent.putExtra("time", meetup.time);
        intent.putExtra("nextMeeting", meetup.nextMeeting);
        intent.putExtra("info", meetup.info);
        MuttiTools.changeActivity(getActivity(), intent);
    }

    /** show confirmation dialog when deleting  a Stammtisch*/
    private void showDeleteMeetupDialog() {
        // The dialog only confirms; the request is built in the positive button's listener, after
        // the user agrees.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Wirklich löschen?");
        builder.setPositiveButton("Ja, löschen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d("MUTTI", "Deleting meetup...");
                // myMeetup.id is read when "Ja, löschen" is pressed, and it is the only value the
                // delete request sends.
                RequestBody postdata = new FormEncodingBuilder()
                        .add("meetup_id", "" + myMeetup.id)
                        .build();
                new NewHTTP(getActivity()).setCallId(Constants.STAMMTISCH_DELETE).withPostBody(postdata).setDelegate(delegate)
                        .getAsync("https://www.meetup-api.example/APIv2/DeleteMeetup");
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Nein, abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles the responses of the create, fetch and delete calls.
     * @param content the response body
     */
    @Override
    public void processFinish(String content, int callId, int page) {
        // The screen may have gone (back, rotation) while the request ran.
        if (!isAdded()) return;
        // The "+ ''" makes a null response log as "null" instead of failing.
        Log.d("MUTTI", content + "");

        if (callId == Constants.STAMMTISCH_CREATE) {
            try {
                // Parsing runs on the calling thread, and only the UI changes are posted to the UI
                // thread.
                final JSONObject json = new JSONObject(content);
                stammtischActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // optInt returns 0 when "meetup_id" is missing or not a number, so any
                        // such response counts as a failed create.
                        if (json.optInt("meetup_id") != 0) {
                            showAlreadyFounded();
                            // The new meetup, for the show and delete buttons.
                            getMyMeetup(false);
                            // The new meetup should appear in the list, so the activity reloads it
                            // and moves to the first page.
                            stammtischActivity.reloadList();
                            stammtischActivity.swipeTo(0);
                        } else {
                            String message = "Stammtisch konnte leider nicht erstellt werden. Versuche es nochmal!";
                            Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Snackbar.make(rootView, "Stammtisch konnte leider nicht erstellt werden. Versuche es nochmal!", Snackbar.LENGTH_LONG).show();
            }
        }
        // Both fetch ids share the parsing, and only STAMMTISCH_GET_MEETUP_OF_USER_AND_SWITCH opens
        // the detail screen afterwards.
        // Only the first Stammtisch is kept; an empty list leaves myMeetup and the current view
        // unchanged.
        if (callId == Constants.STAMMTISCH_GET_MEETUP_OF_USER ||
                callId == Constants.STAMMTISCH_GET_MEETUP_OF_USER_AND_SWITCH) {
            // An empty or null body skips parsing entirely, so myMeetup and the shown panel stay
            // as they were.
            if (content != null && content.length() > 0) {
                final ArrayList<Stammtisch> myMeetups = StammtischParser.parseStammtische(content);
                stammtischActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (myMeetups.size() > 0) {
                            myMeetup = myMeetups.get(0);
                            showAlreadyFounded();
                            if (callId == Constants.STAMMTISCH_GET_MEETUP_OF_USER_AND_SWITCH) {
                                goToMyMeetup(myMeetup);
                            }
                        }
                    }
                });
            }
        }
        // Success is only the boolean "deleted"; a missing or non-boolean key throws inside the
        // runnable, is caught, and no message is shown.
        if (callId == Constants.STAMMTISCH_DELETE) {
            if (content != null && content.length() > 0) {
                try {
                    final JSONObject json = new JSONObject(content);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = "";
                            Log.d("MUTTI", "Stammtisch deleted.");
                            try {
                                if (json.getBoolean("deleted")) {
                                    message = "Stammtisch gelöscht.";
                                    // Removes the stored founder flag, so it does not mark the
                                    // user as a founder after the delete.
                                    prefs.edit().remove("is_meetup_founder").apply();
                                    myMeetup = null;
                                    // Back to the create form, since the user no longer has a
                                    // meetup to show or delete.
                                    showCreateForm();
                                    stammtischActivity.reloadList();
                                    stammtischActivity.swipeTo(0);
                                } else {
                                    message = "Stammtisch konnte nicht gelöscht werden. Bitte versuche es später noch einmal.";
                                }
                                Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null or empty delete response is only logged; the user gets no message.
                Log.d("MUTTI", "Delete response is null");
            }
        }
    }
}
