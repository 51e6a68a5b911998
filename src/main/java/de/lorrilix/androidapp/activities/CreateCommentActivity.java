/*
 * Lets the user comment on a tip. onCreate reads the tip id from the launching intent and shows
 * the guest name and email fields only when nobody is logged in. It also wires the submit button
 * to post the comment form asynchronously, with this activity as delegate. The post goes to the
 * guest or the user endpoint, depending on the login state when the button is clicked.
 * processFinish turns the JSON reply into a message shown in a dialog and, on success, sets a
 * reload result code and finishes.
 */
package de.lorrilix.androidapp.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CreateCommentActivity extends MasterActivity implements AsyncResponse {

    private CreateCommentActivity thisActivity = this;

    private AsyncResponse delegate = this;
    private MuttiApplication app;
    private TextView comment_view;
    /**
     * Id of the tip being commented on; it is -1 when the intent carries no tip_id extra, which
     * blocks submission.
     */
    private int tip_id;
    private EditText guestEmailView, guestUsernameView;
    private LinearLayout tipCreateCommentGuestWrapper;
    /**
     * Message for the result dialog; processFinish sets it and the Runnable it posts to the UI
     * thread reads it later.
     */
    private String errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_comment);


        app = (MuttiApplication) getApplication();


        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("Tipp kommentieren");



        super.setupDrawer();

        // Ads are enabled only when MuttiTools reports the light version of the app.
        if (MuttiTools.isLightVersionOfApp(this)) {
            super.enableAds();
        }


        tip_id = getIntent().getIntExtra("tip_id", -1);

        comment_view = (TextView)findViewById(R.id.tip_create_comment_text);
        guestEmailView = (EditText)findViewById(R.id.tip_create_comment_email);
        guestUsernameView = (EditText)findViewById(R.id.tip_create_comment_username);
        tipCreateCommentGuestWrapper = (LinearLayout)findViewById(R.id.tip_create_comment_guest_wrapper);


        // Login state is read here only to show or hide the guest fields; the click handler reads
        // it again to pick the endpoint, so each follows the state at the moment it runs.
        if (MuttiTools.isUserLoggedIn(thisActivity)) {
            tipCreateCommentGuestWrapper.setVisibility(View.GONE);
        } else {
            tipCreateCommentGuestWrapper.setVisibility(View.VISIBLE);
        }

        Button submit_button = (Button)findViewById(R.id.tip_create_comment_submit);
        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {


                // Nothing is sent when the comment is empty or the tip id is missing, and no
                // message is shown in that case.
                if (comment_view.getText().length() > 0 && tip_id != -1) {
                    com.squareup.okhttp.FormEncodingBuilder builder = new com.squareup.okhttp.FormEncodingBuilder()
                            .add("articles_id", tip_id + "")
                            .add("comment", comment_view.getText().toString());

                    String endpoint = "";
                    // Guests send a username and email along with the comment; logged-in users
                    // send only the tip id and the text.
                    if (!MuttiTools.isUserLoggedIn(thisActivity)) {
                        builder.add("user", guestUsernameView.getText().toString())
                                .add("email", guestEmailView.getText().toString());
                        endpoint = "/PostGuestComment";
                    } else {
                        endpoint = "/PostUserComment";
                    }

                    RequestBody post = builder.build();


                    // Call id CREATECOMMENT_CALL has to match the check in processFinish, or the
                    // response is ignored there.
                    NewHTTP postCommentQuery = new NewHTTP(thisActivity);
                    postCommentQuery.setDelegate(thisActivity)
                            .setCallId(Constants.CREATECOMMENT_CALL)
                            .withPostBody(post)
                            .getAsync("https://www.app-host.example/APIv2" + endpoint);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        thisActivity.trackScreen("Create Comment");

    }

    @Override
    public void processFinish(String output, int callId, int page) {
        Log.d("MUTTI", "Res: " + output);
        if (callId == Constants.CREATECOMMENT_CALL) {
            // Starts from the default resource message, which stays when the reply cannot be
            // parsed or carries an error code outside the cases below, e.g. 2.
            errorMessage = getResources().getString(R.string.tip_create_comment_default);
            try {

                // A reply whose first value is not an object throws ClassCastException, and
                // malformed JSON throws JSONException; both are caught below and leave the message
                // as it stood.
                JSONObject json = (JSONObject) new JSONTokener(output).nextValue();

                switch (json.getInt("error")) {
                    case 0:
                        errorMessage = "Dein Kommentar wurde gespeichert. Vielen Dank!";
                        // Result code MAKE_COMMENT_RELOAD_CODE tells the caller the comment was
                        // saved; finish runs before the dialog below is posted.
                        setResult(Constants.MAKE_COMMENT_RELOAD_CODE);
                        thisActivity.finish();
                        break;
                    case 1:
                        errorMessage = "Du kannst keinen leeren Kommentar verfassen.";
                        break;
                    case 3:
                        errorMessage = "Du kommentierst zu schnell. Bitte warte kurz ab.";
                        break;
                    case 4:
                        errorMessage = "Dein Kommentar wurde gefiltert.";
                        break;
                    case 5:
                        errorMessage = "Du hast keine Rechte um zu Kommentieren.";
                        break;
                    case 6:
                        errorMessage = "Zum Kommentieren musst du eingelogged sein.";
                        break;

                }

                // Loop through errors if present
                JSONArray errors = json.getJSONArray("errors");
                // The joined list replaces the message from the switch when it names a known
                // code; an empty list, or one of unknown codes, keeps the switch message.
                String errorsMessage = "";
                // getJSONArray throws when the errors key is absent, so the message chosen by the
                // switch is kept in that case. Example: errors [7, 9] yields the invalid-name
                // sentence followed by the name-taken sentence.
                for (int j = 0; j < errors.length(); j++) {
                    switch (errors.getInt(j)) {
                        case 7:
                            errorsMessage += "Ungültiger Benutzername oder ungültige E-Mail-Adresse. ";
                            break;
                        case 8:
                            errorsMessage += "Diese E-Mail ist schon registriert. Wähle eine andere oder bist du schon angemeldet? ";
                            break;
                        case 9:
                            errorsMessage += "Dieser Benutzername ist schon vergeben. Wähle einen anderen oder bist du schon angemeldet? ";
                            break;
                    }
                }
                if (!errorsMessage.isEmpty()) {
                    errorMessage = errorsMessage;
                }

            } catch (JSONException je) {
            } catch (ClassCastException e) {
            }

            // runOnUiThread shows the dialog on the UI thread, whichever thread delivers
            // processFinish; it is posted on every path, including after finish on success and
            // after a parse failure.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MuttiTools.showDialog(thisActivity, errorMessage, "OK");
                }
            });
        }
    }
}
