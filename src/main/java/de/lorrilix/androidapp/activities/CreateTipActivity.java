/*
 * Drives a form for submitting a tip with a title, a body and up to two photos (before and after),
 * posts it as a multipart request and reports the server's answer in a dialog. A photo button's
 * file code travels through checkPhotoPermission, the permission result, the chooser dialog and
 * onPhotoCreated. It comes back as the request code in onActivityResult, which uses it to pick the
 * slot. Each slot's result stores a local file path in preFilepath or postFilepath and on the
 * preview's tag, and the submit handler attaches whichever paths are set. Logged-in users post to
 * one endpoint and guests to another with author and email added, and processFinish shows the
 * submit button again whatever the reply.
 */
package de.lorrilix.androidapp.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.fragments.PictureChooserDialogFragment;
import de.lorrilix.androidapp.interfaces.AsyncResponse;
import de.lorrilix.androidapp.net.NetTools;
import de.lorrilix.androidapp.net.NewHTTP;
import de.lorrilix.androidapp.tools.FileUtils;
import de.lorrilix.androidapp.tools.MuttiTools;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity for creating a new tip.
 */
public class CreateTipActivity extends MasterActivity implements AsyncResponse, PictureChooserDialogFragment.OnCreatePhotoListener {
    /**
     * Request code for the storage permission, shared by both photo slots;
     * onRequestPermissionsResult handles only this code.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
    /**
     * Slot that last asked for the permission, read back after the user answers. It starts as the
     * before slot, so a permission result that arrives before any button press opens the before
     * chooser.
     */
    private int requestedFileCode = Constants.MAKE_PREPHOTO_CODE;

    private MuttiApplication app;
    private SharedPreferences prefs;
    /**
     * Kept so the anonymous listeners and runnables below can pass the activity, where a bare this
     * would be the inner object.
     */
    private AppCompatActivity thisActivity = this;
    private Picasso picasso;
    private ImageView prePhotoPlaceholder;
    private ImageView postPhotoPlaceholder;
    private TextView guestname_view;
    private TextView guestemail_view;
    private TextView title_view;
    private TextView content_view;
    private TextView noPermissionPre;
    private TextView noPermissionPost;
    private Button submit_button;
    private Button prePhoto;
    private Button postPhoto;
    private CheckBox checkBox;
    /**
     * The activity passed to NewHTTP so that processFinish receives the server reply.
     */
    private AsyncResponse delegate = this;
    /**
     * Written in processFinish and read inside the posted runnable, so the refusal text must be
     * complete before that runnable runs.
     */
    private String errorReason = "";
    private LinearLayout progressBar;
    /**
     * Local path of the before photo, or null when none was taken or the picked file could not be
     * resolved; only a non-null path adds the file1 upload part.
     */
    private String preFilepath;
    /**
     * Same as preFilepath for the after photo and the file2 part.
     */
    private String postFilepath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_tip);

        app = (MuttiApplication) getApplication();
        picasso = app.getPicasso();

        // This file also holds "last_photo_filename" between camera start and result.
        prefs = getSharedPreferences("fragmutti.prefs", MODE_PRIVATE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Title
        setTitle("Erstelle einen Tipp");

        // Drawer
        super.setupDrawer();

        // Image view to show the before photo.
        prePhotoPlaceholder = (ImageView) findViewById(R.id.create_pre_photo_placeholder);
        prePhotoPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set only after a photo has been stored, so tapping an empty preview
                // does nothing; once set, it holds the file path handed to the viewer as a
                // one-element array.
                if (prePhotoPlaceholder.getTag() != null) {
                    Intent intent = new Intent(thisActivity, PictureViewActivity.class);
                    intent.putExtra("de.frag-mutti.type", 2);
                    intent.putExtra("de.frag-mutti.url_all", new String[] {(String) prePhotoPlaceholder.getTag()});
                    MuttiTools.changeActivity(thisActivity, intent);
                }
            }
        });

        // Button to get a photo for pre
        prePhoto = (Button) findViewById(R.id.create_pre_photo);
        prePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MAKE_PREPHOTO_CODE marks the before photo throughout the request and result
                // handling.
                checkPhotoPermission(Constants.MAKE_PREPHOTO_CODE);
            }
        });

        // Text view for "permission missing"
        noPermissionPre = (TextView) findViewById(R.id.create_pre_photo_no_permission_pre);

        // Image view to show the after photo.
        postPhotoPlaceholder = (ImageView) findViewById(R.id.create_post_photo_placeholder);
        postPhotoPlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the before preview: opens the viewer only once onActivityResult has put
                // the after photo's path on the tag.
                if (postPhotoPlaceholder.getTag() != null) {
                    Intent intent = new Intent(thisActivity, PictureViewActivity.class);
                    intent.putExtra("de.frag-mutti.type", 2);
                    intent.putExtra("de.frag-mutti.url_all", new String[] {(String) postPhotoPlaceholder.getTag()});
                    MuttiTools.changeActivity(thisActivity, intent);
                }
            }
        });

        // Button to get a photo for post
        postPhoto = (Button) findViewById(R.id.create_post_photo);
        postPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MAKE_POSTPHOTO_CODE marks the after photo throughout the request and result
                // handling.
                checkPhotoPermission(Constants.MAKE_POSTPHOTO_CODE);
            }
        });

        // Text view for "permission missing"
        noPermissionPost = (TextView) findViewById(R.id.create_pre_photo_no_permission_post);

        // Text view to fill username
        guestname_view = (TextView) findViewById(R.id.create_tip_guestname);
        TextView guestname_view_title = (TextView) findViewById(R.id.create_tip_guestname_title);

        // Text view to fill email
        guestemail_view = (TextView) findViewById(R.id.create_tip_guestemail);
        TextView guestemail_view_title = (TextView) findViewById(R.id.create_tip_guestemail_title);

        // Logged-in users get no guest name or email fields; their request goes to the user
        // endpoint and carries only heading, article and the photos.
        if (MuttiTools.isUserLoggedIn(this)) {
            guestname_view.setVisibility(View.GONE);
            guestemail_view.setVisibility(View.GONE);
            guestname_view_title.setVisibility(View.GONE);
            guestemail_view_title.setVisibility(View.GONE);
        }

        // Text view for entering the title
        title_view = (TextView) findViewById(R.id.create_tip_title);

        // Text view for entering the content
        content_view = (TextView) findViewById(R.id.create_tip_content);

        // Check box to accept terms
        checkBox = (CheckBox) findViewById(R.id.create_terms_accept);

        // ProgressBar shown while submitting
        progressBar = (LinearLayout) findViewById(R.id.create_horizontal_progressbar);

        // Button to submit the tip for creation
        submit_button = (Button) findViewById(R.id.create_submit_tip_button);
        submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting the terms is checked first, so nothing is read or sent while the box
                // is unticked.
                if (!checkBox.isChecked()) {
                    Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.create_terms_must_accept), Snackbar.LENGTH_LONG).show();
                } else {
                    final String title = title_view.getText().toString();
                    final String content = content_view.getText().toString();
                    // Without a network the dialog below is shown and the form stays as it is;
                    // with one, the button is hidden and the progress bar shown until
                    // processFinish swaps them back.
                    if (NetTools.isNetworkAvailable(thisActivity)) {
                        progressBar.setVisibility(View.VISIBLE);
                        submit_button.setVisibility(View.GONE);
                        // Both branches build the same form fields and photo parts. The guest
                        // branch adds author and email and creates its text parts with a null
                        // media type, where this branch uses NewHTTP.MEDIA_TYPE_TEXT.
                        if (MuttiTools.isUserLoggedIn(thisActivity)) {
                            MultipartBuilder builder = new MultipartBuilder()
                                    .type(MultipartBuilder.FORM)
                                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"heading\""), RequestBody.create(NewHTTP.MEDIA_TYPE_TEXT, title))
                                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"article\""), RequestBody.create(NewHTTP.MEDIA_TYPE_TEXT, content));
                            // The photo parts read the files from the paths set in
                            // onActivityResult, so a slot left empty simply sends no part.
                            if (preFilepath != null) {
                                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file1\"; filename=\"android-tip-pic1.jpg\""), RequestBody.create(NewHTTP.MEDIA_TYPE_JPG, new File(preFilepath)));
                            }
                            if (postFilepath != null) {
                                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file2\"; filename=\"android-tip-pic2.jpg\""), RequestBody.create(NewHTTP.MEDIA_TYPE_JPG, new File(postFilepath)));
                            }
                            final RequestBody body = builder.build();
                            new NewHTTP(thisActivity).withPostBody(body).setDelegate(delegate).getAsync("https://api.tipshare.example/APIv2/PostTipUser");
                        } else {
                            String guestname = guestname_view.getText().toString();
                            // An empty guest name is sent as a single space rather than an empty
                            // part; for example, a blank field becomes " ".
                            if (guestname.length() == 0) {
                                guestname = " ";
                            }
                            String guestemail = guestemail_view.getText().toString();
                            // Same substitution for the email, so the author and email parts are
                            // always present in the guest request.
                            if (guestemail.length() == 0) {
                                guestemail = " ";
                            }
                            MultipartBuilder builder = new MultipartBuilder()
                                    .type(MultipartBuilder.FORM)
                                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"heading\""), RequestBody.create(null, title))
                                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"article\""), RequestBody.create(null, content))
                                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"author\""), RequestBody.create(null, guestname))
                                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"email\""), RequestBody.create(null, guestemail));
                            if (preFilepath != null) {
                                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file1\"; filename=\"android-tip-pic1.jpg\""), RequestBody.create(NewHTTP.MEDIA_TYPE_JPG, new File(preFilepath)));
                            }
                            if (postFilepath != null) {
                                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file2\"; filename=\"android-tip-pic2.jpg\""), RequestBody.create(NewHTTP.MEDIA_TYPE_JPG, new File(postFilepath)));
                            }
                            final RequestBody body = builder.build();
                            new NewHTTP(thisActivity).setDelegate(delegate).withPostBody(body).getAsync("https://api.tipshare.example/APIv2/PostTip");
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                        builder.setMessage(getResources().getString(R.string.no_network_create_tip)).setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });
    }

    /*
     * Check for the photo permission
     */
    private void checkPhotoPermission(int fileCode) {
        // The file code is kept for the result callback when the permission has to be requested.
        requestedFileCode = fileCode;
        // If the permission is already held, the chooser opens at once. Otherwise the system
        // request, or the rationale dialog first, is shown, and the chooser opens later from
        // onRequestPermissionsResult using requestedFileCode.
        if (ContextCompat.checkSelfPermission(thisActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("MUTTI", "We DO NOT have the permission.");
            // The rationale dialog takes the same permission array and request code, so its
            // outcome arrives in the same result callback.
            if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.d("MUTTI", "We should show the rationale.");
                MuttiTools.showPermissionDialog(thisActivity, getResources().getString(R.string.permission_rationale_photos),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            Log.d("MUTTI", "We have the permission!");
            showPhotoChooser(fileCode);
        }
    }

    /*
     * Show fragment to choose to take a photo or get one from the gallery
     */
    private void showPhotoChooser(final int fileCode) {
        // A Handler made here uses the current thread's looper, so the dialog is shown on a later
        // pass of that looper, after the calling callback has returned, rather than inside it.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                final Bundle bundle = new Bundle();
                // The fragment receives the file code under "choose_photo" and hands it back
                // through onPhotoCreated, which keeps the before and after slots apart.
                bundle.putInt("choose_photo", fileCode);
                PictureChooserDialogFragment picFrag = new PictureChooserDialogFragment();
                picFrag.setArguments(bundle);
                picFrag.show(getSupportFragmentManager(), "camChooserDialog");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code falls through the switch and is ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // Both photo buttons share this one request code, so a grant opens the chooser for
                // the slot that asked. A denial disables both buttons, since they depend on the
                // same permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MUTTI", "The permission was granted");
                    showPhotoChooser(requestedFileCode);
                } else {
                    Log.d("MUTTI", "The permission was NOT granted. Disabling the functionality...");
                    noPermissionPre.setVisibility(View.VISIBLE);
                    prePhoto.setBackgroundColor(getResources().getColor(R.color.mutti_grey));
                    prePhoto.setEnabled(false);
                    noPermissionPost.setVisibility(View.VISIBLE);
                    postPhoto.setBackgroundColor(getResources().getColor(R.color.mutti_grey));
                    postPhoto.setEnabled(false);
                }
                return;
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen("Create Tip");
    }

    @Override
    public void processFinish(String output, int callId, int page) {
        try {
            // A successful reply must be a JSON object with an integer "id". Any other shape
            // throws, and the catch below then tries to read it as a refusal.
            final JSONObject jsonObj = (JSONObject) new JSONTokener(output).nextValue();
            // The value is not used; the call only throws when "id" is missing or not a number,
            // and that throw selects the refusal path.
            jsonObj.getInt("id");

            // Each outcome's view changes are posted through runOnUiThread, so they run on the UI
            // thread whichever thread delivers the reply.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The success dialog is the only one that passes a fifth argument of true to
                    // showDialog.
                    MuttiTools.showDialog(thisActivity, getResources().getString(R.string.tip_create_success), "Weiter", null, true);
                    progressBar.setVisibility(View.GONE);
                    submit_button.setVisibility(View.VISIBLE);
                }
            });
        } catch (JSONException | ClassCastException e) {
            try {
                JSONObject jsonObj = (JSONObject) new JSONTokener(output).nextValue();
                // The refusal branch needs "tip_posted" and all three flag keys below. If any one
                // is missing, or the reply is no object, the error text is shown instead.
                jsonObj.getBoolean("tip_posted");

                // Reset on every reply so reasons from an earlier submission are not repeated.
                // Each true flag appends one sentence, so with invalid_email and
                // daily_limit_reached both true the text holds those two sentences in that order.
                // With all three false it stays empty, and the dialog shows only its lead-in.
                errorReason = "";
                if (jsonObj.getBoolean("invalid_email")) {
                    errorReason += "Die E-Mail-Adresse ist nicht korrekt. ";
                }
                if (jsonObj.getBoolean("too_many_tips")) {
                    errorReason += "Du hast schon zu viele Tipps eingereicht. ";
                }
                if (jsonObj.getBoolean("daily_limit_reached")) {
                    errorReason += "Du hast heute schon genügend Tipps eingereicht. Mach auch mal Pause :). ";
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MuttiTools.showDialog(thisActivity, "Leider konnten wir deinen Tipp nicht entgegennehmen: " + errorReason, "Ok", null);
                        progressBar.setVisibility(View.GONE);
                        submit_button.setVisibility(View.VISIBLE);
                    }
                });

            } catch (JSONException | ClassCastException f) {
                // Reached when the reply is neither a success nor a well-formed refusal, including
                // text that does not parse as a JSON object.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MuttiTools.showDialog(thisActivity, getResources().getString(R.string.error_response_error), "Ok", null);
                        progressBar.setVisibility(View.GONE);
                        submit_button.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public void onPhotoCreated(int fileCode) {
        // Called back by the chooser fragment for a camera photo. The file code picks the output
        // file name through getOutputFile, and the camera writes to a content URI for that file in
        // the output directory, built from the FileProvider authority.
        Intent photoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        String fileName = MuttiTools.getOutputFile(fileCode);
        Uri uri = FileProvider.getUriForFile(thisActivity, "de.lorrilix.androidapp.light.fileprovider",  new File(MuttiTools.getOutputDirectory(), fileName));
        // The read grant travels with the URI given in EXTRA_OUTPUT to the camera app.
        photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Store for later on when the activity is left.
        prefs.edit().putString("last_photo_filename", fileName).apply();
        // When no app can handle the capture intent, nothing starts and only an error is logged.
        // The stored file name still stays in preferences.
        if (photoIntent.resolveActivity(getPackageManager()) != null) {
            Log.d("MUTTI", "Starting photo intent.");
            // Start the photo intent with the file code as request code.
            startActivityForResult(photoIntent, fileCode);
        } else {
            Log.e("MUTTI", "Can't find an activty start the camera.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request codes are compared one after another with separate ifs, so each result is
        // handled by at most the branch whose constant matches, and a non-OK result changes
        // nothing.
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("MUTTI", "Actvivity result for photo intent: " + resultCode);
        if (requestCode == Constants.MAKE_PREPHOTO_CODE) {
            // The photo intent was started to receive a photo for the before image.
            if (resultCode == RESULT_OK) {
                // The full path is rebuilt from the output directory and the name saved in
                // onPhotoCreated, matching the file the camera was told to write.
                String fullPath = MuttiTools.getOutputDirectory().getPath();
                String fileName = prefs.getString("last_photo_filename", null);
                Log.d("MUTTI", "Filename in sharedPrefs: " + fileName);
                Log.d("MUTTI", "Full filepath: " + fullPath + "/" + fileName);
                Log.d("MUTTI", "Does this file exist: " + new File(fullPath, fileName).exists());
                // Scale the picture
                if (!MuttiTools.scale(fileName, true)) {
                    Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.no_permission), Snackbar.LENGTH_LONG).show();
                }
                // Setting preFilepath here makes the next submit attach this file as file1. The
                // tag gets the same path, which lets the preview open in the viewer.
                preFilepath = fullPath + "/" + fileName;
                picasso.load("file://" + preFilepath).fit().centerCrop().placeholder(R.drawable.ic_placeholder).into(prePhotoPlaceholder);
                prePhotoPlaceholder.setTag(fullPath + "/" + fileName);
            }
        }
        if (requestCode == Constants.MAKE_POSTPHOTO_CODE) {
            // The photo intent was started to receive a photo for the after image.
            if (resultCode == RESULT_OK) {
                // Same steps as the before branch, filling postFilepath, which the submit sends as
                // file2.
                String fullPath = MuttiTools.getOutputDirectory().getPath();
                String fileName = prefs.getString("last_photo_filename", null);
                Log.d("MUTTI", "Filename in sharedPrefs: " + fileName);
                Log.d("MUTTI", "Full filepath: " + fullPath + "/" + fileName);
                Log.d("MUTTI", "Does this file exist: " + new File(fullPath, fileName).exists());
                // Scale the picture
                if (!MuttiTools.scale(fileName, true)) {
                    Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.no_permission), Snackbar.LENGTH_LONG).show();
                }
                postFilepath = fullPath + "/" + fileName;
                picasso.load("file://" + postFilepath).fit().centerCrop().placeholder(R.drawable.ic_placeholder).into(postPhotoPlaceholder);
                postPhotoPlaceholder.setTag(fullPath + "/" + fileName);
            }
        }
        // FILE_CHOOSER_PRE and FILE_CHOOSER_POST fill the before and after slots from a returned
        // content URI rather than from the camera output file.
        if (requestCode == Constants.FILE_CHOOSER_PRE || requestCode == Constants.FILE_CHOOSER_POST) {
            if (resultCode == RESULT_OK) {
                // The picked item's URI is loaded straight into the preview, so the preview
                // appears even when the file copy below fails.
                final Uri uri = intent.getData();
                Log.d("MUTTI", "" + uri.toString());
                if (requestCode == Constants.FILE_CHOOSER_PRE) {
                    picasso.load(uri.toString()).fit().centerCrop().placeholder(R.drawable.ic_placeholder).into(prePhotoPlaceholder);
                    // The URI is turned into a file path because the upload builds a File from it.
                    // The picture is copied first, so scaling leaves the user's own file as it is.
                    // A null path leaves preFilepath null, so no file1 part is sent, although the
                    // preview is still loaded.
                    preFilepath = MuttiTools.copyToOutputDirectory(FileUtils.getPath(thisActivity, uri), requestCode);
                    if (preFilepath != null) {
                        // This scale call takes the copied full path, where the camera branches
                        // pass only a file name with an extra flag.
                        if (!MuttiTools.scale(preFilepath)) {
                            Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.no_permission), Snackbar.LENGTH_LONG).show();
                        }
                        // Only a successful copy sets the tag, so the viewer opens the copy, never
                        // the picked original.
                        prePhotoPlaceholder.setTag(preFilepath);
                        Log.d("MUTTI", preFilepath);
                    } else {
                        Log.e("MUTTI", "No permission to read file?");
                    }
                }
                if (requestCode == Constants.FILE_CHOOSER_POST) {
                    picasso.load(uri.toString()).fit().centerCrop().placeholder(R.drawable.ic_placeholder).into(postPhotoPlaceholder);
                    // Copied like the before photo. A null path leaves postFilepath null, so no file2
                    // part is sent, although the preview is still loaded.
                    postFilepath = MuttiTools.copyToOutputDirectory(FileUtils.getPath(thisActivity, uri), requestCode);
                    if (postFilepath != null) {
                        // Failure here only shows the message; postFilepath and the tag are still
                        // set to the copied file.
                        if (!MuttiTools.scale(postFilepath)) {
                            Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.no_permission), Snackbar.LENGTH_LONG).show();
                        }
                        postPhotoPlaceholder.setTag(postFilepath);
                        Log.d("MUTTI", postFilepath);
                    } else {
                        Log.e("MUTTI", "No permission to read file?");
                    }
                }
            }
        }
    }

    /*
     * Scale a image given the file path.
     */
    private Bitmap scaleImage(String filePath) {
        // Decodes with ARGB_8888, four bytes per pixel, then shrinks the longer side to 555 pixels
        // using a whole-number divisor.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decode the file
        Bitmap bm = BitmapFactory.decodeFile(filePath, options);
        if (bm.getWidth() > bm.getHeight()) {
            // Landscape.
            int divisor = bm.getWidth() / 555;
            if (divisor > 0) {
                bm = Bitmap.createScaledBitmap(bm, 555, bm.getHeight() / divisor, true);
            }
        } else {
            // Portrait.
            int divisor = bm.getHeight() / 555;
            if (divisor > 0) {
                bm = Bitmap.createScaledBitmap(bm, bm.getWidth() / divisor, 555, true);
            }
        }
        Log.d("MUTTI", "Picture scaled.");
        return bm;
    }
}
