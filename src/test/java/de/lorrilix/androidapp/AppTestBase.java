package de.lorrilix.androidapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.lorrilix.androidapp.activities.TipActivity;
import de.lorrilix.androidapp.data.Constants;

/**
 * Shared setup: the REST stand-in that Maven starts beside the tests, waiting for the main looper
 * while NewHTTP's answers arrive, and reading the stand-in's state back over HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String API = "https://www.tips-app.example/APIv2/";

    @BeforeClass
    public static void awaitStandIn() throws Exception {
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("REST stand-in not listening on 443");
    }

    /** MuttiApplication sets Picasso's singleton; each test gets a new application. */
    @After
    public void forgetPicasso() throws Exception {
        java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** A snackbar still showing at a test's end would hold back every later one (the queue is static). */
    @After
    public void forgetSnackbars() throws Exception {
        java.lang.reflect.Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds (answers arrive from OkHttp's threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            sleep(30);
        }
        fail("condition not met in time");
    }

    /** Idles the main looper for a while, for answers that change nothing a test could wait on. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(30);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stores a login as KontoActivity does after UserInfo answered, with the stand-in's hash. */
    protected static void loggedInAs(String user, String password) throws Exception {
        String info = call("UserInfo", user, password);
        String hash = new org.json.JSONObject(info).getString("HashedPassword");
        prefs().edit()
                .putBoolean(Constants.USER_LOGGED_IN, true)
                .putString(Constants.USER_USERNAME, user)
                .putString(Constants.USER_HASHED_PASSWORD, hash)
                .commit();
    }

    /** Calls the stand-in directly (to read back what it stored); form pairs make it a POST. */
    protected static String call(String path, String user, String password, String... form) throws Exception {
        Request.Builder builder = new Request.Builder().url(API + path);
        if (user != null) builder.header("Authorization", com.squareup.okhttp.Credentials.basic(user, password));
        if (form != null && form.length > 0) {
            FormEncodingBuilder body = new FormEncodingBuilder();
            for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
            RequestBody requestBody = body.build();
            builder.post(requestBody);
        }
        return new OkHttpClient().newCall(builder.build()).execute().body().string();
    }

    /** Registers a member with a new name (password: name + "123") and stores its login. */
    protected static String freshUser() throws Exception {
        String name = "t" + Long.toString(System.nanoTime(), 36);
        call("Register", null, null, "name", name, "email", name + "@mail.example", "password", name + "123");
        loggedInAs(name, name + "123");
        return name;
    }

    /** Builds, from its intent, the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T started(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail("no activity started");
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens a tip as a tile tap does and waits for its heading. */
    protected static TipActivity tip(int id) {
        Intent intent = new Intent(context(), TipActivity.class).putExtra("loadAsync", true).putExtra("tip_id", id);
        TipActivity activity = Robolectric.buildActivity(TipActivity.class, intent).setup().get();
        waitFor(() -> text(activity, R.id.tip_heading).length() > 0);
        return activity;
    }

    /** The app's own preferences file. */
    protected static SharedPreferences prefs() {
        return context().getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /** The texts of the dialog shown last, "" when none is showing. */
    protected static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Taps the positive button of the dialog shown last. */
    protected static void clickDialogButton() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle(100);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** All texts shown below the view, for asserting what a user sees. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }
}
