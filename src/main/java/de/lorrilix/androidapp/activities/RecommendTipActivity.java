/*
 * Form that recommends a tip by email to up to five recipients. The sender's name and email come
 * from one of two field pairs, picked by whether the user is logged in; the same check runs again
 * at submit time. Submitting builds a form POST with the tip id, the sender data and all five
 * recipient fields, and sends it asynchronously through NewHTTP with this activity as delegate.
 * processFinish parses the JSON reply, shows the result in a snackbar and closes the screen on
 * success.
 */
package de.lorrilix.androidapp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecommendTipActivity extends MasterActivity implements
        AsyncResponse {

    private MuttiApplication app;
    private RecommendTipActivity activity = this;

    private int tip_id; // id of the Tip, that is being recommended
    private SharedPreferences prefs;

    private DrawerLayout drawer_layout;

    private LinearLayout guest_view;

    // either used for logged in or not-logged in user
    private TextView email1_view;
    private TextView email2_view;
    private TextView email3_view;
    private TextView email4_view;
    private TextView email5_view;

    // only used for logged in user
    private TextView name_view;
    private TextView email_view;

    // only used for guests
    private TextView guest_name;
    private TextView guest_email;

    private LinearLayout logged_in_view;

    /**
     * Held as a field so the anonymous click listener can pass this activity as the NewHTTP
     * callback target.
     */
    private AsyncResponse delegate = this;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_tip);
        prefs = getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);

        app = (MuttiApplication) getApplication();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle(getResources().getString(R.string.cat_recommend));

        // build navdrawer
        super.setupDrawer();

        // Defaults to -1 when the caller passes no tip id. That value is then sent to the server
        // as "-1".
        tip_id = getIntent().getIntExtra("tip_id", -1);

        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);

        email1_view = (TextView) findViewById(R.id.tip_recommend_email1);
        email2_view = (TextView) findViewById(R.id.tip_recommend_email2);
        email3_view = (TextView) findViewById(R.id.tip_recommend_email3);
        email4_view = (TextView) findViewById(R.id.tip_recommend_email4);
        email5_view = (TextView) findViewById(R.id.tip_recommend_email5);

        // Only one field pair is looked up and the other stays null. The submit handler reads
        // fields under the same login check, so it uses the pair that was initialized.
        if (MuttiTools.isUserLoggedIn(this)) {
            name_view = (TextView) findViewById(R.id.tip_recommend_name);
            email_view = (TextView) findViewById(R.id.tip_recommend_email);
        } else {
            guest_name = (TextView) findViewById(R.id.tip_recommend_guest_name);
            guest_email = (TextView) findViewById(R.id.tip_recommend_guest_email);
        }

        // only show a usefull hidden message if user is not logged in
        if (!MuttiTools.isUserLoggedIn(this)) {
            // The guest info panel is made visible only for users who are not logged in.
            guest_view = (LinearLayout) findViewById(R.id.tip_recommend_not_logged_in_info);
            guest_view.setVisibility(View.VISIBLE);
        }

        Button submitButton = (Button) findViewById(R.id.tip_recommend_submit_button);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String senderName;
                String senderEmail;

                if (MuttiTools.isUserLoggedIn(thisActivity)) {
                    senderName = name_view.getText().toString();
                    senderEmail = email_view.getText().toString();
                } else {
                    senderName = guest_name.getText().toString();
                    senderEmail = guest_email.getText().toString();
                }

                // All five recipient fields are always sent, including empty ones, in field order.
                String[] emails = new String[5];
                emails[0] = email1_view.getText().toString();
                emails[1] = email2_view.getText().toString();
                emails[2] = email3_view.getText().toString();
                emails[3] = email4_view.getText().toString();
                emails[4] = email5_view.getText().toString();

                // Appending "" turns the int id into a string. For example, tip_id 42 becomes
                // "42".
                FormEncodingBuilder postBuilder = new FormEncodingBuilder()
                        .add("id", tip_id + "")
                        .add("sender_name", senderName + "")
                        .add("sender_email", senderEmail + "");

                // Each address is added under the same name "emails[]", which gives five repeated
                // parameters in one body.
                for (int i = 0; i < emails.length; i++) {
                    postBuilder.add("emails[]", emails[i]);
                }

                RequestBody postBody = postBuilder.build();

                // The reply arrives later in processFinish, tagged with RECOMMEND_TIP_CALL so it
                // can be told apart from other calls.
                new NewHTTP(thisActivity)
                        .setDelegate(delegate)
                        .setCallId(Constants.RECOMMEND_TIP_CALL)
                        .withPostBody(postBody)
                        .getAsync("https://www.tipps-portal.example/APIv2/RecommendTip");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        thisActivity.trackScreen("Recommend Tip");
    }

    @Override
    public void processFinish(String result, int callId, int page) {
        // Replies for any other call id are ignored.
        if (callId == Constants.RECOMMEND_TIP_CALL) {
            try {
                // nextValue returns any JSON value. A reply that is not an object throws a
                // ClassCastException, which is caught below together with missing-key
                // JSONExceptions.
                JSONObject jSON = (JSONObject) new JSONTokener(result)
                        .nextValue();

                int recommendSuccessful = jSON.getInt("recommend_successful");

                // Only the value 1 counts as success. The snackbar is shown and the activity
                // finishes right away.
                if (recommendSuccessful == 1) {
                    Snackbar.make(findViewById(R.id.drawer_layout),
                            "Tipp erfolgreich empfohlen", Snackbar.LENGTH_LONG).show();

                    finish();
                } else {
                    // Each validity flag must also be present, or a JSONException sends the flow
                    // to the generic server error.
                    int isValidRecipient = jSON.getInt("valid_recipients");
                    int isValidSenderEmail = jSON
                            .getInt("valid_sender_email");
                    int isValidSenderName = jSON.getInt("valid_sender_name");

                    String errorMessage = "";

                    // The reasons are joined with no separator. For example, bad recipients plus a
                    // bad sender name give "Empfängeradresse(n) nicht gültig.Absenderdaten nicht
                    // gültig.". If all three flags are 1 but success is not, the text is empty and
                    // only the prefix appears.
                    if (isValidRecipient != 1) {
                        errorMessage += "Empfängeradresse(n) nicht gültig.";
                    }

                    if (isValidSenderEmail != 1 || isValidSenderName != 1) {
                        errorMessage += "Absenderdaten nicht gültig.";
                    }

                    Snackbar.make(findViewById(R.id.drawer_layout),
                            "Fehler in der Eingabe. Mögliche Ursache: "
                                    + errorMessage, Snackbar.LENGTH_LONG).show();
                }

            } catch (JSONException | ClassCastException e) {
                Snackbar.make(findViewById(R.id.drawer_layout),
                        getResources().getString(R.string.server_error),
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
