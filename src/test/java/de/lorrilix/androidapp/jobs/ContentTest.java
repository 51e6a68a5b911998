/*
 * Robolectric tests for creating tips (camera and gallery photos, guest checks, refusal messages,
 * no network, permissions), for picture scaling in MuttiTools, for the account screen's lists of
 * own tips and comments, and for subscribing to sub-categories. Most tests create a new account
 * with freshUser and check the outcome by asking the server through call, for example PostedTips
 * or CategoryListVerbose, instead of relying only on the screen. Photos are blank JPEGs written
 * with ImageIO and measured with size after uploading or scaling. Dialogs are read and dismissed
 * with dialogText and clickDialogButton from the base class.
 */
package de.lorrilix.androidapp.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import de.lorrilix.androidapp.AppTestBase;
import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.CreateTipActivity;
import de.lorrilix.androidapp.activities.KontoActivity;
import de.lorrilix.androidapp.activities.MySubscribedCategoriesActivity;
import de.lorrilix.androidapp.tools.MuttiTools;

/** Jobs 18–20 (create a tip, my tips and comments, subscribed categories), photo slots and scaling. */
public class ContentTest extends AppTestBase {

    /**
     * The storage permission CreateTipActivity asks for before it offers the photo chooser.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void job18_createTip_loggedInWithCameraAndGalleryPhotos() throws Exception {
        String name = freshUser();
        shadowOf((Application) context()).grantPermissions(WRITE);
        // Registers a camera activity with an ACTION_IMAGE_CAPTURE filter; implicit activity
        // intents only resolve to filters that also carry CATEGORY_DEFAULT, hence the added
        // category.
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(camera, capture);

        CreateTipActivity create = Robolectric.buildActivity(CreateTipActivity.class).setup().get();
        // freshUser leaves a logged-in account, so the guest name field is hidden.
        assertEquals(View.GONE, view(create, R.id.create_tip_guestname).getVisibility());

        // Before: the camera writes its shot into the file behind the FileProvider URI it was handed.
        view(create, R.id.create_pre_photo).performClick();
        IntentForResult shot = choose(create, R.id.picture_chooser_cam);
        // The camera is started with request code 2342 for the before slot; the gallery uses 2347
        // for the after slot.
        assertEquals(2342, shot.requestCode);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("de.lorrilix.androidapp.light.fileprovider", output.getAuthority());
        // Writes the shot into the output directory under the last path segment of the URI handed
        // to the camera, where the activity will look for it.
        try (OutputStream out = new FileOutputStream(new File(MuttiTools.getOutputDirectory(), output.getLastPathSegment()))) {
            jpeg(2560, 1920, out);
        }
        // A camera result carries no data intent; the activity reads the file it handed out.
        shadowOf(create).receiveResult(shot.intent, Activity.RESULT_OK, null);

        // After: the gallery answers the MediaStore URI of a picture; FileUtils looks up its file.
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        // Inserting a MediaStore row yields a DATA path; the picture file is then created at that
        // path, or at "" if no row is found.
        Uri media = create.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        File file;
        try (Cursor row = create.getContentResolver().query(media, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            file = new File(row.moveToFirst() ? row.getString(0) : "");
        }
        // The path's directories may not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            jpeg(1600, 1600, out);
        }
        view(create, R.id.create_post_photo).performClick();
        IntentForResult pick = choose(create, R.id.picture_chooser_gallery);
        assertEquals(2347, pick.requestCode);
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media));

        fill(create, "Vorher und nachher " + name, "Mit zwei Bildern.", true);
        view(create, R.id.create_submit_tip_button).performClick();
        waitFor(() -> dialogText().contains("Vielen Dank! Dein Tipp wurde gesendet"));

        JSONObject tip = new JSONArray(call("PostedTips", name, name + "123", (String[]) null)).getJSONObject(0);
        assertEquals("Vorher und nachher " + name, tip.getString("heading"));
        int id = tip.getInt("id");
        JSONArray images = new JSONObject(call(id + "/Tip", name, name + "123", (String[]) null)).getJSONArray("images");
        assertEquals("[\"android-tip-pic1.jpg\",\"android-tip-pic2.jpg\"]", images.toString());
        // 2560x1920 arrives as 1280x960 and 1600x1600 as 960x960; the aspect ratio is kept and
        // both fit within 1280x960.
        assertEquals("1280x960", size(uploaded(id, "android-tip-pic1.jpg")));
        assertEquals("960x960", size(uploaded(id, "android-tip-pic2.jpg")));
        assertEquals("the picked picture itself stays", "1600x1600", size(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void createTip_guestRefusalReasonsThenSuccess() {
        CreateTipActivity create = Robolectric.buildActivity(CreateTipActivity.class).setup().get();
        // Without a login the guest name and e-mail fields are shown and checked.
        assertEquals(View.VISIBLE, view(create, R.id.create_tip_guestname).getVisibility());
        fill(create, "Gasttipp", "Von einem Gast.", true);
        ((TextView) view(create, R.id.create_tip_guestname)).setText("Gast");
        ((TextView) view(create, R.id.create_tip_guestemail)).setText("keine-adresse");
        view(create, R.id.create_submit_tip_button).performClick();
        waitFor(() -> dialogText().contains("Leider konnten wir deinen Tipp nicht entgegennehmen: Die E-Mail-Adresse ist nicht korrekt."));
        // After a refusal the submit button is visible again, so the tip can be corrected and
        // resent.
        assertEquals(View.VISIBLE, view(create, R.id.create_submit_tip_button).getVisibility());
        clickDialogButton();

        // The stand-in's limits need 10 or 25 tips: its refusal as it would arrive. Reasons don't pile up.
        create.processFinish("{\"tip_posted\":false,\"invalid_email\":false,\"too_many_tips\":true,\"daily_limit_reached\":true}", 0, 0);
        // Gives the refusal dialog time to show before its text is read.
        settle(100);
        assertTrue(dialogText().contains("entgegennehmen: Du hast schon zu viele Tipps eingereicht. Du hast heute schon genügend Tipps eingereicht."));
        assertFalse(dialogText().contains("E-Mail-Adresse"));
        clickDialogButton();

        // a reply that is neither (an error page, a refusal without its flags): the tip can be sent again
        for (String reply : new String[]{"<html>Serverfehler</html>", "{\"tip_posted\":false}"}) {
            view(create, R.id.create_submit_tip_button).performClick();
            create.processFinish(reply, 0, 0);
            assertEquals(View.VISIBLE, view(create, R.id.create_submit_tip_button).getVisibility());
            assertTrue(dialogText().contains(create.getString(R.string.error_response_error)));
            clickDialogButton();
            // Each loop click also sent a real request; its refusal for the bad address arrives
            // after the injected reply and is dismissed before the next round.
            waitFor(() -> dialogText().contains("Die E-Mail-Adresse ist nicht korrekt."));
            clickDialogButton();
        }

        ((TextView) view(create, R.id.create_tip_guestemail)).setText("gast" + System.nanoTime() + "@mail.example");
        view(create, R.id.create_submit_tip_button).performClick();
        waitFor(() -> dialogText().contains("Vielen Dank! Dein Tipp wurde gesendet"));
    }

    @Test
    public void createTip_termsUntickedOrNoNetwork_sendsNothing() throws Exception {
        String name = freshUser();
        CreateTipActivity create = Robolectric.buildActivity(CreateTipActivity.class).setup().get();
        fill(create, "Nie gesendet", "Text.", false);
        view(create, R.id.create_submit_tip_button).performClick();
        settle(200);
        // The terms notice appears in the screen's own views, not in a dialog.
        assertTrue(texts(create.getWindow().getDecorView()).contains("Bitte akzeptiere die Nutzungsbedingungen."));

        ((CheckBox) view(create, R.id.create_terms_accept)).setChecked(true);
        // No active network info counts as no connection.
        shadowOf((ConnectivityManager) create.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view(create, R.id.create_submit_tip_button).performClick();
        settle(200);
        assertTrue(dialogText().contains("Keine Internetverbindung. Dein Tipp kann gerade nicht gesendet werden."));
        assertEquals(View.VISIBLE, view(create, R.id.create_submit_tip_button).getVisibility());
        // The server lists no tips for the user, which shows that neither attempt sent anything.
        assertEquals("[]", call("PostedTips", name, name + "123", (String[]) null));
    }

    @Test
    public void createTip_permissionGrantOpensChooserForAfterSlot_denialDisablesBoth() {
        CreateTipActivity create = Robolectric.buildActivity(CreateTipActivity.class).setup().get();
        view(create, R.id.create_post_photo).performClick();
        // Tapping a photo slot without the permission asks for WRITE first.
        assertEquals(WRITE, shadowOf(create).getLastRequestedPermission().requestedPermissions[0]);
        create.onRequestPermissionsResult(10, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting opens the chooser for the slot that was tapped: the after slot, with gallery
        // request code 2347.
        assertEquals(2347, choose(create, R.id.picture_chooser_gallery).requestCode);

        // Denial disables both photo slots and shows the no-permission notice.
        create.onRequestPermissionsResult(10, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(view(create, R.id.create_pre_photo).isEnabled());
        assertFalse(view(create, R.id.create_post_photo).isEnabled());
        assertEquals(View.VISIBLE, view(create, R.id.create_pre_photo_no_permission_post).getVisibility());
    }

    @Test
    public void scale_shrinksToFit_keepsSmall_falseWhenMissing() throws Exception {
        File dir = context().getCacheDir();
        File portrait = new File(dir, "portrait.jpg");
        try (OutputStream out = new FileOutputStream(portrait)) {
            jpeg(1000, 3000, out);
        }
        // 1000x3000 is scaled by 960/3000 = 0.32 to 320x960, and the file is rewritten in place.
        assertTrue(MuttiTools.scale(portrait.getPath()));
        assertEquals("320x960", size(Files.readAllBytes(portrait.toPath())));

        File small = new File(dir, "small.jpg");
        try (OutputStream out = new FileOutputStream(small)) {
            jpeg(800, 600, out);
        }
        byte[] before = Files.readAllBytes(small.toPath());
        // 800x600 already fits, so the method returns true and leaves the file byte for byte
        // unchanged.
        assertTrue(MuttiTools.scale(small.getPath()));
        assertArrayEquals(before, Files.readAllBytes(small.toPath()));

        // A missing file yields false.
        assertFalse(MuttiTools.scale(new File(dir, "fehlt.jpg").getPath()));
    }

    @Test
    public void job19_myTipsAndMyComments() throws Exception {
        String name = freshUser();
        // Posts a tip and a comment on article 1 for the new user directly, so both lists have one
        // known entry.
        call("PostTipUser", name, name + "123", "heading", "Mein Tipp " + name, "article", "Text.");
        call("PostUserComment", name, name + "123", "articles_id", "1", "comment", "Mein Kommentar " + name);
        KontoActivity konto = Robolectric.buildActivity(KontoActivity.class).setup().get();

        view(konto, R.id.konto_upladed_tips_button).performClick();
        // Opens the activity that the button click started.
        Activity tips = started(konto);
        waitFor(() -> texts(tips.getWindow().getDecorView()).contains("Mein Tipp " + name));

        view(konto, R.id.konto_comment_tips_button).performClick();
        Activity comments = started(konto);
        waitFor(() -> texts(comments.getWindow().getDecorView()).contains("Mein Kommentar " + name));
    }

    @Test
    public void job20_subscribedCategories_switchSubscribesAndUnsubscribes() throws Exception {
        String name = freshUser();
        RecyclerView list = view(Robolectric.buildActivity(MySubscribedCategoriesActivity.class).setup().get(), R.id.recycler_view);
        // row() only sees laid-out children, so the test waits until "Kochen" is on screen.
        waitFor(() -> row(list, "Kochen") != null);
        Switch kochen = row(list, "Kochen").findViewById(R.id.subbed_categories_switch);
        // A new account starts with nothing subscribed.
        assertFalse(kochen.isChecked());
        kochen.performClick();
        waitFor(() -> subscribed(name, 110));
        kochen.performClick();
        waitFor(() -> !subscribed(name, 110));
    }

    @Test
    public void categories_rowTapPostsTheNewState() throws Exception {
        String name = freshUser();
        RecyclerView list = view(Robolectric.buildActivity(MySubscribedCategoriesActivity.class).setup().get(), R.id.recycler_view);
        waitFor(() -> row(list, "Gemüse") != null);
        View gemuese = row(list, "Gemüse");
        // Tapping the row itself, not its switch, toggles the subscription and the switch.
        gemuese.performClick();
        waitFor(() -> subscribed(name, 111));
        assertTrue(((Switch) gemuese.findViewById(R.id.subbed_categories_switch)).isChecked());
        gemuese.performClick();
        waitFor(() -> !subscribed(name, 111));
    }

    @Test
    public void categories_onlySubCategoryRowsPost_andKeepTheirState() throws Exception {
        String name = freshUser();
        RecyclerView list = view(Robolectric.buildActivity(MySubscribedCategoriesActivity.class).setup().get(), R.id.recycler_view);
        waitFor(() -> row(list, "Gemüse") != null);

        // a category row has no switch: a tap posts nothing
        row(list, "Kochen & Backen").performClick();
        // Waits for any stray request before asking the server about category 1.
        settle(500);
        assertFalse(categorySubscribed(name, 1));

        // a switched row shows its new state when it is bound again
        ((Switch) row(list, "Gemüse").findViewById(R.id.subbed_categories_switch)).performClick();
        waitFor(() -> subscribed(name, 111));
        // Scrolling to the end and back recycles the holders, so the "Gemüse" row is bound again
        // from the adapter's data.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(200);
        list.scrollToPosition(0);
        waitFor(() -> row(list, "Gemüse") != null);
        assertTrue(((Switch) row(list, "Gemüse").findViewById(R.id.subbed_categories_switch)).isChecked());

        // its holder, bound again to a category row, posts nothing for that category
        call("SubscribeToSubCategory", name, name + "123", "sub_categories_id", "1");
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Binds the "Gemüse" holder to the category row's position; that bind must not post, so
        // category 1 and sub-category 111 both stay subscribed.
        adapter.bindViewHolder(list.getChildViewHolder(row(list, "Gemüse")), list.getChildAdapterPosition(row(list, "Kochen & Backen")));
        settle(500);
        assertTrue(categorySubscribed(name, 1) && subscribed(name, 111));
    }

    // ---- helpers

    /** Taps the photo chooser's row (camera or gallery) and returns the activity that it started. */
    private static IntentForResult choose(Activity activity, int row) {
        // Gives the chooser dialog time to show before its row is looked up.
        settle(200);
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        settle(100);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Fails clearly when the tap started no activity.
        assertTrue("nothing started", started != null);
        return started;
    }

    private static void fill(Activity create, String title, String content, boolean terms) {
        ((TextView) view(create, R.id.create_tip_title)).setText(title);
        ((TextView) view(create, R.id.create_tip_content)).setText(content);
        ((CheckBox) view(create, R.id.create_terms_accept)).setChecked(terms);
    }

    private static void jpeg(int width, int height, OutputStream out) throws Exception {
        // An all-black RGB image; only its dimensions matter here.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
    }

    private static String size(byte[] image) throws Exception {
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
        return read.getWidth() + "x" + read.getHeight();
    }

    private static byte[] uploaded(int tip, String file) throws Exception {
        // Downloads the file uploaded for the tip; execute() runs the request synchronously.
        Request request = new Request.Builder().url("https://cdn.images-host.example/images/uploads/de/brick/" + tip + "/" + file).build();
        return new OkHttpClient().newCall(request).execute().body().bytes();
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches only if its whole trimmed text equals the name.
            if (texts(list.getChildAt(i)).trim().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** Whether the stand-in lists the category itself as subscribed for the user. */
    private static boolean categorySubscribed(String user, int category) throws Exception {
        JSONArray tree = new JSONArray(call("CategoryListVerbose", user, user + "123", (String[]) null));
        for (int i = 0; i < tree.length(); i++) {
            // The first entry with the category's id decides; if none has it, the result is false.
            if (tree.getJSONObject(i).getInt("categories_id") == category) return tree.getJSONObject(i).getInt("is_subscribed") == 1;
        }
        return false;
    }

    /** Whether the stand-in lists the (sub-)sub-category as subscribed for the user. */
    private static boolean subscribed(String user, int subCategory) {
        try {
            String tree = call("CategoryListVerbose", user, user + "123", (String[]) null);
            java.util.regex.Matcher row = java.util.regex.Pattern
                    .compile("\\{[^{}\\[]*\"sub_categories_id\":" + subCategory + "[,}][^{}\\[]*").matcher(tree);
            return row.find() && row.group().contains("\"is_subscribed\":1");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
