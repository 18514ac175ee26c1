package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.network.BackendRequest;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tobit.javaLogger.Log;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Sub tapps of the site, kept as JSON in "PREF_SUBTAPPS"; null while none are stored.
 */
public class SubTappManager {
    private static final String TAG = SubTappManager.class.getSimpleName();

    private static final SubTappManager INSTANCE = new SubTappManager();

    private String subTappsJson;
    private ArrayList<SubTapp> subTapps;

    private SubTappManager() {
    }

    public static SubTappManager getINSTANCE() {
        return INSTANCE;
    }

    /** Loads the site's sub tapps from the server; only an answer that parses replaces the stored ones. */
    public void fetchSubTapps() {
        BackendRequest.INSTANCE.fetchInto(TAG, R.string.sub_tapps_url, "PREF_SUBTAPPS", new TypeToken<ArrayList<SubTapp>>() {}.getType());
    }

    public synchronized ArrayList<SubTapp> getSubTapps() {
        String json = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_SUBTAPPS", null);
        if (!Objects.equals(json, subTappsJson)) {
            subTappsJson = json;
            subTapps = null;
            if (json != null) {
                try {
                    subTapps = new Gson().fromJson(json, new TypeToken<ArrayList<SubTapp>>() {}.getType());
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, e, "Stored sub tapps are not readable");
                }
            }
        }
        return subTapps;
    }
}
