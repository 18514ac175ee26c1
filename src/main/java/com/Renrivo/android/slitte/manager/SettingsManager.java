package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.chayns.api.models.Imprint;
import com.Renrivo.android.chayns.api.models.LocationSettings;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.network.BackendRequest;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tobit.javaLogger.Log;

import java.util.Objects;

/**
 * Settings of the site, kept as JSON in "PREF_LOCATION_SETTINGS" and parsed again whenever the
 * stored JSON changes.
 */
public class SettingsManager {
    private static final String TAG = SettingsManager.class.getSimpleName();

    private static SettingsManager INSTANCE;

    private final Gson gson = new Gson();
    private Context context;
    private String settingsJson;
    private Settings settings = new Settings();
    private LocationSettings locationSettings;

    private SettingsManager() {
    }

    public static synchronized SettingsManager getINSTANCE(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SettingsManager();
        }
        if (INSTANCE.context == null && context != null) {
            INSTANCE.context = context.getApplicationContext();
        }
        return INSTANCE;
    }

    public String getThemeColor() {
        return getSettings().themeColor;
    }

    public ColorManager.MODE getThemeMode() {
        switch (getSettings().colorMode) {
            case 1:
                return ColorManager.MODE.DARK;
            case 2:
                return ColorManager.MODE.PURE;
            default:
                return ColorManager.MODE.LIGHT;
        }
    }

    public boolean isForceLogin() {
        return getSettings().forceLogin;
    }

    public String getStreamURL() {
        return getSettings().streamUrl;
    }

    public String getFacebookID() {
        return getSettings().facebookId;
    }

    public int getFont() {
        return getSettings().fontId;
    }

    public LocationSettings getLocationSettings() {
        getSettings();
        return locationSettings;
    }

    public boolean isChaynsProLicence() {
        return getSettings().chaynsProLicence;
    }

    public String getLocationPersonID() {
        return getSettings().locationPersonId;
    }

    public String getLocationLanguage() {
        return getSettings().language;
    }

    public String getDomain() {
        return getSettings().domain;
    }

    public Imprint getImprint() {
        return getSettings().imprint;
    }

    /** Loads the site's settings from the server; only an answer that parses replaces the stored ones. */
    public void fetchSettings() {
        BackendRequest.INSTANCE.fetchInto(TAG, R.string.location_settings_url, "PREF_LOCATION_SETTINGS", Settings.class);
    }

    private synchronized Settings getSettings() {
        String json = Preferences.getPreference(context, "PREF_LOCATION_SETTINGS", null);
        if (!Objects.equals(json, settingsJson)) {
            settingsJson = json;
            settings = new Settings();
            locationSettings = null;
            if (json != null) {
                try {
                    Settings parsed = gson.fromJson(json, Settings.class);
                    if (parsed != null) {
                        settings = parsed;
                    }
                    locationSettings = gson.fromJson(json, LocationSettings.class);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, e, "Stored location settings are not readable");
                }
            }
        }
        return settings;
    }

    /** Gson model of the stored settings; "design" of the same JSON is read as LocationSettings. */
    private static class Settings {
        String themeColor;
        /** 0 light, 1 dark, 2 pure */
        int colorMode;
        boolean forceLogin;
        String streamUrl;
        String facebookId;
        int fontId;
        boolean chaynsProLicence;
        String locationPersonId;
        String language;
        String domain;
        Imprint imprint;
    }
}
