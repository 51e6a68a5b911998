/*
 * Asks the server to send a password-reset email. A click posts the contents of the single input
 * field as user_string to the ResetPassword endpoint. processFinish then shows one of three
 * dialogs on the UI thread: one for "true", one for "false", and one for any other trimmed
 * response.
 */
package de.lorrilix.androidapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

public class PasswordResetActivity extends MasterActivity implements AsyncResponse {

    // Reference to this activity and Async response
    private PasswordResetActivity thisActivity = this;
    private AsyncResponse delegate = this;
    // MuttiApplication, UI Views
    private MuttiApplication app;
    private TextView email_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset);

        // MuttiApplication
        app = (MuttiApplication) getApplication();
        // Set up Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("Passwort anfordern");
        // Navigation Drawer
        super.setupDrawer();

        // Setup Input field
        email_view = (TextView) findViewById(R.id.konto_reset_email);

        // Set the button's click listener
        Button send = (Button) findViewById(R.id.konto_reset_button);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the string from the input field
                String user_input = email_view.getText().toString();

                // Build the request
                RequestBody formBody = new FormEncodingBuilder()
                        .add("user_string", user_input)
                        .build();

                // Send the request to the API
                new NewHTTP(thisActivity)
                        .withPostBody(formBody)
                        .setCallId(Constants.RESETPASSWORD_CALL)
                        .setDelegate(delegate)
                        .getAsync("https://www.service.example/APIv2/ResetPassword");
            }
        });
    }

    @Override
    protected void onResume () {
        super.onResume();
        thisActivity.trackScreen("Password Reset");
    }

    @Override
    public void processFinish(final String receivedString, final int request_id, final int page) {

        // Place the content of the receivedString variable into the UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only responses tagged with RESETPASSWORD_CALL lead to a dialog. Responses with
                // other ids are ignored.
                if (request_id == Constants.RESETPASSWORD_CALL) {
                    // Surrounding whitespace is trimmed first, so a trailing newline does not turn
                    // a "true" or "false" answer into the error case.
                    if (receivedString.trim().equals("true")) {
                        MuttiTools.showDialog(thisActivity, "Wir haben dir soeben eine Email zugeschickt, mit der du dein Password zur\u00fccksetzen kannst.", "OK", null, true);
                    } else if (receivedString.trim().equals("false")) {
                        MuttiTools.showDialog(thisActivity, "Die angegebene Email oder Benutzername ist service.example unbekannt.", "OK", null);
                    } else {
                        // Any body other than the two keywords, including an empty one, ends here.
                        MuttiTools.showDialog(thisActivity, "Es ist leider ein Fehler in der Daten\u00fcbertragung aufgetreten.", "OK", null);
                    }
                }
            }
        });
    }
}
