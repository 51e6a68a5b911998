/*
 * Lets the user buy the full upgrade through Google Play in-app billing and switches between a
 * purchase panel and a "bought" panel. Which panel shows comes from the boolean preference
 * pref_bought. purchaseItem asks the inherited billing service for a buy intent and launches it
 * with request code 1001. onActivityResult handles that code, writes the preference and switches
 * the panel on success. The restore button runs the inherited restore logic and then reports the
 * outcome in a snackbar.
 */
package de.lorrilix.androidapp.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import de.lorrilix.androidapp.R;

/**
 * Lets the user buy the full upgrade via Google Play or restore an earlier purchase.
 */
public class PurchaseActivity extends MasterActivity {

    private MuttiApplication app;
    private PurchaseActivity activity = this;
    private SharedPreferences prefs;

    private LinearLayout purchaseContainer;
    private LinearLayout boughtContainer;

    private TextView adConsentView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase);
        ButterKnife.bind(this);

        app = (MuttiApplication) getApplication();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        prefs = getSharedPreferences("fragmutti.prefs",
            Context.MODE_PRIVATE);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setTitle(getResources().getString(R.string.cat_in_app_purchase));

        // build navdrawer
        super.setupDrawer();

        purchaseContainer = (LinearLayout) findViewById(R.id.purchase_container);
        boughtContainer = (LinearLayout) findViewById(R.id.purchase_bought_container);

        adConsentView = (TextView) findViewById(R.id.purchase_ad_consent);
        // Tapping the ad consent text reopens the inherited consent flow with true as its
        // argument.
        adConsentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("MUTTI", "foooooo");
                initAdConsent(true);
            }
        });

        // The stored flag defaults to false, so on a fresh install the purchase panel is shown.
        boolean bought = prefs.getBoolean("pref_bought", false);

        switchView(bought);

        Button purchaseButton = (Button) findViewById(R.id.purchase_button);
        // Each button is looked up and wired only if the layout contains it, so a layout without
        // it does not crash here.
        if (purchaseButton != null) {
                purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchaseItem();
                }
            });
        }

        Button restoreButton = (Button) findViewById(R.id.purchase_restore_button);
        if (restoreButton != null) {
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order matters: restorePurchase runs first, then switchToBoughtUIIfNeeded
                    // reads wasPurchaseRestored to choose the snackbar text.
                    restorePurchase();
                    switchToBoughtUIIfNeeded();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        thisActivity.trackScreen("Frag Mutti freischalten");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps exactly one of the two containers visible: true shows the bought panel, false shows
     * the purchase panel.
     */
    private void switchView(boolean bought) {
        if (bought) {
            purchaseContainer.setVisibility(View.GONE);
            boughtContainer.setVisibility(View.VISIBLE);
        } else {
            purchaseContainer.setVisibility(View.VISIBLE);
            boughtContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Called when user has purchased an item and the dialog of Google Play is closed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code that purchaseItem passes when it launches the buy dialog.
        // Results with any other code are ignored here.
        if (requestCode == 1001) {
            Log.d("MUTTI", "Result in PurchaseActivity got.");

            // The extra defaults to -1 when missing, which fails the == 0 test below and counts as
            // a failed purchase.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);

            Log.d("MUTTI", "" + data.getStringExtra("INAPP_PURCHASE_DATA"));
            data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d("MUTTI", "Response code: " + responseCode);

            // The flag is set to true and the panel switched only when the activity result is OK
            // and the response code is 0. An OK result with any other code stores false but leaves
            // the panel as it is. A cancelled result writes nothing.
            if (resultCode == Activity.RESULT_OK) {
                if (responseCode == 0) {
                    Log.d("MUTTI", "Result on PurchaseActivity is ok. Setting pref to true.");
                    prefs.edit().putBoolean("pref_bought", true).apply();
                    switchView(true);
                }
                else {
                    Log.d("MUTTI", "Result on PurchaseActivity is NOT ok. Setting pref to FALSE.");
                    prefs.edit().putBoolean("pref_bought", false).apply();
                }
            }
            else {
                Log.d("MUTTI", "Result in PurchaseActivity is not OK. Not setting pref.");
            }
        }
    }

    /**
     * Purchase item from Google Play
     */
    public void purchaseItem() {
        try {
            String sku = getResources().getString(R.string.full_upgrade_sku);

            // The SKU comes from resources, and the product type is "inapp". The returned bundle
            // carries its own response code and, on success, the pending intent for the buy
            // dialog.
            Bundle buyIntentBundle = service.getBuyIntent(3, getPackageName(),
                    sku, "inapp", "unique-id-frag-mutti-asvkfnsak");

            // A response code of 0 means Play supplied BUY_INTENT. Any other code is only logged,
            // and the user sees nothing.
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                Log.d("MUTTI", "Starting buy dialog...");

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                // The result returns to onActivityResult with request code 1001. An empty fill-in
                // intent and zero flags are passed, so the pending intent is launched unchanged.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
                    new Intent(), 0, 0, 0);
            }
            else {
                Log.e("MUTTI", "Can't purchase item, error on the side of Google Play");
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public void switchToBoughtUIIfNeeded() {
        // Only a snackbar is shown here, with the success or failure text. The visible panels are
        // not switched by this method.
        boolean bought = super.wasPurchaseRestored();

        if (bought) {
            Snackbar.make(purchaseContainer, getResources().getString(R.string.purchase_restore_successful),
                Snackbar.LENGTH_LONG).show();
        }
        else {
            Snackbar.make(purchaseContainer, getResources().getString(R.string.purchase_restore_failed),
                Snackbar.LENGTH_LONG).show();
        }
    }
}
