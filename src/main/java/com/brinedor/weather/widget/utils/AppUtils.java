/*
 * Package checks and intent launches for the widget. It can tell whether a package is installed
 * and whether the weather app is installed with its required minimum version met by this package's
 * versionCode. It also opens a URL in whatever activity handles it.
 */
package com.brinedor.weather.widget.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.brinedor.weather.widget.App;

public class AppUtils {
    private static final String WEATHER_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static boolean isPackageInstalled(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that maps to false.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The weather app is installed and its provider does not ask for a newer widget than this one.
     */
    public static boolean isWeatherAppAvailable(Context context) {
        try {
            // The && skips the version check when the app is absent. Example: supportMiniVersion 2
            // against versionCode 1 gives false, while the default 0 passes for any non-negative
            // versionCode.
            return isPackageInstalled(context, WEATHER_APP_PACKAGE) && App.getInstance().getSupportMiniVersion()
                    <= context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if looking up this package's own info fails.
            return false;
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the context may be a service or application rather than
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A URI with no handler is only logged, never thrown to the caller.
            Log.e("AppUtils", "openUrl: nothing opens " + url);
        }
    }
}
