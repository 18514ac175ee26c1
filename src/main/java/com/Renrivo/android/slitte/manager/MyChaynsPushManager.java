package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.tobit.javaLogger.Log;

public class MyChaynsPushManager {
    private static final String TAG = MyChaynsPushManager.class.getSimpleName();

    private static final MyChaynsPushManager INSTANCE = new MyChaynsPushManager();

    private MyChaynsPushManager() {
    }

    public static MyChaynsPushManager getINSTANCE() {
        return INSTANCE;
    }

    /**
     * Removes the stored push messages and the person the push registration was made for, so
     * the next start registers again.
     */
    public void clearChaynsPushDatas() {
        Context context = SlitteApp.Companion.getAppContext();
        Preferences.removePreference(context, "PREF_MYCHAYNS_PUSH_DATA");
        Preferences.removePreference(context, "PREF_PUSH_PERSON_ID");
        Log.v(TAG, "Push data cleared");
    }
}
