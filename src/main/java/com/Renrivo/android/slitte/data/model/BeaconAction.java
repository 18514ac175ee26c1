/*
 * Hands a location URL that a beacon action queued to the main screen. It reads the URL from the
 * preferences, finds the open location fragment through the activity's static instance and
 * navigation manager, and loads the URL there. The entry is removed only once a fragment takes it,
 * so a later call of openPendingLocation tries again, for example after the activity has started.
 */
package com.Renrivo.android.slitte.data.model;

import android.content.Context;
import android.text.TextUtils;

import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.tobit.javaLogger.Log;
import com.tobit.loggerInterface.LogData;

public class BeaconAction {

    public static class ChaynsLocation {
        private static final String TAG = ChaynsLocation.class.getSimpleName();

        /**
         * Opens the location URL a beacon action queued in "PREF_PENDING_BEACON_LOCATION" in the
         * location fragment of the main screen. The URL stays queued while no such fragment is open.
         */
        public static void openPendingLocation() {
            Context context = SlitteApp.Companion.getAppContext();
            String url = Preferences.getPreference(context, "PREF_PENDING_BEACON_LOCATION", null);
            // Null or empty means nothing is queued.
            if (TextUtils.isEmpty(url)) {
                return;
            }

            SlitteActivity activity = SlitteActivity.getInstance();
            // A missing activity or manager is treated like a missing fragment.
            BaseNavigationManager navigationManager = activity != null ? activity.getNavigationManager() : null;
            ChaynsLocationFragment fragment = navigationManager != null ? navigationManager.getOpenChaynsLocationFragment() : null;
            if (fragment == null) {
                Log.v(TAG, "No location fragment open, location stays pending", new LogData().add("url", url));
                return;
            }

            // Removed before loading, so a second call does not load the same URL again.
            Preferences.removePreference(context, "PREF_PENDING_BEACON_LOCATION");
            Log.i(TAG, "Open pending location", new LogData().add("url", url));
            // Loaded without further options.
            fragment.loadLocationUrl(url, null, null, null);
        }
    }
}
