package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.network.BackendRequest;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tobit.javaLogger.Log;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Tapps of the site, kept as JSON in "PREF_TAPPS" and parsed again whenever the stored JSON
 * changes.
 */
public class TabManager {
    private static final String TAG = TabManager.class.getSimpleName();

    public static final TabManager INSTANCE = new TabManager();

    private String tappsJson;
    private ArrayList<Tab> tapps = new ArrayList<>();

    private TabManager() {
    }

    public static TabManager getINSTANCE() {
        return INSTANCE;
    }

    /** The shown tapp's id, kept by SlitteApp. */
    public int getCurrentTappId() {
        return SlitteApp.Companion.getCurrentTappId();
    }

    public void setCurrentTappId(int currentTappId) {
        SlitteApp.Companion.setCurrentTappId(currentTappId);
    }

    public synchronized ArrayList<Tab> getTapps() {
        String json = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_TAPPS", null);
        if (!Objects.equals(json, tappsJson)) {
            tappsJson = json;
            tapps = new ArrayList<>();
            if (json != null) {
                try {
                    ArrayList<Tab> parsed = new Gson().fromJson(json, new TypeToken<ArrayList<Tab>>() {}.getType());
                    if (parsed != null) {
                        tapps = parsed;
                    }
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, e, "Stored tapps are not readable");
                }
            }
        }
        return tapps;
    }

    /** Loads every tapp of the site from the server; only an answer that parses replaces the stored list. */
    public void fetchTapps() {
        BackendRequest.INSTANCE.fetchInto(TAG, R.string.tapps_url, "PREF_TAPPS", new TypeToken<ArrayList<Tab>>() {}.getType());
    }

    public Tab getTapp(int tappId) {
        for (Tab tab : getTapps()) {
            if (tab.getTappID() == tappId) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Timestamp of the stored tapp list; 0 makes the next fetch load every tapp again.
     */
    public void setTimestamp(long timestamp) {
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_TAPPS_TIMESTAMP", String.valueOf(timestamp));
    }
}
