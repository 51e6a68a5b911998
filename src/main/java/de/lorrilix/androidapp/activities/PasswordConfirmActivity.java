/*
 * Handles the page opened from a password-reset link. onCreate reads the member id and the reset
 * token from the query of the intent's data URI, and the click listener later reads both fields.
 * When both password entries match, the listener posts the id, the token and the new password to
 * the NewPassword endpoint. The response comes back through processFinish, which switches to the
 * UI thread and picks one of three dialogs from the trimmed response body.
 */
package de.lorrilix.androidapp.activities;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.Log;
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

public class PasswordConfirmActivity extends MasterActivity implements AsyncResponse {

    // Reference to this activity and Async response
    private PasswordConfirmActivity thisActivity = this;
    private AsyncResponse delegate = this;
    // MuttiApplication, UI Views
    private MuttiApplication app;
    private TextView password1;
    private TextView password2;
    // Path and Query from App Link
    private String member_id;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm);

        // MuttiApplication
        app = (MuttiApplication) getApplication();
        // Set up Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("Passwort best\u00e4tigen");
        // Navigation Drawer
        super.setupDrawer();

        // The activity must be started with a data URI, because getData() is dereferenced here
        // without a null check.
        Log.d("MUTTI", "Path: " + getIntent().getData().getPath());
        String query  = getIntent().getData().getQuery();
        // The query holds the reset token, so only its presence is logged
        Log.d("MUTTI", "Query present: " + (query != null));

        // Sanitize the URI Query
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer("http://www.service.example/rp.php?" + query);

        // Extract the Reset Token
        token = sanitizer.getValue("k");
        // UrlQuerySanitizer needs a whole URL, so the raw query is appended to a fixed prefix. If
        // the URI has no query, the text "null" is appended, no parameters are found, and both
        // getValue calls return null.
        Log.d("MUTTI", "Reset Token present: " + (token != null));

        // Extract the Member ID
        member_id = sanitizer.getValue("id");
        Log.d("MUTTI", "Member id: " + member_id);

        // If either value is missing, a dialog is shown, but onCreate still goes on to set up the
        // form below.
        if (member_id == null || token == null) {
            MuttiTools.showDialog(thisActivity, "Leider konnten wir nicht alle n\u00f6tigen Daten aus der E-Mail \u00fcbernehmen. Versuche am besten, dein Passwort \u00fcber den Browser zur\u00fcckzusetzen.", "OK", null, true);
        }

        // Set up the input fields
        password1 = (TextView) findViewById(R.id.konto_confirm_password1);
        password2 = (TextView) findViewById(R.id.konto_confirm_password2);

        // Set the button's click listener
        Button send = (Button) findViewById(R.id.konto_confirm_button);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get the strings from the input fields
                String string1 = password1.getText().toString();
                String string2 = password2.getText().toString();

                // Check if they are equal
                if (string1.equals(string2)) {
                    Log.d("MUTTI", "APP: Passwords are equal");

                    // Build the request
                    RequestBody formBody = new FormEncodingBuilder()
                            .add("id", member_id)
                            .add("key", token)
                            .add("password", string1)
                            .build();
                    // Send the request to the API
                    new NewHTTP(thisActivity)
                            .setCallId(Constants.SENDNEWPASSWORD_CALL)
                            .setDelegate(delegate)
                            .withPostBody(formBody)
                            .getAsync("https://www.service.example/APIv2/NewPassword");
                } else {
                    Log.d("MUTTI", "APP: Passwords are NOT equal");
                    MuttiTools.showDialog(thisActivity, "Die Passw\u00f6rter stimmen nicht \u00fcberein.", "OK", null);
                }
            }
        });
    }

    @Override
    protected void onResume () {
        super.onResume();
        thisActivity.trackScreen("Password Confirm");
    }

    @Override
    public void processFinish(final String receivedString, final int request_id, final int page) {

        // Place the content of the receivedString variable into the UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Responses with any other call id produce no dialog.
                if (request_id == Constants.SENDNEWPASSWORD_CALL) {
                    // trim() lets a body such as "true" followed by a newline still match. Any
                    // body other than "true" or "false", including an empty one, falls through to
                    // the generic error dialog.
                    if (receivedString.trim().equals("true")) {
                        MuttiTools.showDialog(thisActivity, "Dein Password wurde erfolgreich ge\u00e4ndert. Du kannst dich nun damit einloggen.", "OK", null, true);
                    } else if (receivedString.trim().equals("false")) {
                        MuttiTools.showDialog(thisActivity, "Dein Password konnte nicht neu gesetzt werden.", "OK", null);
                    } else {
                        MuttiTools.showDialog(thisActivity, "Es ist leider ein Fehler in der Daten\u00fcbertragung aufgetreten oder deine Anfrage war ung\u00fcltig. Bitte versuche es sp\u00e4ter noch einmal.", "OK", null);
                    }
                }
            }
        });
    }
}
