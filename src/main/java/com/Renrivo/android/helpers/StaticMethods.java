/*
 * Holds static helpers for connectivity, NFC support, restarting the app and converting
 * dimensions. The conversions share getResources, which prefers the application's resources and
 * falls back to the system resources when no app context exists.
 */
package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import androidx.annotation.DimenRes;

import com.Renrivo.android.slitte.SlitteApp;
import com.tobit.javaLogger.Log;

public class StaticMethods {
    private static final String TAG = StaticMethods.class.getSimpleName();

    private StaticMethods() {
    }

    @SuppressWarnings("deprecation")
    public static boolean hasNetworkConnection(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null context, a missing service or no active network all give false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNFCCompatible(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    /**
     * Relaunches the app's launcher activity in a new, cleared task.
     */
    public static void restartApp() {
        Context context = SlitteApp.Companion.getAppContext();
        if (context == null) {
            Log.w(TAG, "restartApp: no app context");
            return;
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            Log.w(TAG, "restartApp: no launch intent");
            return;
        }
        // CLEAR_TASK only takes effect together with NEW_TASK, and together they drop the current
        // activities; NEW_TASK is needed anyway because an application context has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.v(TAG, "restartApp");
        context.startActivity(intent);
    }

    public static float pxToDp(int px) {
        // Divides by the density factor; at density 2.0, 90 px is 45 dp.
        return px / getResources().getDisplayMetrics().density;
    }

    /**
     * @param dimenRes a dimension resource id
     * @return that dimension in px
     */
    public static int dpToPx(@DimenRes int dimenRes) {
        // Reads the dimension resource in its declared unit and converts it to whole pixels.
        return getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * Text-size variant of {@link #dpToPx(int)}: a dimension given in dp is read as sp, so the
     * user's font scale applies.
     */
    public static int spToPx(@DimenRes int dimenRes) {
        Resources resources = getResources();
        TypedValue value = new TypedValue();
        resources.getValue(dimenRes, value, true);
        // Only a dimension declared in dp is reread as sp. For example, 14dp at density 2 and font
        // scale 1.5 gives 14 × 2 × 1.5 = 42 px instead of 28. Any other unit goes through the
        // normal conversion.
        if (value.type == TypedValue.TYPE_DIMENSION && value.getComplexUnit() == TypedValue.COMPLEX_UNIT_DIP) {
            float sp = TypedValue.complexToFloat(value.data);
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics()));
        }
        return resources.getDimensionPixelSize(dimenRes);
    }

    /**
     * @return the current screen width in dp
     */
    public static int getDisplaySize(Context context) {
        // Comes from the configuration in dp, so it changes with orientation.
        return context.getResources().getConfiguration().screenWidthDp;
    }

    private static Resources getResources() {
        Context context = SlitteApp.Companion.getAppContext();
        return context != null ? context.getResources() : Resources.getSystem();
    }
}
