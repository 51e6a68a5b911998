/*
 * Shared base for the app's screens, covering the left navigation drawer, analytics, banner and
 * interstitial ads, ad consent and the check for a bought upgrade. Subclasses must call
 * setupDrawer during onCreate, because onStart and onPostCreate use the drawer fields it fills.
 * onCreate binds the Play billing service. When it connects, restorePurchase reads the owned
 * subscriptions and stores pref_bought. enableAds then reads pref_bought to choose between showing
 * ads and enabling the home-screen widget. Consent goes through initAdConsent, which calls
 * loadAdForm, and a dismissed form loads a fresh one.
 */
package de.lorrilix.androidapp.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.adapter.DrawerAdapter;
import de.lorrilix.androidapp.tools.MuttiTools;
import de.lorrilix.androidapp.widget.MuttiWidgetProvider;

import java.util.ArrayList;

/**
 * Abstract, so each screen extends it and supplies its own layout. That layout must contain the
 * drawer, list, footer-link and ad container ids that the methods below look up.
 */
public abstract class MasterActivity extends AppCompatActivity {

    private MuttiApplication app;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected ProgressBar toolbarProgress;
    public ListView drawerListLeft;
    protected RelativeLayout headerView;
    protected String[] drawerTitles;
    public LinearLayout drawerLeft;
    protected Toolbar toolbar;
    private TextView privacyView;
    private TextView agbView;
    /**
     * Reference to the activity, used by the anonymous listeners below, where a bare this would
     * mean the listener itself.
     */
    protected MasterActivity thisActivity = this;
    /**
     * Null until serviceConn reports a connection, and reset to null on disconnect. Code that
     * reaches the billing API checks it first.
     */
    protected IInAppBillingService service;
    private BroadcastReceiver promoReceiver;
    /**
     * Result of the restorePurchase run in onResume, exposed through wasPurchaseRestored. It stays
     * false until the service was bound at some resume.
     */
    private boolean purchaseRestored = false;
    private SharedPreferences prefs;
    private FirebaseAnalytics firebaseAnalytics ;
    private InterstitialAd interstitial;
    private Picasso picasso;

    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    /**
     * Device ids given to AdRequest.addTestDevice, so those devices receive test ads in place of
     * live ones.
     */
    private static final String TEST_DEVICE_1 = "27E808D483B2A4189E0D5CB5A1092308";
    private static final String TEST_DEVICE_2 = "D3441F5DE582CE597FBC66CA419905FD";
    private static final String TEST_DEVICE_3 = "AC12A6B4E61BD41E3A2B75163033CEB9";
    private static final String TEST_DEVICE_4 = "46B53F4CD56E056BFD38208E19E8AAF3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preference file holding pref_bought and prefs_click_count. It is kept apart from
        // the default preferences that MuttiApplication reads.
        this.prefs = getSharedPreferences("fragmutti.prefs", Context.MODE_PRIVATE);
        this.app = (MuttiApplication)getApplication();

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Init Admob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        // The billing service is bound explicitly by action and package. The connection arrives
        // later on serviceConn, which runs restorePurchase, so service is still null when onCreate
        // returns.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        this.bindService(serviceIntent, serviceConn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again each time the activity returns to the foreground, so the header is
        // added only when absent; otherwise it would be added once more on every return. The
        // adapter is rebuilt each time.
        if(this.drawerListLeft.getHeaderViewsCount() == 0){
            this.drawerListLeft.addHeaderView(this.headerView);
        }
        // The header takes list position 0, so the menu titles sit at positions 1 to n. selectItem
        // and DrawerItemClickListener rely on this offset.
        this.drawerListLeft.setAdapter(new DrawerAdapter(this,R.layout.drawer_list_item,this.drawerTitles));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The shake detector is restarted here and stopped in onPause, so shakes register only
        // while an activity is in the foreground.
        if(this.app != null){
            this.app.initShakerIfEnabled();
        }

        // Get updated info on purchase (e.g. on activity return or finish of subscription purchase)
        if (service != null){
            // Skipped on the first resume, because the service binds asynchronously and
            // serviceConn runs restorePurchase once it connects.
            this.purchaseRestored = this.restorePurchase();
        }

        //IndApp purchases complete
        this.promoReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent pIntent) {
                restorePurchase();
            }
        };
        IntentFilter promoFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        registerReceiver(promoReceiver, promoFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(this.app != null) {
            this.app.destroyShaker();
        }
        // Guards the case of an onPause with no receiver assigned.
        if(this.promoReceiver != null){
                unregisterReceiver(promoReceiver);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while connected. After onServiceDisconnected has cleared service, no unbind
        // is attempted.
        if (this.service != null) {
            this.unbindService(this.serviceConn);
        }
    }

    /**
     * Builds the drawer header, the toggle tied to toolbar, the menu list and the privacy and
     * terms links, then loads the logo. The subclass should assign toolbar first so the toggle
     * attaches to it. Must run after the layout is set, since every view comes from findViewById.
     */
    public void setupDrawer(){

        // Create header
        this.headerView = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.drawer_header,null);

        // Get Menu strings
        this.drawerTitles = this.getResources().getStringArray(R.array.menu_items);

        // Set drawer layout and drawer toggle
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                this.toolbar,
                R.string.drawer_open,
                R.string.drawer_close
        ) {/** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle receives the drawer's open and close events, keeping the toolbar icon in step
        // with the drawer.
        drawerLayout.setDrawerListener(this.drawerToggle);

        // set up the left drawer's list view with items and click listener
        this.drawerLeft = (LinearLayout)findViewById(R.id.left_drawer);
        this.drawerListLeft = (ListView) findViewById(R.id.left_list_drawer);
        this.drawerListLeft.setOnItemClickListener(new DrawerItemClickListener());

        this.privacyView = (TextView) findViewById(R.id.left_drawer_privacy);
        this.privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, PrivacyActivity.class);
                MuttiTools.changeActivity(thisActivity, intent);
            }
        });

        this.agbView = (TextView) findViewById(R.id.left_drawer_agb);
        this.agbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, AGBActivity.class);
                MuttiTools.changeActivity(thisActivity, intent);
            }
        });

        // Load logo into header
        ImageView iv = (ImageView) this.headerView.findViewById(R.id.drawer_header_icon);
        // The app-wide Picasso instance built in MuttiApplication, so drawer images share one
        // loader.
        this.picasso = this.app.getPicasso();
        this.picasso.load(R.drawable.ic_logo).into(iv);
    }

    /**
     * Position 0 is the header and is ignored. For example, position 3 checks that row, sets the
     * title to drawerTitles[2] and closes the drawer.
     */
    private void selectItem(int position) {
        if(position > 0) {
            this.drawerListLeft.setItemChecked(position, true);
            this.setTitle(this.drawerTitles[position - 1]);
            this.drawerLayout.closeDrawer(this.drawerLeft);
        }
    }

    /**
     * Marks the row and then opens the screen mapped to its position. Positions 1 to 7 follow the
     * order of the menu_items array, and any other position, including the header, opens nothing.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
            Intent intent;

            // The order of these cases must match R.array.menu_items; reordering one without the
            // other opens the wrong screen under a label.
            switch (position) {
                case 1:
                    intent = new Intent(thisActivity, MainActivity.class);
                    MuttiTools.changeActivity(thisActivity, intent);
                break;
                case 2:
                    intent = new Intent(thisActivity, CreateTipActivity.class);
                    MuttiTools.changeActivity(thisActivity, intent);
                break;
                case 3:
                    intent = new Intent(thisActivity, StammtischActivity.class);
                    MuttiTools.changeActivity(thisActivity, intent);
                break;
                case 4:
                    intent = new Intent(thisActivity, KontoActivity.class);
                    MuttiTools.changeActivity(thisActivity, intent);
                    break;
                case 5:
                    intent = new Intent(thisActivity, SettingsActivity.class);
                    MuttiTools.changeActivity(thisActivity, intent);
                break;
                case 6:
                    intent = new Intent(thisActivity, ImpressumActivity.class);
                    MuttiTools.changeActivity(thisActivity, intent);
                    break;
                case 7:
                    intent = new Intent(thisActivity, PurchaseActivity.class);
                    MuttiTools.changeActivity(thisActivity, intent);
                    break;
                default:
                }
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Reports name as the current screen to Firebase Analytics for this activity.
     */
    public void trackScreen(String name){
        this.firebaseAnalytics.setCurrentScreen(this, name, null);
    }

    /**
     * Logs a SELECT_CONTENT event whose category and item name are the two arguments.
     */
    public void trackEvent(String category, String item){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }


    /**
     * Converts the ad container's width in pixels to dp for an adaptive banner. For example, a
     * 1080 px container at density 2.625 gives (int)(1080 / 2.625) = 411 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Gives 0 before the first layout pass, which the next check handles.
        float adWidthPixels = ((FrameLayout)findViewById(R.id.adViewContainer)).getWidth();

        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth);
    }

    /**
     * Only hides the container; the AdView inside it is kept.
     */
    public void disableAds(){
        FrameLayout container = (FrameLayout) findViewById(R.id.adViewContainer);

        if(container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public void enableAds() {
        this.enableAds(false);
    }

    /**
     * Shows no ads for buyers and turns the widget on. Everyone else gets a consent check, the
     * widget turned off, a fresh banner in adViewContainer, the in-layout adViewInTip if present
     * and, when requested, the interstitial click counter.
     */
    public void enableAds(boolean interstitialAds) {

        // pref_bought is written by restorePurchase. Until that has run once, the default false
        // shows ads.
        if(this.prefs.getBoolean("pref_bought",false)){
            Log.d("MUTTI", "Pref BOUGHT: App was bought. NOT showing ads.");
            this.enableWidgets(true);
            return;
        } else {

            // Init Ad Consent
            this.initAdConsent(false);

            // The widget provider is enabled only for buyers, so it is switched off on every
            // ad-showing call.
            this.enableWidgets(false);

            FrameLayout container = (FrameLayout) findViewById(R.id.adViewContainer);

            if(container != null) {
                AdView adView = new AdView(this);
                adView.setFocusable(false);
                adView.setAdUnitId(getString(R.string.admob_id));
                adView.setFocusableInTouchMode(false);
                container.setVisibility(View.VISIBLE);
                // Clears any banner from an earlier call, so repeated calls keep a single AdView
                // in the container.
                container.removeAllViews();
                container.addView(adView);
                // The size is read after the view joins the container. If the container has no
                // width yet, getAdSize falls back to the screen width.
                adView.setAdSize(getAdSize());

                // Request test ads on devices
                String device_id = "B3EEABB8EE11C2BE770B684D95219ECB";
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(device_id)
                        .addTestDevice(TEST_DEVICE_1)
                        .addTestDevice(TEST_DEVICE_2)
                        .addTestDevice(TEST_DEVICE_3)
                        .addTestDevice(TEST_DEVICE_4)
                        .build();

                adView.loadAd(adRequest);
            }

            // Check for tip activity and theme
            AdView adInTip = (AdView)this.findViewById(R.id.adViewInTip);
            // Only screens whose layout contains adViewInTip have this second ad; on others the
            // lookup returns null and it is skipped.
            if(adInTip != null){
                adInTip.setVisibility(View.VISIBLE);
                adInTip.setFocusable(false);
                adInTip.setFocusableInTouchMode(false);

                AdRequest request = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .addTestDevice(TEST_DEVICE_1)
                        .addTestDevice(TEST_DEVICE_2)
                        .addTestDevice(TEST_DEVICE_3)
                        .build();

                adInTip.loadAd(request);
            }

            // Do we need interstitial?
            if(interstitialAds){
                // Prepare the Interstitial Ad Activity
                this.interstitial = new InterstitialAd(this);

                // Insert the Ad Unit ID
                this.interstitial.setAdUnitId(getResources().getString(R.string.admob_id_interstitial));

                AdRequest request = new AdRequest.Builder()
                        .addTestDevice(TEST_DEVICE_1)
                        .addTestDevice(TEST_DEVICE_2)
                        .addTestDevice(TEST_DEVICE_3)
                        .build();

                // Requests an interstitial on every call that asks for one, whether or not it will
                // be shown this time.
                this.interstitial.loadAd(request);

                // Get actual click count from preferences
                int currentClicks = this.prefs.getInt("prefs_click_count",3);
                Log.d("MUTTI","currentClickCount: "+currentClicks);
                // Shows an ad on every 20th call. With no stored count the first call reads 3 and
                // stores 4; after a reset to 0, calls reading 0 to 18 only increment, and the call
                // reading 19 resets the count and shows.
                if(currentClicks >= 19){
                     // Reset clicks in prefs
                    this.prefs.edit().putInt("prefs_click_count",0).apply();

                    // Show ad
                     if (this.interstitial.isLoaded()) {
                       // Shows the ready ad, then starts loading the next one on the same object.
                       this.interstitial.show();
                         AdRequest request2 = new AdRequest.Builder()
                                 .addTestDevice(TEST_DEVICE_1)
                                 .addTestDevice(TEST_DEVICE_2)
                                 .addTestDevice(TEST_DEVICE_3)
                                 .build();
                         this.interstitial.loadAd(request2);
                    } else { // No Ad available
                         // The load requested above has usually not finished yet. A second load is
                         // started with a listener that shows the ad as soon as it arrives.
                         AdRequest request2 = new AdRequest.Builder()
                                 .build();
                         this.interstitial.loadAd(request2);
                         // After one display the listener swaps itself for an empty one, so later
                         // loads on this interstitial stay silent.
                         this.interstitial.setAdListener(new AdListener() {
                             @Override
                             public void onAdLoaded() {
                                 super.onAdLoaded();
                                 interstitial.show();
                                 // Shown once: the next load only waits for the next 20 clicks.
                                 interstitial.setAdListener(new AdListener() {});

                                AdRequest request = new AdRequest.Builder()
                                        .addTestDevice(TEST_DEVICE_1)
                                        .addTestDevice(TEST_DEVICE_2)
                                        .addTestDevice(TEST_DEVICE_3)
                                        .build();

                                 interstitial.loadAd(request);
                             }
                         });

                    }

                } else {
                     this.prefs.edit().putInt("prefs_click_count",currentClicks + 1).apply();
                }
            }
        }
    }

    /**
     * Asks the User Messaging Platform for the current consent state. If a form is available it is
     * loaded, and shown when showForce is true or consent is required. Failures leave consent
     * untouched.
     */
    protected void initAdConsent(boolean showForce){
        // Construct ConsentRequestParams
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.

                        if (consentInformation.isConsentFormAvailable()) {
                            loadAdForm(showForce);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Errors are ignored.
                    }
                });
    }

    /**
     * Loads a form and keeps it in consentForm. It is shown only if showForce is true or the
     * status is REQUIRED. Each dismissal reloads with showForce false, so a new form is ready but
     * appears again only while consent is still required.
     */
    protected void loadAdForm(boolean showForce){

        // Loads a consent form. Must be called on the main thread.
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm loadedConsentForm) {

                        consentForm = loadedConsentForm;
                        if(showForce || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED){
                            consentForm.show(
                                    thisActivity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            // Handle dismissal by reloading form.
                                            loadAdForm(false);
                                        }
                                    });
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Errors are ignored.
                    }
                }
        );
    }

    /**
     * Enables or disables the MuttiWidgetProvider component in the package manager, which controls
     * whether the widget is offered on the home screen.
     */
    private void enableWidgets(boolean isBought){
        // Activate / deactivate only MuttiWidgetProvider.
        // Get the package manager and the component of the widget provider class
        PackageManager packageManager = getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(this.getPackageName(), MuttiWidgetProvider.class.getName());

        if(isBought){
            Log.d("MUTTI", "Enabling widgets.");
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        } else {
            Log.d("MUTTI", "Disabling widgets.");
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }
    }


    /**
     * Reflects only the restore done in onResume, not those triggered by serviceConn or the
     * receiver.
     */
    public boolean wasPurchaseRestored(){
        return this.purchaseRestored;
    }

    /**
     * Asks the bound billing service, API version 3, for owned items of type subs. It returns true
     * if any item's SKU equals either upgrade SKU resource, and hides the ads container when one
     * matches. Each item writes pref_bought according to its own SKU. A RemoteException returns
     * false and leaves the preference unchanged.
     */
    public boolean restorePurchase() {
        Log.d("MUTTI", "Restoring purchase in Master Activity...");

        boolean upgradePurchased = false;
        try {
            boolean subcriptionFound = false;
            Bundle ownedItems = null;

            // Get all owned subscriptions
            ownedItems = this.service.getPurchases(3, this.getPackageName(), "subs", null);

            // A RESPONSE_CODE of 0 means the purchase lists are filled. Any other code only gets
            // logged, and false is returned.
            if(ownedItems.getInt("RESPONSE_CODE") == 0){
                Log.d("MUTTI", "RESPONSE_CODE = 0");
                ArrayList<String> ownedSkus       = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList   = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken         = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // With no subscriptions the data list may be absent. The loop then does not run,
                // pref_bought is left as it was, and the result stays false.
                if(purchaseDataList != null) {
                    for (int i = 0; i < purchaseDataList.size(); ++i) {

                        String purchaseData  = purchaseDataList.get(i);
                        String signature     = signatureList.get(i);
                        String sku           = ownedSkus.get(i);

                        // Both the subscription SKU and the one-time SKU unlock the app.
                        if(sku.equals(this.getResources().getString(R.string.full_upgrade_sku))
                                || sku.equals(this.getResources().getString(R.string.full_upgrade_sku_onetime))){
                            Log.d("MUTTI", "Bought item found: " + sku);
                            upgradePurchased = true;
                            subcriptionFound = true;
                            this.disableAds();
                        } else {
                            Log.d("MUTTI", "Bought NOT found (" + sku + ").");
                            subcriptionFound = false;
                        }

                        // Written once per owned item, after that item's SKU check.
                        prefs.edit().putBoolean("pref_bought",subcriptionFound).apply();
                    }
                }
            } else {
                Log.d("MUTTI", "RESPONSE_CODE = " + ownedItems.getInt("RESPONSE_CODE"));
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        return upgradePurchased;
    }

    /**
     * Stores the billing interface on connect and reads purchases at once, so pref_bought is
     * refreshed soon after every onCreate. On disconnect, service is cleared so onResume and
     * onDestroy skip it.
     */
    ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceI) {
            service = IInAppBillingService.Stub.asInterface(serviceI);
            restorePurchase();
        }
    };
}
