/*
 * Drives the settings, push, purchase, widget, info-page and rate-prompt screens under
 * Robolectric, and checks each outcome against shared preferences, the shadowed system services
 * and the server reached through the AppTestBase helpers. Helpers at the top simulate user and
 * system actions: tap clicks a preference row, installPlayServices registers a Play services
 * package, appUpdated hands GCMBootstrap a package-replaced broadcast, and posted and opened read
 * back the first notification and its tap target. Push tests confirm server state through
 * pushIdStored. Because that check deletes what it finds, the app's own delete must land before
 * the check runs.
 */
package de.lorrilix.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.core.app.NotificationCompat;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import de.lorrilix.androidapp.AppTestBase;
import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.AGBActivity;
import de.lorrilix.androidapp.activities.ImpressumActivity;
import de.lorrilix.androidapp.activities.MainActivity;
import de.lorrilix.androidapp.activities.PrivacyActivity;
import de.lorrilix.androidapp.activities.PurchaseActivity;
import de.lorrilix.androidapp.activities.SettingsActivity;
import de.lorrilix.androidapp.activities.TipActivity;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.fcm.MuttiMessagingService;
import de.lorrilix.androidapp.gcm.GCMBootstrap;
import de.lorrilix.androidapp.gcm.GCMIntentService;
import de.lorrilix.androidapp.widget.MuttiWidgetProvider;

/** Jobs 27-33: settings, push over FCM and GCM, purchase and ads, the widget, info pages, rate prompt. */
public class SettingsPushPurchaseTest extends AppTestBase {

    /** Taps the settings row of this key, as a user ticks or unticks it. */
    private static void tap(SettingsActivity settings, String key) {
        // Walks the adapter positions rather than the visible child views, so a key further down
        // the list is still found.
        ListView rows = settings.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            // Only Preference items with a matching key count; any other adapter item is skipped.
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                // A null view and position i as both position and id deliver the same item click a
                // user's touch would.
                rows.performItemClick(null, i, i);
                return;
            }
        }
        // Reaching here means no row carries the key, so the test fails with the key instead of
        // tapping nothing.
        throw new AssertionError("no row " + key);
    }

    /** True if the stand-in had this push id, which the check then removes. */
    private static boolean pushIdStored(String pushId) {
        try {
            // Only the response text is inspected: any reply without "deleted":true, an error body
            // included, counts as not stored.
            return call("DeletePushId", null, null, "PushId", pushId).contains("\"deleted\":true");
        } catch (Exception e) {
            // Rethrown unchecked so the helper can be used inside waitFor conditions and
            // assertions without a throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * Registers a package named com.google.android.gms with the shadow package manager, so code
     * checking for Play services finds it installed.
     */
    private static void installPlayServices() {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.google.android.gms";
        play.applicationInfo = new ApplicationInfo();
        play.applicationInfo.packageName = play.packageName;
        // The data directory is placed under the app's cache directory, a location inside the test
        // sandbox.
        play.applicationInfo.dataDir = new java.io.File(context().getCacheDir(), "gms").getAbsolutePath();
        shadowOf(context().getPackageManager()).installPackage(play);
    }

    /** The system's broadcast after an app update (the host matches manifest filters by action only, so it is handed over directly). */
    private static void appUpdated() {
        // The URI names the same package that the GCM receive broadcast below uses as its
        // category.
        new GCMBootstrap().onReceive(context(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:de.lorrilix.androidapp.light")));
    }

    private static Notification posted() {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications can be posted from background work, so this polls until at least one
        // exists before taking index 0.
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** The intent a tap on the notification opens (the last of its back stack). */
    private static Intent opened(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // intents.length - 1 picks the final entry; for a PendingIntent built from a single intent
        // that is intents[0].
        return intents[intents.length - 1];
    }

    @Test
    public void job27_settingsPushOffDeletesTheIdAndOnFetchesAToken() throws Exception {
        // The random suffix keeps the id unique on the shared server, so a leftover from another
        // run cannot sway the deletion check.
        String token = "settings-" + UUID.randomUUID();
        // Registers the id on the server with device value 2 and stores it locally, so switching
        // push off has an id to delete.
        call("PostPushId", null, null, "PushId", token, "device", "2");
        prefs().edit().putString("fcm_token", token).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The first tap switches push off: fcm_token must be gone from prefs at once and a delete
        // request must follow.
        tap(settings, "pref_gcm_push");
        assertFalse(prefs().contains("fcm_token"));
        // The delete goes out asynchronously. The pause lets it land first, because pushIdStored
        // deletes the id itself and would otherwise hide a missing request.
        settle(2000);
        assertFalse("DeletePushId not sent", pushIdStored(token));

        // The second tap turns push back on; a non-empty fcm_token shows that a new token was
        // fetched.
        tap(settings, "pref_gcm_push");
        waitFor(() -> !prefs().getString("fcm_token", "").isEmpty());
    }

    @Test
    public void job27_shakeSwitchStartsAndStopsTheDetector() {
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added before the activity starts, so the shake detector has a sensor
        // to register on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Setup alone registers no listener; each tap adds one or removes it, so the count goes 0,
        // 1, 0.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        tap(settings, "pref_shake_tip");
        assertEquals(1, shadowOf(sensors).getListeners().size());
        tap(settings, "pref_shake_tip");
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** The switch's choice reaches MainActivity and GCMBootstrap, which read the app's prefs file. */
    @Test
    public void pushOffIsHonouredAtTheNextStart() {
        // With Play services present, a missing package cannot explain an empty registration_id;
        // only the push setting can.
        installPlayServices();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // One tap switches push off, as in job27. No token is seeded here, so both keys must stay
        // absent through a launch and an update.
        tap(settings, "pref_gcm_push");

        // Both entry points that could register are run: a MainActivity launch and the
        // package-replaced broadcast.
        Robolectric.buildActivity(MainActivity.class).setup();
        appUpdated();
        settle(1500);
        assertFalse(prefs().contains("fcm_token"));
        assertFalse(prefs().contains("registration_id"));
    }

    @Test
    public void job28_fcmNewTokenIsSent() {
        String token = "fcm-" + UUID.randomUUID();
        // onNewToken is called directly, as on a token refresh. The service must both send the
        // token to the server and save it in prefs.
        Robolectric.setupService(MuttiMessagingService.class).onNewToken(token);
        // Polls the server until the id is found; the lookup also deletes it, leaving nothing
        // behind for other tests.
        waitFor(() -> pushIdStored(token));
        assertEquals(token, prefs().getString("fcm_token", ""));
    }

    @Test
    public void job28_fcmTipPushOpensTheTip() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Neuer Tipp");
        data.put("message", "Backofen reinigen");
        data.put("type", "1");
        data.put("typeId", "65");
        // Type 1 with typeId 65 must route to the tip screen, and the tap intent carries the id as
        // the string "65".
        Robolectric.setupService(MuttiMessagingService.class).onMessageReceived(new RemoteMessage(data, null));

        Notification notification = posted();
        assertEquals("Neuer Tipp", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        Intent tip = opened(notification);
        assertEquals(TipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals(Constants.INTENT_NOTIFICATION_TIP, tip.getAction());
        assertEquals("65", tip.getStringExtra(Constants.INTENT_NOTIFICATION_TIP_CONTENT));

        // a type with no screen of its own is shown too
        data.put("title", "Hinweis");
        // The same map is reused with only title and type changed; typeId stays 65, but type 3
        // must still post a notification.
        data.put("type", "3");
        Robolectric.setupService(MuttiMessagingService.class).onMessageReceived(new RemoteMessage(data, null));
        assertEquals("Hinweis", posted().extras.getString(NotificationCompat.EXTRA_TITLE));
    }

    @Test
    public void job28_fcmLinkPushWithImageOpensTheShortLinkInABrowser() {
        // A browser is registered for exactly this short-link URL, so the VIEW intent MainActivity
        // starts has an activity that resolves it.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://short-links.example/abc12"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(browse, browser);
        Map<String, String> data = new HashMap<>();
        data.put("title", "Lesetipp");
        data.put("message", "Mehr im Netz");
        data.put("type", "2");
        data.put("typeId", "abc12");
        // With an image URL the service loads a picture into the notification, which the test
        // reads back through EXTRA_PICTURE.
        data.put("imageUrl", "https://cdn.images-host.example/images/uploads/de/thumbnails/65/backofen-vorher.png");
        MuttiMessagingService service = Robolectric.setupService(MuttiMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data, null));

        Notification notification = posted();
        // Picasso holds the image's target weakly and only the service holds it; the system keeps a running service.
        java.lang.ref.Reference.reachabilityFence(service);
        assertNotNull("no picture", notification.extras.get(NotificationCompat.EXTRA_PICTURE));
        Intent link = opened(notification);
        assertEquals(Constants.INTENT_NOTIFICATION_URL, link.getAction());
        // Launching MainActivity with the notification's URL intent must forward to a browser VIEW
        // of the short link built from typeId abc12.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://short-links.example/abc12", started.getDataString());
    }

    @Test
    public void job29_gcmAppUpdateRegistersAndSendsTheId() {
        // Play services is installed so GCMBootstrap registers. The stored id must start with gcm-
        // and must then reach the server.
        installPlayServices();
        appUpdated();
        waitFor(() -> prefs().getString("registration_id", "").startsWith("gcm-"));
        String id = prefs().getString("registration_id", "");
        waitFor(() -> pushIdStored(id));
    }

    @Test
    public void job29_gcmMessageBecomesANotification() throws Exception {
        // Shaped like a GCM receive broadcast: the c2dm RECEIVE action, the app's package as
        // category, and the push fields as string extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("de.lorrilix.androidapp.light")
                .putExtra("title", "GCM-Tipp").putExtra("message", "Essig hilft").putExtra("type", "1").putExtra("typeId", "97");
        context().sendBroadcast(push);
        // The receiver only enqueues work, so the first check is that a job for GCMIntentService
        // is pending under its JOB_ID.
        settle(300);
        JobInfo job = ((JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(GCMIntentService.JOB_ID);
        assertEquals(GCMIntentService.class.getName(), job.getService().getClassName());

        // The job system would hand the work item to the service; the host runs no jobs, so this does.
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        // onHandleWork is not public, so reflection with setAccessible calls it the way the job
        // system would.
        java.lang.reflect.Method work = GCMIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, push);

        Notification notification = posted();
        assertEquals("GCM-Tipp", notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("97", opened(notification).getStringExtra(Constants.INTENT_NOTIFICATION_TIP_CONTENT));

        // a push without a type is shown too
        Intent untyped = new Intent(push).putExtra("title", "GCM-Hinweis");
        // The push is copied and its type removed, so title and the missing type are the only
        // differences from the first push.
        untyped.removeExtra("type");
        work.invoke(Robolectric.setupService(GCMIntentService.class), untyped);
        assertEquals("GCM-Hinweis", posted().extras.getString(NotificationCompat.EXTRA_TITLE));
    }

    private static int widgetState() {
        // Returns the package manager's enabled state for the widget provider, compared against
        // the COMPONENT_ENABLED_STATE constants.
        return context().getPackageManager().getComponentEnabledSetting(new ComponentName(context(), MuttiWidgetProvider.class));
    }

    @Test
    public void job30_buyingAnswersUnpaidAndRestoreReportsIt() {
        // No billing binding is set up here, unlike in the bought-app test below.
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        settle(300);
        purchase.findViewById(R.id.purchase_button).performClick();
        settle(300);
        // A purchase that does not complete starts no activity, leaves pref_bought false and keeps
        // the purchase container visible.
        assertNull(shadowOf(purchase).getNextStartedActivity());
        assertFalse(prefs().getBoolean("pref_bought", false));
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.purchase_container).getVisibility());

        purchase.findViewById(R.id.purchase_restore_button).performClick();
        settle(300);
        assertTrue(screen(purchase).contains("Es wurde kein Kauf gefunden."));
    }

    @Test
    public void job30_consentLinkOpensTheConsentForm() {
        // Seeds consent_status in the consent SDK's own prefs file before the screen starts. The
        // form must then stay closed, shown by the empty dialogText, until the link is clicked.
        context().getSharedPreferences("com.google.android.ump", Context.MODE_PRIVATE).edit().putInt("consent_status", 3).commit();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        settle(300);
        assertEquals("", dialogText());
        purchase.findViewById(R.id.purchase_ad_consent).performClick();
        settle(300);
        assertTrue(dialogText().contains("Ads in this app may use cookies"));
    }

    @Test
    public void job30_lightAppShowsAds() {
        // The light app must show a banner AdView and the consent form on start, and must keep the
        // widget provider disabled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(500);
        FrameLayout banner = main.findViewById(R.id.adViewContainer);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(dialogText().contains("Ads in this app may use cookies"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, widgetState());

        // A click count of 19 makes opening this tip the 20th; the counter reading 0 afterwards
        // shows the interstitial branch ran and reset it.
        prefs().edit().putInt("prefs_click_count", 19).commit();
        TipActivity tip = Robolectric.buildActivity(TipActivity.class,
                new Intent(context(), TipActivity.class).putExtra("loadAsync", true).putExtra("tip_id", 65)).setup().get();
        assertEquals(View.VISIBLE, tip.findViewById(R.id.adViewInTip).getVisibility());
        assertEquals("an interstitial every 20th tip", 0, prefs().getInt("prefs_click_count", -1));
    }

    @Test
    public void job30_boughtAppShowsNoAdsAndEnablesTheWidget() {
        // A fake billing service that reports one owned item, full_upgrade, with response code 0
        // and one data entry and one signature entry.
        IInAppBillingService.Stub paid = new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", 0);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("full_upgrade")));
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("{}")));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("signed")));
                return owned;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                // Returns an empty bundle; this test never taps buy.
                return new Bundle();
            }
        };
        // Binding to this exact intent is routed to the fake service, so the app's billing
        // connection receives it.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf((Application) context()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "Billing"), paid);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(500);
        // The pause and resume run after the settle and before the checks, which expect
        // pref_bought true, the banner GONE and the widget ENABLED.
        controller.pause().resume();
        MainActivity main = controller.get();
        assertTrue(prefs().getBoolean("pref_bought", false));
        assertEquals(View.GONE, main.findViewById(R.id.adViewContainer).getVisibility());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, widgetState());
    }

    @Test
    public void job31_widgetSearchButtonOpensMainActivitysSearch() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context());
        // Creates a widget instance from the provider with the widget_mutti layout, so its views
        // and click intents exist.
        int id = shadowOf(widgets).createWidget(MuttiWidgetProvider.class, R.layout.widget_mutti);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_search).performClick();
        // The launch is read from the application's started activities, since the widget lives
        // outside any activity.
        Intent search = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Constants.WIDGET_SEARCH, search.getAction());
    }

    @Test
    public void job32_infoPages() throws Exception {
        ImpressumActivity imprint = Robolectric.buildActivity(ImpressumActivity.class).setup().get();
        assertTrue(screen(imprint).contains("App Version: 1.0 (1)"));
        // Collects the URL each info screen's WebView loaded last, in the same order as the
        // headings array.
        String[] pages = {
                shadowOf((WebView) imprint.findViewById(R.id.impressum_webview)).getLastLoadedUrl(),
                shadowOf((WebView) Robolectric.buildActivity(AGBActivity.class).setup().get().findViewById(R.id.agbs_webview)).getLastLoadedUrl(),
                shadowOf((WebView) Robolectric.buildActivity(PrivacyActivity.class).setup().get().findViewById(R.id.privacy_webview)).getLastLoadedUrl()};
        String[] headings = {"Impressum", "Nutzungsbedingungen", "Datenschutz"};
        for (int i = 0; i < pages.length; i++) {
            // Each URL is fetched with OkHttp and its whole body read, so both the URL chosen by
            // the app and the page it points to are checked.
            String page = new com.squareup.okhttp.OkHttpClient().newCall(new com.squareup.okhttp.Request.Builder().url(pages[i]).build())
                    .execute().body().string();
            assertTrue(pages[i], page.contains(headings[i]));
        }
    }

    @Test
    public void job33_ratePromptAfterTenLaunchesAndTwoDays() throws Exception {
        // AppRate keeps the first context it is given for the whole JVM: start and end with a fresh one.
        java.lang.reflect.Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Clearing the static field makes AppRate build a fresh instance bound to this test's
        // context.
        singleton.set(null, null);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            settle(300);
            // A first launch must not show the prompt.
            assertFalse(dialogText().contains("Gefällt dir die App?"));

            // Nine launches over three days so far: the next one is the tenth.
            context().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                    .putLong("android_rate_install_date", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L)
                    .putInt("android_rate_launch_times", 9).commit();
            // This launch is the tenth, with the install date more than two days old, so the
            // prompt must appear.
            Robolectric.buildActivity(MainActivity.class).setup();
            settle(300);
            assertTrue(dialogText(), dialogText().contains("Gefällt dir die App?"));
        } finally {
            // Cleared again so the instance tied to this test's context is not carried into later
            // tests in the same JVM.
            singleton.set(null, null);
        }
    }
}
