/*
 * Creates a named favourites list. The button posts the text of the name field as a form to the
 * AddFavoritesList API endpoint, with call id 1 and this activity as delegate. processFinish logs
 * the raw reply and closes the activity, whatever the reply says and whatever call id comes back.
 * As a result no success or error is shown, and no result code is set.
 */
package de.lorrilix.androidapp.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NewHTTP;

public class CreateFavListActivity extends MasterActivity implements AsyncResponse {

    private CreateFavListActivity thisActivity = this;
    private AsyncResponse delegate = this;

    private MuttiApplication app;

    private TextView nameView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_favlist);

        app = (MuttiApplication) getApplication();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("Favoritenliste erstellen");
        super.setupDrawer();
        
        nameView = (TextView)findViewById(R.id.favlist_create_name);
        Button createButton = (Button)findViewById(R.id.favlist_new_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is sent as typed, with no length check, and each click starts a new
                // request.
                com.squareup.okhttp.FormEncodingBuilder builder = new com.squareup.okhttp.FormEncodingBuilder()
                        .add("name", nameView.getText().toString());


                RequestBody post = builder.build();


                NewHTTP addFavListQuery = new NewHTTP(thisActivity);
                addFavListQuery.setCallId(1)
                        .setDelegate(delegate)
                        .withPostBody(post)
                        .getAsync("https://www.app-host.example/APIv2/AddFavoritesList");
            }
        });
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        thisActivity.trackScreen("Create Favorite List");

    }

    @Override
    public void processFinish(String output, int callId, int page) {
        Log.d("MUTTI", "--processFinish " + output);
        // Finishing on any response returns the user to the previous screen; the output is only
        // written to the log.
        thisActivity.finish();
       
    }
}
