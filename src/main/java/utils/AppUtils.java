/*
 * Stateless static helpers over the app's own package data and small conversions. Manifest
 * meta-data and the version name fall back to an empty string and the status bar height to 0.
 * Photo files get timestamped names in a folder under the external files directory.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App facts (channel, city, version, status bar) and small helpers for the web page and the photo
 * picker.
 */
public class AppUtils {

    public static String getChannel(Context context) {
        return getMetaData(context, "CHANNEL");
    }

    public static String getCityCode(Context context) {
        return getMetaData(context, "CITY_CODE");
    }

    // a value from the manifest's <meta-data>; "" when it is missing
    private static String getMetaData(Context context, String key) {
        // Any failure lands in the catch and gives "", including an application with no meta-data
        // bundle, where metaData is null. A numeric value comes back as its digits through
        // toString.
        try {
            Object value = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The height is looked up by name among the platform's own dimens, and an id of 0 means
        // none was found.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent pixels do not survive. NO_WRAP keeps the
        // Base64 on one line without newlines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            // Reaching here means the package exists; NameNotFoundException means it is absent.
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // opens the app's page in the given store
    public static void launchMarket(Context context, String appPkg, String marketPkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
        intent.setPackage(marketPkg);
        // NEW_TASK lets a non-activity context start it. If marketPkg is not installed,
        // startActivity throws ActivityNotFoundException, and isAppInstalled can be checked first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String generateFileName() {
        // Millisecond precision keeps names made within the same second apart, and Locale.US keeps
        // the digits ASCII.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    // photos live in external-files/photo, which file_paths shares through the FileProvider
    public static File getPhotoDir(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "photo");
        // The result of mkdirs is ignored; it is also false when the folder already exists.
        dir.mkdirs();
        return dir;
    }
}
