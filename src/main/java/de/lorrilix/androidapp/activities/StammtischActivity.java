/*
 * Hosts a two-page ViewPager: page 0 lists nearby Stammtisch meetups and page 1 is a form for
 * founding one. onCreate reads the login and founder flags from prefs into the create page's
 * arguments, reuses pages the fragment manager restored, and then checks the location permission.
 * When a last known location arrives, possibly null, it goes to the list page's reload and is kept
 * in latestLocation for later reloadList calls. Times chosen in TimePickerFragment are passed on
 * to the create page, and swipeTo and reloadList let other code switch pages or refresh the list.
 */
package de.lorrilix.androidapp.activities;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.squareup.picasso.Picasso;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.fragments.StammtischCreateFragment;
import de.lorrilix.androidapp.fragments.StammtischListFragment;
import de.lorrilix.androidapp.fragments.TimePickerFragment;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.tools.MuttiTools;

public class StammtischActivity extends MasterActivity
        implements AsyncResponse, TimePickerFragment.OnTimePickedListener {

    private MuttiApplication app;
    private Picasso picasso;
    private SharedPreferences prefs;
    private ViewPager viewPager;
    /**
     * These are public, and after onCreate they point to the same instances the pager shows, fresh
     * or restored.
     */
    public StammtischListFragment listFragment;
    public StammtischCreateFragment createFragment;

    private StammtischActivity thisActivity = this;
    private StammtischPagerAdapter pagerAdapter;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Stays null until a last known location arrives. A null result does not overwrite an earlier
     * value.
     */
    public Location latestLocation = null;

    private boolean isMeetupFounder;
    private boolean isLoggedIn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stammtisch);

        app = (MuttiApplication) getApplication();
        picasso = app.getPicasso();

        prefs = getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle("Frag Mutti Stammtisch");

        // Set up the drawer.
        super.setupDrawer();
        // A logged-out user never counts as a founder, whatever value is stored.
        if (prefs.getBoolean("logged_in", false)) {
            isMeetupFounder = prefs.getBoolean("is_meetup_founder", false);
            isLoggedIn = true;
        } else {
            isMeetupFounder = false;
            isLoggedIn = false;
        }

        /*
          Set up the ViewPager with the list and create fragments
         */

        listFragment = new StammtischListFragment();
        Bundle argsForListFragment = new Bundle();
        listFragment.setArguments(argsForListFragment);

        createFragment = new StammtischCreateFragment();

        Bundle args = new Bundle();
        // These arguments only reach a newly created page; a restored create page keeps the
        // arguments it was saved with.
        args.putBoolean("isMeetupFounder", isMeetupFounder);
        args.putBoolean("isLoggedIn", isLoggedIn);
        createFragment.setArguments(args);

        // A recreated activity gets its pages back from the fragment manager; those are shown.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StammtischListFragment) listFragment = (StammtischListFragment) fragment;
            if (fragment instanceof StammtischCreateFragment) createFragment = (StammtischCreateFragment) fragment;
        }

        // The adapter gets the same instances as the fields, so reload and setTime reach the pages
        // on screen.
        pagerAdapter = new StammtischPagerAdapter(
                getSupportFragmentManager(),
                listFragment,
                createFragment);
        viewPager = (ViewPager) findViewById(R.id.stammtisch_pager);
        viewPager.setAdapter(pagerAdapter);

        // The cast selects the Context overload of getFusedLocationProviderClient instead of the
        // Activity one.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient((Context) thisActivity);

        // The list is first loaded from the location result, or it shows its empty view if the
        // permission is denied.
        checkLocationPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen("Stammtisch");
    }

    public void swipeTo(int which) {
        // Index 0 is the list and 1 is the create form, matching getItem.
        viewPager.setCurrentItem(which);
    }

    public void reloadList() {
        // Passes null when no location has been found yet.
        listFragment.reload(latestLocation);
    }

    /**
     * Request code PERM_FINE_LOCATION has to match the case in onRequestPermissionsResult; the
     * rationale dialog is given the same code.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("MUTTI", "We DO NOT have the permission. Asking for it...");
            // No permission yet; explain first if the system asks for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Explain why we use the Location and offer to try again
                Log.d("MUTTI", "We should show the rationale.");
                // The rationale dialog receives the same request code, so a request started from
                // it also ends in onRequestPermissionsResult.
                MuttiTools.showPermissionDialog(thisActivity,
                        getResources().getString(R.string.permission_rationale_location),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        Constants.PERM_FINE_LOCATION);
            } else {
                // Request the permission directly
                Log.d("MUTTI", "We must not show the rationale.");
                ActivityCompat.requestPermissions(thisActivity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        Constants.PERM_FINE_LOCATION);
            }
        } else {
            Log.d("MUTTI", "We already have the permission!");
            // The last known location can be null; then the list reloads without one.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(thisActivity, new OnSuccessListener<Location>() {
                        /**
                         * Get the last KNOWN location
                         */
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                latestLocation = location;
                                Log.d("MUTTI", "Location found: " + location.getLatitude() + ", " + location.getLongitude());
                                Log.d("MUTTI", "Reloading adapter with this location.");
                            }
                            // The reload also happens with a null location, so the list loads
                            // without one.
                            listFragment.reload(location);
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.PERM_FINE_LOCATION:
                // grantResults can be empty when the request is interrupted; that case takes the
                // denied branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MUTTI", "Got the permission after asking!");
                    fusedLocationClient.getLastLocation()
                            .addOnSuccessListener(thisActivity, new OnSuccessListener<Location>() {
                                /**
                                 * Get the last KNOWN location
                                 */
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        latestLocation = location;
                                        Log.d("MUTTI", "Location found: " + location.getLatitude() + ", " + location.getLongitude());
                                        Log.d("MUTTI", "Reloading adapter with this location.");
                                    }
                                    listFragment.reload(location);
                                }
                            }).addOnFailureListener(thisActivity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Location lookup failed: reload without a location
                            listFragment.reload(null);
                        }
                    });
                } else {
                    // Permission denied: show the empty view
                    listFragment.showEmptyView(true);
                }
        }
    }

    @Override
    public void processFinish(String output, int callId, int page) {

    }

    @Override
    public void onTimePicked(int hour, int minute) {
        // The picked hour and minute go straight to the create page, which must already exist when
        // a time is picked.
        createFragment.setTime(hour, minute);
    }

    /**
     * Adapter for the Stammtisch ViewPager
     */
    public class StammtischPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds fixed instances: getItem hands out these, not new fragments. FragmentPagerAdapter
         * asks only when the manager has no fragment for that position.
         */
        StammtischListFragment listFragment;
        StammtischCreateFragment createFragment;

        public StammtischPagerAdapter(FragmentManager fm, StammtischListFragment listFragment, StammtischCreateFragment createFragment) {
            super(fm);
            this.listFragment = listFragment;
            this.createFragment = createFragment;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) return listFragment;
            if (position == 1) return createFragment;
            // getCount is 2, so the pager never asks for this position.
            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 gets the create page's title.
            return position == 0 ? "Stammtische in der Nähe" : "Stammtisch gründen";
        }
    }
}
