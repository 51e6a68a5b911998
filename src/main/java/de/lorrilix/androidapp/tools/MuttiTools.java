package de.lorrilix.androidapp.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.lorrilix.androidapp.R;
import de.lorrilix.androidapp.activities.MasterActivity;
import de.lorrilix.androidapp.data.Constants;
import de.lorrilix.androidapp.net.NetTools;

public class MuttiTools {

    /**
     * Colour resource ids of the toolbar and tab strip, one per tab position.
     */
    public static final int[] colors = {
            R.color.category_color_0, R.color.category_color_1, R.color.category_color_2,
            R.color.category_color_3, R.color.category_color_4, R.color.category_color_5,
            R.color.category_color_6, R.color.category_color_7, R.color.category_color_8,
            R.color.category_color_9, R.color.category_color_10};

    /**
     * Colour resource ids of the status bar, one per tab position.
     */
    public static final int[] darkColors = {
            R.color.category_color_dark_0, R.color.category_color_dark_1, R.color.category_color_dark_2,
            R.color.category_color_dark_3, R.color.category_color_dark_4, R.color.category_color_dark_5,
            R.color.category_color_dark_6, R.color.category_color_dark_7, R.color.category_color_dark_8,
            R.color.category_color_dark_9, R.color.category_color_dark_10};

    /**
     * Category id per tab position; must stay in step with TabsAdapter.getItem.
     */
    public static final int[] categoryForPosition = {0, 1, 6, 2, 3, 4, 5, 7, 8, 9, 100};

    private static final String LIGHT_PACKAGE = "de.lorrilix.androidapp.light";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static void changeActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static boolean isLightVersionOfApp(Context context) {
        return LIGHT_PACKAGE.equals(context.getPackageName());
    }

    public static boolean isUserLoggedIn(Context context) {
        return context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getBoolean(Constants.USER_LOGGED_IN, false);
    }

    /**
     * @param millis time in milliseconds
     * @param format 100 for a date like 24.12.2015, 101 for a shorter date like 24.12.15
     */
    public static String formateUnixTimestamp(long millis, int format) {
        String pattern = format == 101 ? "dd.MM.yy" : "dd.MM.yyyy";
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(new Date(millis));
    }

    public static int fromDPToPixel(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void closeKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The versionCode of the installed app.
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app always finds its own package.
            throw new RuntimeException(e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetTools.isNetworkAvailable(context);
    }

    /**
     * Whether Google Play services are installed and enabled on this device. When they are not and
     * an activity is given with showDialog, a dialog tells the user.
     */
    public static boolean isPlayAvailable(Context context, MasterActivity activity, boolean showDialog) {
        boolean available;
        try {
            available = context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            available = false;
        }
        if (!available && activity != null && showDialog) {
            showDialog(activity, "Für Push-Nachrichten werden die Google Play-Dienste benötigt, die auf diesem Gerät nicht verfügbar sind.", "OK");
        }
        return available;
    }

    /**
     * A new file name for the photo of the given slot (request code), e.g. "photo_2342_1450000000000.jpg".
     * The time keeps a new photo from showing an image cached for an earlier one.
     */
    public static String getOutputFile(int fileCode) {
        return "photo_" + fileCode + "_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * The app's picture folder on external storage; created when missing.
     */
    public static File getOutputDirectory() {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tipps");
        directory.mkdirs();
        return directory;
    }

    /**
     * Copies the picture at path into {@link #getOutputDirectory()}, named as for fileCode.
     * @return the copy's path, or null when path is null or the copy fails
     */
    public static String copyToOutputDirectory(String path, int fileCode) {
        if (path == null) {
            return null;
        }
        File copy = new File(getOutputDirectory(), getOutputFile(fileCode));
        try (InputStream in = new FileInputStream(path); FileOutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return copy.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shrinks a JPEG in place, see {@link #scale(String)}.
     * @param inOutputDirectory true when fileName is a name inside {@link #getOutputDirectory()}
     */
    public static boolean scale(String fileName, boolean inOutputDirectory) {
        if (inOutputDirectory) {
            return scale(new File(getOutputDirectory(), fileName).getPath());
        }
        return scale(fileName);
    }

    /**
     * Shrinks the JPEG at path in place so that it fits MAX_IMAGE_SIZE_WIDTH x MAX_IMAGE_SIZE_HEIGHT.
     * @return false when the file can't be read or written
     */
    public static boolean scale(String path) {
        if (!new File(path).isFile()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return false;
        }
        float factor = Math.min((float) Constants.MAX_IMAGE_SIZE_WIDTH / width, (float) Constants.MAX_IMAGE_SIZE_HEIGHT / height);
        if (factor >= 1) {
            return true;
        }

        // Decode at the largest power-of-two reduction that is still at least the target size.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (width / (options.inSampleSize * 2) >= width * factor && height / (options.inSampleSize * 2) >= height * factor) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null) {
            return false;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, Math.round(width * factor), Math.round(height * factor), true);

        try (FileOutputStream out = new FileOutputStream(path)) {
            return scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static void showDialog(Activity activity, String message, String buttonText) {
        showDialog(activity, message, buttonText, null, false);
    }

    /**
     * @param unused callers pass null
     */
    public static void showDialog(Activity activity, String message, String buttonText, Object unused) {
        showDialog(activity, message, buttonText, unused, false);
    }

    /**
     * @param unused callers pass null
     * @param finishOnClick finish the activity when the button is pressed
     */
    public static void showDialog(final Activity activity, String message, String buttonText, Object unused, final boolean finishOnClick) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(!finishOnClick)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finishOnClick) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Shows the rationale, then requests the permissions with requestCode, so the activity's
     * onRequestPermissionsResult receives that code.
     */
    public static void showPermissionDialog(final Activity activity, String rationale, final String[] permissions, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .show();
    }
}
