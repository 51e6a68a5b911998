/*
 * Account screen that shows either a login form or, when the stored prefs say a user is logged in,
 * the account details with buttons leading to that user's tips, lists, comments and subscriptions.
 * Login sends the typed name and password to the user info endpoint. processFinish parses the JSON
 * reply, stores the user data in the shared prefs and switches the UI; on any parse failure it
 * wipes the stored account and shows the form again. On start the details come from the prefs
 * alone, with no request, so they show what the last successful login stored.
 */
package de.lorrilix.androidapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.MuttiTools;

import org.json.JSONException;
import org.json.JSONObject;

public class KontoActivity extends MasterActivity implements AsyncResponse {

    private KontoActivity activity = this;
    private MuttiApplication app;
    private SharedPreferences prefs;

    private Button logoutButton;
    private Button uploadedTipsButton;
    private Button savedTipsButton;
    private Button commentsButton;
    private Button subscribedTipsButton;
    private Button subscribedCategoriesButton;
    private CheckBox gcm_button;

    private LinearLayout kontoUnregisteredWrapper;
    private LinearLayout kontoLoggedinWrapper;

    private EditText usernameView;
    private EditText passwordView;
    private Button loginButton;
    private Button registerButton;
    private Button pwResetButton;

    private TextView usernameLoggedInView;
    private TextView emailView;
    private TextView joinedView;

    /**
     * Pressing Done on the keyboard in either the name or the password field starts a login;
     * returning true consumes that action, and other actions pass through.
     */
    TextView.OnEditorActionListener loginListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == EditorInfo.IME_ACTION_DONE) {
                doLogin();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.konto);

        prefs = getSharedPreferences("fragmutti.prefs", 0); // 0 == private

        app = (MuttiApplication) getApplication();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("Dein Konto");
        super.setupDrawer();

        kontoUnregisteredWrapper = (LinearLayout) findViewById(R.id.konto_unregistered_wrapper);
        kontoLoggedinWrapper = (LinearLayout) findViewById(R.id.konto_loggedin_wrapper);

        usernameLoggedInView = (TextView) findViewById(R.id.konto_username_view);
        emailView = (TextView) findViewById(R.id.konto_email);
        joinedView = (TextView) findViewById(R.id.konto_joined);

        logoutButton = (Button) findViewById(R.id.konto_logout_button);
        uploadedTipsButton = (Button) findViewById(R.id.konto_upladed_tips_button);
        savedTipsButton = (Button) findViewById(R.id.konto_saved_tipps_button);
        commentsButton = (Button) findViewById(R.id.konto_comment_tips_button);
        subscribedTipsButton = (Button) findViewById(R.id.konto_subscribed_tips_button);
        subscribedCategoriesButton = (Button) findViewById(R.id.konto_subscribed_categories_button);

        // The logged_in flag alone picks the UI; missing counters fall back to 0 and missing texts
        // to empty strings.
        if (prefs.getBoolean("logged_in", false)) {

            usernameLoggedInView.setText(prefs.getString("logged_in_username", ""));
            emailView.setText(prefs.getString("logged_in_email", ""));

            long joined = prefs.getLong("logged_in_joined", -1);
            // Only positive values are shown as a date, so the -1 default, 0 and any negative
            // value show a dash.
            if (joined != -1 && joined > 0) {
                joinedView.setText(MuttiTools.formateUnixTimestamp(joined, 100));
            } else {
                joinedView.setText("-");
            }

            int postedTips = prefs.getInt("logged_in_posted_tips", 0);
            int favorites = prefs.getInt("logged_in_favorites", 0);
            int favoriteslists = prefs.getInt("logged_in_favorites_lists", 0);
            int comments = prefs.getInt("logged_in_comments", 0);
            setButtonTexts(postedTips, favorites, favoriteslists, comments);

            switchToLoggedInUI();
        } else {
            switchToLoggedOutUI();
        }

        // The prefs are cleared before the UI switches, and no server call is made on logout.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                deleteUserCredentialsAndLogout();
                switchToLoggedOutUI();
                Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.konto_snack_logged_out), Snackbar.LENGTH_LONG).show();
            }
        });

        uploadedTipsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity, MyTipsActivity.class);
                MuttiTools.changeActivity(thisActivity, intent);
            }
        });

        savedTipsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity, FavListActivity.class);
                MuttiTools.changeActivity(thisActivity, intent);
            }
        });

        commentsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity, MyCommentsActivity.class);
                MuttiTools.changeActivity(thisActivity, intent);
            }
        });

        subscribedTipsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity, SearchActivity.class);
                intent.putExtra("isSubscribedTips", true);
                MuttiTools.changeActivity(thisActivity, intent);
            }
        });

        subscribedCategoriesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(thisActivity, MySubscribedCategoriesActivity.class);
                MuttiTools.changeActivity(thisActivity, intent);
            }
        });

        usernameView = (EditText) findViewById(R.id.konto_username);
        usernameView.setOnEditorActionListener(loginListener);

        passwordView = (EditText) findViewById(R.id.konto_password);
        passwordView.setOnEditorActionListener(loginListener);

        loginButton = (Button) findViewById(R.id.konto_login_button);
        // The button also closes the keyboard; the keyboard path through loginListener does not
        // call closeKeyboard.
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doLogin();
                MuttiTools.closeKeyboard(thisActivity, view);
            }
        });

        registerButton = (Button) findViewById(R.id.konto_register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(activity, RegisterActivity.class);
                MuttiTools.changeActivity(thisActivity, intent);
            }
        });

        pwResetButton = (Button) findViewById(R.id.konto_password_reset_button);
        pwResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(activity, PasswordResetActivity.class);
                MuttiTools.changeActivity(thisActivity, intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        thisActivity.trackScreen("Konto");
    }

    private void doLogin() {
        String name = usernameView.getText().toString();
        String pw = passwordView.getText().toString();

        // A request is sent only when both fields are non-empty. Call id 1 is set here, but
        // processFinish treats every reply as this login reply and never checks the id.
        if (name.length() > 0 && pw.length() > 0) {
            new NewHTTP(activity).setCredentials(name, pw).setCallId(1).setDelegate(activity).getAsync("https://www.tips-app.example/APIv2/UserInfo");
        } else {
            Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.konto_snack_login_too_few_infos), Snackbar.LENGTH_LONG).show();
        }

        // The password field is emptied in every case, whether or not a request was sent.
        passwordView.setText("");
    }

    @Override
    public void processFinish(String response, int call_id, int page) {
        // The response carries the hashed password, so it is not logged
        Log.d("MUTTI", "processFinish");

        SharedPreferences.Editor editor = prefs.edit();

        try {
            // Any missing key or wrong type throws JSONException, which the catch below treats as
            // a failed login, so a reply lacking even one field logs the user out.
            JSONObject jObject = new JSONObject(response);
            final String username = jObject.getString("User");
            final String email = jObject.getString("Email");
            String hashedPassword = jObject.getString("HashedPassword");
            // Joined is scaled by 1000 before it is stored and formatted; for example, 1500000000
            // becomes 1500000000000.
            final long joined = jObject.getLong("Joined") * 1000;
            final int postedTips = jObject.getInt("PostedTips");
            final int favorites = jObject.getInt("Favorites");
            final int favoriteslists = jObject.getInt("FavoritesLists");
            final int comments = jObject.getInt("Comments");
            // Only the value 1 counts as true; 0 or any other number gives false.
            final boolean isFullUser = jObject.getInt("isFullUser") == 1;
            final boolean isMeetupFounder = jObject.getInt("isMeetupFounder") == 1;

            Log.d("MUTTI", "Logged in");

            editor.putBoolean("logged_in", true)
                    .putString("logged_in_username", username)
                    .putString("logged_in_email", email)
                    .putString("logged_in_hashed_password", hashedPassword)
                    .putLong("logged_in_joined", joined)
                    .putInt("logged_in_posted_tips", postedTips)
                    .putInt("logged_in_favorites", favorites)
                    .putInt("logged_in_favorites_lists", favoriteslists)
                    .putInt("logged_in_comments", comments)
                    .putBoolean("is_full_user", isFullUser)
                    .putBoolean("is_meetup_founder", isMeetupFounder)
                    .apply();

            // The same editor is used again, and a second apply writes pref_bought; a user who is
            // not a full user keeps whatever pref_bought value was stored before.
            if (isFullUser) {
                editor.putBoolean("pref_bought", true)
                        .apply();
            }

            Log.d("MUTTI", "User data and hashed password saved.");

            // The parsed values are held in final locals, and the views are changed only inside
            // this runnable on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switchToLoggedInUI();
                    String text;
                    int duration;
                    if (isFullUser) {
                        text = getResources().getString(R.string.konto_snack_logged_in_full_user);
                        // A full user gets an indefinite snackbar that stays until it is dismissed
                        // or replaced; other users get the long one.
                        duration = Snackbar.LENGTH_INDEFINITE;
                    } else {
                        text = getResources().getString(R.string.konto_snack_logged_in);
                        duration = Snackbar.LENGTH_LONG;
                    }
                    Snackbar.make(findViewById(R.id.drawer_layout), text, duration).show();
                    usernameLoggedInView.setText(username);
                    emailView.setText(email);
                    joinedView.setText(MuttiTools.formateUnixTimestamp(joined, 100));
                    setButtonTexts(postedTips, favorites, favoriteslists, comments);
                }
            });
        } catch (JSONException e) {
            Log.d("MUTTI", "Not logged in");
            // A failed login also erases any account stored earlier, so the prefs say logged out
            // afterwards.
            deleteUserCredentialsAndLogout();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.konto_snack_login_failed), Snackbar.LENGTH_LONG).show();
                    switchToLoggedOutUI();
                }
            });
        }
    }



    /**
     * logged_in is written as false rather than removed, and pref_bought is removed too, so
     * logging out also drops the bought state that a full-user login set.
     */
    private void deleteUserCredentialsAndLogout() {
        prefs.edit()
                .putBoolean("logged_in", false)
                .remove("logged_in_username")
                .remove("logged_in_password")
                .remove("logged_in_hashed_password")
                .remove("logged_in_email")
                .remove("logged_in_joined")
                .remove("logged_in_posted_tips")
                .remove("logged_in_favorites")
                .remove("logged_in_favorites_lists")
                .remove("logged_in_comments")
                .remove("is_full_user")
                .remove("pref_bought")
                .remove("is_meetup_founder")
                .apply();
    }

    /**
     * The null checks guard the wrapper views that are assigned in onCreate; this method and the
     * one below toggle the same two wrappers in opposite ways.
     */
    private void switchToLoggedInUI() {
        if (kontoUnregisteredWrapper != null && kontoLoggedinWrapper != null) {
            kontoUnregisteredWrapper.setVisibility(View.GONE);
            kontoLoggedinWrapper.setVisibility(View.VISIBLE);
        }
    }

    private void switchToLoggedOutUI() {
        if (kontoUnregisteredWrapper != null && kontoLoggedinWrapper != null) {
            kontoUnregisteredWrapper.setVisibility(View.VISIBLE);
            kontoLoggedinWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the counters into the button labels; for example, 12 favourites in 3 lists gives "12
     * Tipps in 3 Listen". Nothing changes unless all three buttons are set.
     */
    private void setButtonTexts(int postedTips, int favorites, int favoriteslists, int comments) {
        if (uploadedTipsButton != null && savedTipsButton != null && commentsButton != null) {
            uploadedTipsButton.setText("Alle " + postedTips + " Tipps anzeigen");
            savedTipsButton.setText(favorites + " Tipps in " + favoriteslists + " Listen");
            commentsButton.setText(comments + " Kommentare");
        }
    }
}
