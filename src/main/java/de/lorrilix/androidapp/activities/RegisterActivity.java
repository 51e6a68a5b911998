/*
 * Registration form for a new account. Tapping the register button first checks locally that the
 * terms box is ticked and both passwords match. Only then does it post the name, email, password
 * and three newsletter flags, using call id 1. processFinish treats a plain "1" reply as success:
 * it shows a dialog whose OK button closes this screen and opens KontoActivity. Any other reply is
 * parsed as a JSON error whose code picks a German message. All feedback goes through showMessage,
 * which builds a modal dialog on the UI thread.
 */
package de.lorrilix.androidapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterActivity extends MasterActivity implements
        AsyncResponse {
    private MuttiApplication app;
    /**
     * Gives inner listeners and runnables a way to reach the activity, because inside them this
     * refers to the anonymous object. It serves as the Context and as the NewHTTP delegate.
     */
    private RegisterActivity thisActivity = this;

    private TextView username_view;
    private TextView email_view;
    private TextView password_view1;
    private TextView password_view2;
    private TextView weekly_label;
    private TextView agbs_label;

    private CheckBox sporadic_view;
    private CheckBox daily_view;
    private CheckBox weekly_view;
    private CheckBox agbs_view;

    private Button register_button;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        app = (MuttiApplication) getApplication();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle("Registrieren");

        // build navdrawer
        super.setupDrawer();

        username_view = (TextView) findViewById(R.id.konto_register_username);
        email_view = (TextView) findViewById(R.id.konto_register_email);
        password_view1 = (TextView) findViewById(R.id.konto_register_password1);
        password_view2 = (TextView) findViewById(R.id.konto_register_password2);

        weekly_label = (TextView) findViewById(R.id.konto_register_weekly_checkbox_label);
        weekly_view = (CheckBox) findViewById(R.id.konto_register_weekly_checkbox);
        daily_view = (CheckBox) findViewById(R.id.konto_register_daily_checkbox);
        sporadic_view = (CheckBox) findViewById(R.id.konto_register_sporadic_checkbox);

        agbs_label = (TextView) findViewById(R.id.konto_register_agb_checkbox_label);
        agbs_view = (CheckBox) findViewById(R.id.konto_register_agb_checkbox);

        // The labels are separate TextViews, so each one toggles its checkbox by hand to make the
        // label text tappable.
        weekly_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weekly_view.setChecked(!weekly_view.isChecked());
            }
        });

        agbs_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agbs_view.setChecked(!agbs_view.isChecked());
            }
        });

        register_button = (Button) findViewById(R.id.konto_register_button);

        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = username_view.getText().toString();
                String email = email_view.getText().toString();
                String password1 = password_view1.getText().toString();
                String password2 = password_view2.getText().toString();

                boolean weekly = weekly_view.isChecked();
                boolean daily = daily_view.isChecked();
                boolean sporadic = sporadic_view.isChecked();
                boolean agbs = agbs_view.isChecked();

                // The comparison is exact and case-sensitive. Two empty fields are equal and pass
                // this check.
                boolean passwordsAreEqual = password1.equals(password2);

                // Both conditions must hold before anything is sent. Only password1 is posted, and
                // each newsletter box becomes "1" or "0".
                if (agbs == true && passwordsAreEqual == true) {
                    RequestBody postBody = new FormEncodingBuilder()
                            .add("name", username)
                            .add("email", email)
                            .add("password", password1)
                            .add("weekly_nl", weekly ? "1" : "0")
                            .add("daily_nl", daily ? "1" : "0")
                            .add("irregular_nl", sporadic ? "1" : "0")
                            .build();

                    new NewHTTP(thisActivity)
                            .setCallId(1)
                            .setDelegate(thisActivity)
                            .withPostBody(postBody)
                            .getAsync("https://www.tipps-portal.example/APIv2/Register");
                } else {
                    // The two checks are independent, so when both fail, two dialogs are queued
                    // one after the other.
                    if (!agbs) {
                        showMessage(
                                "Du musst die AGBs akzeptieren um einen Account zu erstellen.", false);
                    }
                    if (!passwordsAreEqual)
                        showMessage("Die Passwörter stimmen nicht überein.", false);
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        thisActivity.trackScreen("Register");
    }

    /**
     * Runs the dialog code through runOnUiThread so it can be called from the network callback.
     * The dialog cannot be cancelled, so only OK closes it. When andClose is true, OK also
     * finishes this activity and switches to KontoActivity.
     */
    private void showMessage(final String text, final boolean andClose) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        thisActivity);

                builder.setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();

                                        if (andClose) {
                                            finish();

                                            Intent konto = new Intent(
                                                    thisActivity, KontoActivity.class);

                                            MuttiTools.changeActivity(thisActivity,
                                                    konto);
                                        }
                                    }
                                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void processFinish(String result, int callId, int page) {
        // Call id 1 matches the setCallId(1) used when the register request is sent.
        if (callId == 1) {
            Log.d("MUTTI", "API: register: " + result);

            // trim lets a reply of "1" with surrounding whitespace or a newline still count as
            // success.
            if (result.trim().equals("1")) {
                showMessage(
                        "Das hat geklappt. Willkommen bei Frag Mutti! Du bekommst nun eine E-Mail zur Bestätigung deiner Anmeldung. Weitere Infos findest du dort.",
                        true
                );
            } else {
                try {
                    // Any other reply is expected as an object with an "error" object holding an
                    // int "code". A reply that is not an object, or lacks these keys, falls
                    // through to the generic response-error string.
                    JSONObject jso = (JSONObject) new JSONTokener(result).nextValue();

                    JSONObject errorObject = jso.getJSONObject("error");

                    int errorCode = errorObject.getInt("code");

                    String errorMessage;

                    // Known codes map to specific texts. For example, 112 gives the "email already
                    // used" message, and an unlisted code such as 999 gives the "try again later"
                    // text.
                    switch (errorCode) {
                        case 110:
                            errorMessage = "Diese E-Mail-Adresse ist ungültig. Hast du dich vielleicht vertippt?";
                            break;

                        case 111:
                            errorMessage = "Dieser Username ist schon vergeben.";
                            break;

                        case 112:
                            errorMessage = "Diese E-Mail-Adresse wird schon von einem anderen Account verwendet.";
                            break;

                        case 115:
                            errorMessage = "Dieser Username ist ungültig. Bitte wähle einen anderen.";
                            break;

                        case 118:
                            errorMessage = "Dieser Nutzer ist blockiert.";
                            break;

                        default:
                            errorMessage = "Probiere es später noch einmal.";
                    }

                    // Every mapped message gets the same prefix, and the dialog stays on this
                    // screen so the user can correct the input.
                    showMessage("Es ist leider ein Fehler aufgetreten: " + errorMessage, false);
                } catch (JSONException | ClassCastException e) {
                    showMessage(getResources().getString(R.string.error_response_error), false);
                }
            }
        }
    }
}
