/*
 * Drives the account screens through their views against the test server: fills in fields, clicks
 * buttons, waits with waitFor or settle, then checks texts, dialogs, stored preferences and,
 * through call, what the server stored. login and register fill in and submit a form without
 * waiting for the answer, mailedLink reads the newest reset link from the server's mail log, and
 * userInfo runs one NewHTTP GET and returns its first body. Tests that create accounts use a name
 * built from System.nanoTime in base 36, so repeated runs don't collide with accounts from earlier
 * runs.
 */
package de.lorrilix.androidapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.lorrilix.androidapp.AppTestBase;
import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.KontoActivity;
import de.lorrilix.androidapp.activities.PasswordConfirmActivity;
import de.lorrilix.androidapp.activities.PasswordResetActivity;
import de.lorrilix.androidapp.activities.RegisterActivity;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.net.NewHTTP;

/** Jobs 21–23 (log in and out, register, password reset) and NewHTTP's credentials and failure body. */
public class AccountTest extends AppTestBase {

    @Test
    public void job21_loginLogout() {
        KontoActivity konto = login("erik", "erik123");
        // login returns right after the click, so the test waits for the logged-in part to appear.
        waitFor(() -> shown(konto, R.id.konto_loggedin_wrapper));
        assertEquals("erik", text(konto, R.id.konto_username_view));
        assertEquals("erik@mail.example", text(konto, R.id.konto_email));
        // The joined date is shown as two-digit day and month followed by the year.
        assertTrue(text(konto, R.id.konto_joined).matches("\\d\\d\\.\\d\\d\\.2021"));
        assertTrue(text(konto, R.id.konto_upladed_tips_button).matches("Alle \\d+ Tipps anzeigen"));
        assertTrue(screen(konto).contains("Du bist angemeldet."));
        // A successful login leaves a non-empty hash in the preferences.
        assertFalse(prefs().getString(Constants.USER_HASHED_PASSWORD, "").isEmpty());

        view(konto, R.id.konto_logout_button).performClick();
        settle(200);
        assertTrue(shown(konto, R.id.konto_unregistered_wrapper));
        assertTrue(screen(konto).contains("Du hast dich abgemeldet."));
        // The default true makes this pass only if logout actually stored false.
        assertFalse(prefs().getBoolean(Constants.USER_LOGGED_IN, true));
        // contains checks that the hash key was removed, not just emptied.
        assertFalse(prefs().contains(Constants.USER_HASHED_PASSWORD));
    }

    @Test
    public void login_emptyFieldOrWrongPassword_failsWithSnackbar() {
        KontoActivity empty = login("erik", "");
        // An empty field is rejected before any request, so a short settle is enough.
        settle(200);
        assertTrue(screen(empty).contains("Bitte gib Benutzername und Passwort ein."));

        KontoActivity wrong = login("erik", "falsch");
        waitFor(() -> screen(wrong).contains("Die Anmeldung ist fehlgeschlagen."));
        assertTrue(shown(wrong, R.id.konto_unregistered_wrapper));
        // As after logout, the default true means a failed login must have stored false for this
        // to pass.
        assertFalse(prefs().getBoolean(Constants.USER_LOGGED_IN, true));
    }

    @Test
    public void job22_register() throws Exception {
        String name = "r" + Long.toString(System.nanoTime(), 36);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register(register, name, name + "@mail.example", "geheim1", "geheim1", true);
        // A successful registration shows a dialog whose button closes the screen and opens
        // KontoActivity.
        waitFor(() -> dialogText().contains("Das hat geklappt."));
        clickDialogButton();
        assertTrue(register.isFinishing());
        assertEquals(KontoActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // Reads the new account back from the server with the chosen password.
        assertEquals(name, new JSONObject(call("UserInfo", name, "geheim1", (String[]) null)).getString("User"));
    }

    @Test
    public void register_termsAndMatchingPasswordsAreCheckedFirst() throws Exception {
        String name = "r" + Long.toString(System.nanoTime(), 36);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Unchecked terms and, after that, differing passwords are both reported before any
        // request is sent.
        register(register, name, name + "@mail.example", "geheim1", "geheim1", false);
        assertTrue(dialogText().contains("Du musst die AGBs akzeptieren"));
        clickDialogButton();
        register(register, name, name + "@mail.example", "geheim1", "geheim2", true);
        assertTrue(dialogText().contains("Die Passwörter stimmen nicht überein."));
        settle(500);
        // After half a second the server still rejects the name, proving no account was created.
        assertTrue(call("UserInfo", name, "geheim1", (String[]) null).contains("login failed"));
    }

    @Test
    public void register_serverErrorCodesShowTheirTexts() {
        String name = "r" + Long.toString(System.nanoTime(), 36);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String[][] cases = {
                {"x", name + "@mail.example", "Dieser Username ist ungültig."},
                {"anna", name + "@mail.example", "Dieser Username ist schon vergeben."},
                {name, "keine-adresse", "Diese E-Mail-Adresse ist ungültig."},
                {name, "anna@mail.example", "Diese E-Mail-Adresse wird schon von einem anderen Account verwendet."}};
        for (String[] c : cases) {
            register(register, c[0], c[1], "geheim1", "geheim1", true);
            // Each case waits for its exact error text, then dismisses the dialog so the next
            // dialogText reads the new one.
            waitFor(() -> dialogText().contains("Es ist leider ein Fehler aufgetreten: " + c[2]));
            clickDialogButton();
        }
        // The stand-in blocks nobody: 118, and a failed transfer ("" from NewHTTP), as they would arrive.
        register.processFinish("{\"error\":{\"code\":118}}", 1, 200);
        settle(100);
        assertTrue(dialogText().contains("Dieser Nutzer ist blockiert."));
        clickDialogButton();
        // An empty body with status 0 gives the unreadable-answer message.
        register.processFinish("", 1, 0);
        settle(100);
        assertTrue(dialogText().contains("Die Antwort des Servers konnte nicht gelesen werden."));
    }

    @Test
    public void job23_passwordResetAndConfirm() throws Exception {
        String name = freshUser();
        // freshUser stores a login, so clearing the preferences lets the reset run logged out.
        prefs().edit().clear().commit();
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
        ((TextView) view(reset, R.id.konto_reset_email)).setText(name + "@mail.example");
        view(reset, R.id.konto_reset_button).performClick();
        waitFor(() -> dialogText().contains("Wir haben dir soeben eine Email zugeschickt"));
        clickDialogButton();
        assertTrue(reset.isFinishing());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(mailedLink(name + "@mail.example")));
        // Resolving the mailed link shows that the manifest routes it to PasswordConfirmActivity.
        assertEquals(PasswordConfirmActivity.class.getName(),
                context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        PasswordConfirmActivity confirm = Robolectric.buildActivity(PasswordConfirmActivity.class, link).setup().get();
        ((TextView) view(confirm, R.id.konto_confirm_password1)).setText("neu456");
        ((TextView) view(confirm, R.id.konto_confirm_password2)).setText("neu456");
        view(confirm, R.id.konto_confirm_button).performClick();
        waitFor(() -> dialogText().contains("Dein Password wurde erfolgreich geändert."));

        KontoActivity konto = login(name, "neu456");
        waitFor(() -> shown(konto, R.id.konto_loggedin_wrapper));
        assertEquals(name, text(konto, R.id.konto_username_view));
        // After the change, the old password built by freshUser no longer works.
        assertTrue(call("UserInfo", name, name + "123", (String[]) null).contains("login failed"));
    }

    @Test
    public void passwordReset_unknownUserWrongKeyAndMismatch() {
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
        ((TextView) view(reset, R.id.konto_reset_email)).setText("niemand-bekannt");
        view(reset, R.id.konto_reset_button).performClick();
        waitFor(() -> dialogText().contains("unbekannt"));
        // An unknown address leaves the reset screen open.
        assertFalse(reset.isFinishing());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.service.example/rp.php?id=5&k=falsch"));
        PasswordConfirmActivity confirm = Robolectric.buildActivity(PasswordConfirmActivity.class, link).setup().get();
        ((TextView) view(confirm, R.id.konto_confirm_password1)).setText("neu456");
        ((TextView) view(confirm, R.id.konto_confirm_password2)).setText("neu457");
        view(confirm, R.id.konto_confirm_button).performClick();
        // The mismatch is found locally, so the dialog is already there without waiting.
        assertTrue(dialogText().contains("Die Passwörter stimmen nicht überein."));
        clickDialogButton();
        ((TextView) view(confirm, R.id.konto_confirm_password2)).setText("neu456");
        view(confirm, R.id.konto_confirm_button).performClick();
        // With matching passwords the request reaches the server, which rejects the key in the
        // link.
        waitFor(() -> dialogText().contains("Dein Password konnte nicht neu gesetzt werden."));
    }

    @Test
    public void newHttp_setCredentialsOverridesStoredLogin() throws Exception {
        loggedInAs("erik", "erik123");
        // A plain NewHTTP uses the stored login, and setCredentials replaces it for that one
        // request.
        assertEquals("erik", new JSONObject(userInfo(new NewHTTP(context()))).getString("User"));
        assertEquals("dieter", new JSONObject(userInfo(new NewHTTP(context()).setCredentials("dieter", "dieter123"))).getString("User"));
        prefs().edit().putBoolean(Constants.USER_LOGGED_IN, false).commit();
        // Once the logged-in flag is false, the stored hash no longer authenticates the request.
        assertTrue(userInfo(new NewHTTP(context())).contains("login failed"));
    }

    @Test
    public void newHttp_failureDeliversEmptyBodyOnceOnMainThread() {
        List<String> answers = new ArrayList<>();
        // Port 1 makes the connection fail; the delegate gets an empty body, the call id and page
        // set here, and whether it ran on the main looper.
        new NewHTTP(context()).setCallId(7).setCurrentPage(3)
                .setDelegate((body, callId, page) -> answers.add(body + "|" + callId + "|" + page + "|"
                        + (Looper.myLooper() == Looper.getMainLooper())))
                .getAsync("https://127.0.0.1:1/APIv2/UserInfo");
        waitFor(() -> !answers.isEmpty());
        // Settling after the first answer, then checking for exactly one entry, shows that a
        // failure is not delivered twice.
        settle(500);
        assertEquals(List.of("|7|3|true"), answers);
    }

    // ---- helpers

    private static KontoActivity login(String name, String password) {
        KontoActivity konto = Robolectric.buildActivity(KontoActivity.class).setup().get();
        ((TextView) view(konto, R.id.konto_username)).setText(name);
        ((TextView) view(konto, R.id.konto_password)).setText(password);
        view(konto, R.id.konto_login_button).performClick();
        return konto;
    }

    private static void register(RegisterActivity activity, String name, String email, String pw1, String pw2, boolean terms) {
        ((TextView) view(activity, R.id.konto_register_username)).setText(name);
        ((TextView) view(activity, R.id.konto_register_email)).setText(email);
        ((TextView) view(activity, R.id.konto_register_password1)).setText(pw1);
        ((TextView) view(activity, R.id.konto_register_password2)).setText(pw2);
        ((CheckBox) view(activity, R.id.konto_register_agb_checkbox)).setChecked(terms);
        view(activity, R.id.konto_register_button).performClick();
        settle(100);
    }

    /** The reset link that the stand-in mailed last to this address (mails.txt beside its hosts file). */
    private static String mailedLink(String email) throws Exception {
        // mails.txt lies next to the file named by the jdk.net.hosts.file system property.
        Path mails = Path.of(System.getProperty("jdk.net.hosts.file")).resolveSibling("mails.txt");
        Pattern pattern = Pattern.compile("MAIL an " + Pattern.quote(email) + ": .*?(http://\\S+rp\\.php\\?\\S+)");
        String link = null;
        for (String line : Files.readAllLines(mails)) {
            Matcher matcher = pattern.matcher(line);
            // Every line is checked, so the last mail to this address wins.
            if (matcher.find()) link = matcher.group(1);
        }
        assertTrue("no reset mail to " + email, link != null);
        return link;
    }

    private static String userInfo(NewHTTP http) {
        List<String> answers = new ArrayList<>();
        http.setDelegate((body, callId, page) -> answers.add(body)).getAsync(API + "UserInfo");
        waitFor(() -> !answers.isEmpty());
        // Only the first answer is returned, as soon as one has arrived.
        return answers.get(0);
    }

    private static boolean shown(Activity activity, int id) {
        // INVISIBLE and GONE both count as not shown.
        return view(activity, id).getVisibility() == View.VISIBLE;
    }
}
