/*
 * Builds the global information snapshot in two forms: a JSON tree from the static
 * getGlobalInformation, and typed objects set up by the constructor on the parent
 * GlobalInformation class. Both forms read the same sources: app settings, resources, the colour
 * manager, the tab and sub-tab lists, login state and device data. The JSON path nests static
 * helper classes (AppInfo, Device, AppUser and their children), and each helper returns its own
 * JSONObject, which the helper above it puts under a fixed key. The typed path nests inner
 * classes, each of which fills the matching parent type through its setters. Every value is read
 * at call time, so a snapshot goes stale once settings, login or tabs change.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Build;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.BuildConfig;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.grpc.PageManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.manager.SubTappManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.tobit.android.tobittextlib.TobitTextLib;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the parent GlobalInformation, so an instance can be used wherever that type is expected.
 * The JSON builder next to it needs no instance.
 */
public class GlobalInformation extends com.Renrivo.android.chayns.calls.data.GlobalInformation {
    /**
     * The New* classes are non-static inner classes, so they can only be built here, where an
     * enclosing instance exists. Pass the tab that is currently open, or null if none is; only the
     * app info uses it.
     */
    public GlobalInformation(Tab tab) {
        super();

        // appInfo is written straight to the parent's field, while device and user go through
        // setters. All three read live state, so build this object only after the app context,
        // settings and login managers are ready.
        appInfo = new NewAppInfo(tab);
        setDevice(new NewDeviceInfo());
        setAppUser(new NewAppUser());
    }

    /**
     * Each of the three sections is put in its own try block. A failure in one section therefore
     * drops only that key, and the other two still appear in the returned object.
     */
    public static JSONObject getGlobalInformation(Tab tab) {
        JSONObject globalInformation = new JSONObject();
        try {
            globalInformation.put("AppInfo", AppInfo.getAppInfo(tab));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The catch here is Exception rather than JSONException, so a runtime failure inside
        // getDevice's callees is absorbed here too and only the Device key is lost.
        try {
            globalInformation.put("Device", Device.getDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            globalInformation.put("AppUser", AppUser.getAppUser());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return globalInformation;
    }

    private static class AppUser {
        /**
         * Reads every field from the login manager singleton. Keys put before an exception stay in
         * the object, and the keys after it are left out.
         */
        private static JSONObject getAppUser() {
            JSONObject appUser = new JSONObject();
            try {
                appUser.put("FacebookID", LoginManager.Companion.getInstance().getFBID());
                appUser.put("FacebookAccessToken", LoginManager.Companion.getInstance().getFBAccessToken());
                // FacebookUserName and FullName both come from getCurrentName, so the two values
                // are always equal.
                appUser.put("FacebookUserName", LoginManager.Companion.getInstance().getCurrentName());

                appUser.put("PersonID", LoginManager.Companion.getInstance().getCurrentPersonId());
                appUser.put("TobitUserID", LoginManager.Companion.getInstance().getCurrentTobitUserId());
                appUser.put("TobitAccessToken", LoginManager.Companion.getInstance().getCurrentToken());

                appUser.put("FirstName", LoginManager.Companion.getInstance().getCurrentFirstName());
                appUser.put("LastName", LoginManager.Companion.getInstance().getCurrentLastName());
                appUser.put("FullName", LoginManager.Companion.getInstance().getCurrentName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return appUser;
        }
    }

    private static class Device {
        /**
         * SystemName is fixed to "Android". The version and model come from android.os.Build, and
         * the UID comes from the device identifier library for the app context.
         */
        private static JSONObject getDevice() {
            JSONObject device = new JSONObject();
            try {
                device.put("SystemName", "Android");
                device.put("SystemVersion", Build.VERSION.RELEASE);
                device.put("UID", DeviceIdentifier.getDeviceIdentifier(SlitteApp.Companion.getAppContext()));
                device.put("LanguageID", SlitteApp.Companion.getAppContext().getString(R.string.language_id));
                device.put("Model", Build.MODEL);
                // Metrics is a nested object of text and margin sizes, built by DeviceMetrics.
                device.put("Metrics", DeviceMetrics.getDeviceMetrics());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return device;
        }

        private static class DeviceMetrics {
            /**
             * Each Font entry passes a text-size dimension, a bottom margin, three zero sides and
             * a line-height dimension. A zero side means no margin on that side.
             */
            private static JSONObject getDeviceMetrics() {
                JSONObject deviceMetrics = new JSONObject();
                try {
                    deviceMetrics.put("BodyText", Font.getFont(R.dimen.bodytext, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_default));
                    // ContentTileMargin uses the same dimension for left and right and passes 0
                    // for top.
                    deviceMetrics.put("ContentTileMargin", Margin.getMargin(R.dimen.content_tile_margin_bottom, R.dimen.ticker_card_padding_left_right, 0, R.dimen.ticker_card_padding_left_right));
                    deviceMetrics.put("FontFace", "sans-serif-light");
                    deviceMetrics.put("H1", Font.getFont(R.dimen.headline_h1, R.dimen.headline_h1_margin_bottom, 0, 0, 0, R.dimen.text_line_height_h1));
                    deviceMetrics.put("H2", Font.getFont(R.dimen.headline_h2, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_h2));
                    deviceMetrics.put("Subtitle", Font.getFont(R.dimen.title_subline, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_title_subline));
                    deviceMetrics.put("TappIntroMargin", Margin.getMargin(R.dimen.tapp_header_margin_bottom, R.dimen.default_margin, R.dimen.tapp_header_margin_top, R.dimen.default_margin));
                    deviceMetrics.put("Title", Font.getFont(R.dimen.title, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_title));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return deviceMetrics;
            }

            private static class Margin {
                /**
                 * Parameters arrive in the order bottom, left, top, right, but keys are written as
                 * Bottom, Left, Right, Top. Callers must keep to the parameter order.
                 */
                private static JSONObject getMargin(int bottom, int left, int top, int right) {
                    JSONObject margin = new JSONObject();
                    try {
                        // Zero is treated as an empty side and becomes 0 without calling dpToPx.
                        // For example, getMargin(x, y, 0, y) gives Top 0 and converted values for
                        // the other three sides.
                        margin.put("Bottom", (bottom == 0) ? 0 : StaticMethods.dpToPx(bottom));
                        margin.put("Left", (left == 0) ? 0 : StaticMethods.dpToPx(left));
                        margin.put("Right", (right == 0) ? 0 : StaticMethods.dpToPx(right));
                        margin.put("Top", (top == 0) ? 0 : StaticMethods.dpToPx(top));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return margin;
                }
            }

            private static class Font {
                /**
                 * Size goes through spToPx, while LineHeight and the margin go through dpToPx. The
                 * text size and the spacing can therefore scale differently.
                 */
                private static JSONObject getFont(int size, int bottom, int left, int top, int right, int lineHeight) {
                    JSONObject font = new JSONObject();
                    try {
                        // lineHeight has no zero guard, unlike the margin sides, so every caller
                        // passes a real dimension here.
                        font.put("LineHeight", StaticMethods.dpToPx(lineHeight));
                        font.put("Margin", Margin.getMargin(bottom, left, top, right));
                        font.put("Size", StaticMethods.spToPx(size));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return font;
                }
            }
        }
    }

    private static class AppInfo {
        /**
         * Builds the app section. Any exception before the last key ends the build early, and the
         * keys put so far are still returned.
         */
        private static JSONObject getAppInfo(Tab tab) {
            JSONObject appInfo = new JSONObject();

            try {
                // The colour scheme ID is looked up from the default scheme colour, not from a
                // stored ID.
                appInfo.put("ColorScheme", SlitteApp.Companion.getColorSchemeID(SlitteApp.Companion.getDefaultColorSchemeColor()));
                appInfo.put("FacebookAppID", SlitteApp.Companion.getAppContext().getResources().getString(R.string.facebook_app_id));
                // Sends an empty string rather than nothing when settings hold no page ID, so the
                // key is always present on this path.
                appInfo.put("FacebookPageID", (SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getFacebookID() != null) ? SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getFacebookID() : "");
                // Joins two string resources with a hyphen. For example, "12" and "34" become
                // "12-34".
                appInfo.put("SiteID", SlitteApp.Companion.getAppContext().getResources().getString(R.string.site_id1) + "-" + SlitteApp.Companion.getAppContext().getResources().getString(R.string.site_id2));
                appInfo.put("Title", SlitteApp.Companion.getAppContext().getResources().getText(R.string.location_name));
                appInfo.put("Version", String.valueOf(BuildConfig.VERSION_CODE));
                appInfo.put("SchemeColors", ColorScheme.getColorScheme());
                appInfo.put("Tapps", TappInfo.getTappInfo());
                appInfo.put("PlaybackInfo", PlaybackInfo.getPlaybackInfo());
                // Booleans are sent as 1 or 0, here and in PlaybackInfo.
                appInfo.put("ChaynsProLicence", (SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).isChaynsProLicence()) ? 1 : 0);
                appInfo.put("LocationID", SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid));
                appInfo.put("Store", SlitteApp.Companion.getStorePackageName());

                // TappSelected is added only when a tab was passed in. Its own try block keeps a
                // JSON error here from reaching the outer catch; the keys before it are already in
                // place.
                if (tab != null) {
                    try {
                        JSONObject selectedTapp = new JSONObject();
                        selectedTapp.put("InternalName", tab.getName())
                                .put("ShowName", tab.getText())
                                .put("SortID", tab.getSortId())
                                .put("TappID", tab.getTappID());
                        appInfo.put("TappSelected", selectedTapp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return appInfo;
        }

        private static class PlaybackInfo {
            /**
             * Builds the playback state from preferences, the play-stream flag and settings.
             */
            private static JSONObject getPlaybackInfo() {
                JSONObject playbackInfo = new JSONObject();
                try {
                    // The button-visible preference defaults to false, so a missing preference is
                    // sent as 0.
                    playbackInfo.put("IsAppControlVisible", (Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", false)) ? 1 : 0);
                    playbackInfo.put("PlayBackStatus", (SlitteApp.Companion.isPlayStream()) ? 1 : 0);

                    String url = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null);
                    // The stored preference URL wins when it is set. The settings URL is used only
                    // when the preference is null. If both are null the value is null, and
                    // org.json's put removes the key instead of storing null.
                    playbackInfo.put("StreamURL", (url == null && SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getStreamURL() != null) ? SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getStreamURL() : url);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return playbackInfo;
            }
        }

        private static class ColorScheme {
            /**
             * Each colour is masked with 0xFFFFFF to drop the alpha byte and is then printed as
             * six upper-case hex digits. For example, 0xFF3366CC becomes "#3366CC" and 0xFF00000A
             * becomes "#00000A".
             */
            private static JSONObject getColorScheme() {
                JSONObject colorScheme = new JSONObject();
                try {
                    colorScheme.put("Background", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getTappBackground())));
                    colorScheme.put("C100", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(1.0f))));
                    colorScheme.put("C80", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.8f))));
                    colorScheme.put("C30", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.3f))));
                    colorScheme.put("C20", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.2f))));
                    colorScheme.put("C10", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.1f))));
                    colorScheme.put("Item", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getEntryBackground())));
                    // Menu reads the same 0.1 shade as C10, so the two values are always equal.
                    colorScheme.put("Menu", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.1f))));
                    colorScheme.put("Text", String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getBodyText())));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return colorScheme;
            }
        }

        private static class TappInfo {
            /**
             * Starts as null and becomes an array only when the list has entries. An empty list
             * therefore yields null, and the Tapps key is then left out of the app info.
             */
            private static JSONArray getTappInfo() {
                JSONArray tappInfo = null;

                // The tab manager's list is read first. When isChaynsApp is true, it is replaced
                // by the page manager's navigation list.
                ArrayList<Tab> tapps = TabManager.getINSTANCE().getTapps();

                if (SlitteApp.Companion.isChaynsApp()) {
                    tapps = PageManager.Companion.getInstance().getNavigationPageList();
                }

                if (tapps.size() > 0) {
                    tappInfo = new JSONArray();
                    for (Tab tab : tapps) {
                        // Only tabs whose isDisplayed is true are sent. A tab with a JSON error is
                        // skipped, and the rest are still added.
                        if (tab.isDisplayed()) {
                            try {
                                tappInfo.put(new JSONObject().put("InternalName", tab.getName())
                                        .put("ShowName", tab.getText())
                                        .put("SortID", tab.getSortId())
                                        .put("TappID", tab.getTappID()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return tappInfo;
            }
        }
    }

    /**
     * The typed form of the app section, filled through the parent's setters. Unlike the JSON
     * path, it also carries location, domain, sub-tap, colour-mode and store data.
     */
    private class NewAppInfo extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppInfo {
        public NewAppInfo(Tab tab) {
            super();

            setColorScheme(SlitteApp.Companion.getColorSchemeID(SlitteApp.Companion.getDefaultColorSchemeColor()));
            setFacebookAppID(SlitteApp.Companion.getAppContext().getResources().getString(R.string.facebook_app_id));
            setFacebookPageID((SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getFacebookID() != null) ? SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getFacebookID() : "");
            // SiteID is assigned straight to the inherited field instead of through a setter. It
            // is built the same way as the JSON SiteID.
            SiteID = (SlitteApp.Companion.getAppContext().getResources().getString(R.string.site_id1) + "-" + SlitteApp.Companion.getAppContext().getResources().getString(R.string.site_id2));
            setTitle(SlitteApp.Companion.getAppContext().getResources().getText(R.string.location_name).toString());
            setVersion(String.valueOf(BuildConfig.VERSION_CODE));
            setSchemeColors(new NewSchemeColor());
            // The list must be set before the loop below, because the loop appends through
            // getTapps(). requireNonNull there fails fast if no list is set.
            setTapps(new ArrayList<>());

            setLocationID(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid));
            setLocationPersonID(SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getLocationPersonID());
            setAppFlavor(SlitteApp.Companion.getAppContext().getResources().getString(R.string.app_flavor));
            setLanguage(SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getLocationLanguage());

            setAdEnabled(false);
            setArEnabled(false);

            // Every tab in the list is added here with no isDisplayed filter, so this list can
            // hold more entries than the JSON Tapps array.
            ArrayList<Tab> tapps = TabManager.getINSTANCE().getTapps();

            if (SlitteApp.Companion.isChaynsApp()) {
                tapps = PageManager.Companion.getInstance().getNavigationPageList();
            }

            if (tapps.size() > 0) {
                for (Tab t : tapps) {
                    Objects.requireNonNull(getTapps()).add(new NewTab(t));
                }
            }

            setPlaybackInfo(new NewPlaybackInfo());
            setChaynsProLicence((SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).isChaynsProLicence()) ? 1 : 0);
            // A null tab leaves TappSelected at whatever the parent constructor set.
            if (tab != null) {
                setTappSelected(new NewTab(tab));
            }

            ArrayList<SubTapp> subTapps = SubTappManager.getINSTANCE().getSubTapps();

            // SubTapps is replaced only when the sub-tap manager has entries. A null or empty list
            // leaves the parent's value untouched.
            if (subTapps != null && subTapps.size() > 0) {
                setSubTapps(new ArrayList<>());
                for (SubTapp st : subTapps) {
                    getSubTapps().add(new NewTab(st));
                }
            }

            setDomain(SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getDomain());
            // The default scheme colour is sent with its alpha byte removed, in the same #RRGGBB
            // form as the scheme colours.
            setColor(String.format("#%06X", (0xFFFFFF & SlitteApp.Companion.getDefaultColorSchemeColor())));

            ColorManager.MODE mode = SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getThemeMode();
            // The test preference overrides the theme mode whenever it exists at all: true forces
            // DARK and false forces LIGHT. Its default of false is never used, because the exists
            // check has already passed.
            if (Preferences.exists(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST")) {
                mode = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST", false) ? ColorManager.MODE.DARK : ColorManager.MODE.LIGHT;
            }

            setStorePackageName(SlitteApp.Companion.getStorePackageName());
            // The mode is sent as its ordinal, so reordering ColorManager.MODE changes the number
            // that is sent.
            setColorMode(mode.ordinal());
        }

        /**
         * Mirrors the JSON PlaybackInfo, with the same 1/0 mapping and the same stream-URL
         * preference order.
         */
        private class NewPlaybackInfo extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppInfo.NewPlaybackInfo {
            public NewPlaybackInfo() {
                super();

                setIsAppControlVisible((Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", false)) ? 1 : 0);
                setPlayBackStatus((SlitteApp.Companion.isPlayStream()) ? 1 : 0);

                String url = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null);
                // Unlike the JSON path, a null result here is passed to setStreamURL as null
                // instead of being dropped.
                setStreamURL((url == null && SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getStreamURL() != null) ? SettingsManager.getINSTANCE(SlitteApp.Companion.getAppContext()).getStreamURL() : url);
            }
        }

        /**
         * Copies a tab's identity and layout fields, in the shape used both for the tab list and
         * for the selected tab.
         */
        private class NewTab extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppInfo.NewTab {
            public NewTab(Tab tab) {
                super();

                setInternalName(tab.getName());
                setShowName(tab.getText());
                setSortID(tab.getSortId());
                setTappID(tab.getTappID());
                // ExclusiveView is true only for the EXCLUSIVE view mode. getLayoutOptions() is
                // dereferenced without a check, so each tab passed in needs layout options.
                setExclusiveView(tab.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE);
                setSubTapp(tab.isSubTapp());
                setCustomUrl(tab.getCustomUrl());
                setHiddenFromMenu(tab.isHideFromMenu());
            }

            /**
             * Same field mapping for SubTapp entries, so that sub-taps can be placed in the same
             * list type.
             */
            public NewTab(SubTapp tab) {
                super();

                setInternalName(tab.getName());
                setShowName(tab.getText());
                setSortID(tab.getSortId());
                setTappID(tab.getTappID());
                setExclusiveView(tab.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE);
                setSubTapp(tab.isSubTapp());
                setCustomUrl(tab.getCustomUrl());
                setHiddenFromMenu(tab.isHideFromMenu());
            }
        }

        /**
         * Typed form of ColorScheme, with the same masking and formatting. Menu again repeats C10.
         */
        private class NewSchemeColor extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppInfo.NewSchemeColor {
            public NewSchemeColor() {
                super();

                setBackground(String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getTappBackground())));
                setC100(String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(1.0f))));
                setC80(String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.8f))));
                setC30(String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.3f))));
                setC20(String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.2f))));
                setC10(String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.1f))));
                setItem(String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getEntryBackground())));
                setMenu(String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getColor(0.1f))));
                setText(String.format("#%06X", (0xFFFFFF & ColorManager.getINSTANCE().getBodyText())));
            }
        }
    }

    /**
     * Typed form of the device section. It uses the same sources as Device.getDevice, with no try
     * block, so an exception reaches the constructor's caller.
     */
    private class NewDeviceInfo extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewDeviceInfo {
        public NewDeviceInfo() {
            super();

            setSystemName("Android");
            setSystemVersion(Build.VERSION.RELEASE);
            setUID(DeviceIdentifier.getDeviceIdentifier(SlitteApp.Companion.getAppContext()));
            setLanguageID(SlitteApp.Companion.getAppContext().getString(R.string.language_id));
            setModel(Build.MODEL);
            setMetrics(new NewDeviceMetrics());
        }

        /**
         * Passes the same dimension arguments as DeviceMetrics, so both paths report identical
         * sizes.
         */
        private class NewDeviceMetrics extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewDeviceInfo.NewDeviceMetrics {
            public NewDeviceMetrics() {
                super();

                setBodyText(new NewFont(R.dimen.bodytext, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_default));
                setContentTileMargin(new NewMargin(R.dimen.content_tile_margin_bottom, R.dimen.ticker_card_padding_left_right, 0, R.dimen.ticker_card_padding_left_right));
                setFontFace("sans-serif-light");
                setH1(new NewFont(R.dimen.headline_h1, R.dimen.headline_h1_margin_bottom, 0, 0, 0, R.dimen.text_line_height_h1));
                setH2(new NewFont(R.dimen.headline_h2, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_h2));
                setSubtitle(new NewFont(R.dimen.title_subline, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_title_subline));
                setTappIntroMargin(new NewMargin(R.dimen.tapp_header_margin_bottom, R.dimen.default_margin, R.dimen.tapp_header_margin_top, R.dimen.default_margin));
                setTitle(new NewFont(R.dimen.title, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_title));
            }

            public class NewMargin extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewDeviceInfo.NewDeviceMetrics.NewMargin {
                /**
                 * Same zero-means-empty rule and bottom, left, top, right parameter order as the
                 * JSON Margin.
                 */
                public NewMargin(int bottom, int left, int top, int right) {
                    super();

                    setBottom((bottom == 0) ? 0 : StaticMethods.dpToPx(bottom));
                    setLeft((left == 0) ? 0 : StaticMethods.dpToPx(left));
                    setRight((right == 0) ? 0 : StaticMethods.dpToPx(right));
                    setTop((top == 0) ? 0 : StaticMethods.dpToPx(top));
                }
            }

            private class NewFont extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewDeviceInfo.NewDeviceMetrics.NewFont {
                /**
                 * Builds its margin from the four side arguments through NewMargin. The size goes
                 * through spToPx and the line height through dpToPx.
                 */
                public NewFont(int size, int bottom, int left, int top, int right, int lineHeight) {
                    super();

                    setLineHeight(StaticMethods.dpToPx(lineHeight));
                    setMargin(new NewMargin(bottom, left, top, right));
                    setSize(StaticMethods.spToPx(size));
                }
            }
        }
    }

    /**
     * Typed form of the user section. On top of the JSON fields it adds the app language from the
     * text library.
     */
    private class NewAppUser extends com.Renrivo.android.chayns.calls.data.GlobalInformation.NewAppUser {
        public NewAppUser() {
            super();

            setFacebookID(LoginManager.Companion.getInstance().getFBID());
            setFacebookAccessToken(LoginManager.Companion.getInstance().getFBAccessToken());
            setFacebookUserName(LoginManager.Companion.getInstance().getCurrentName());

            setPersonID(LoginManager.Companion.getInstance().getCurrentPersonId());
            setTobitUserID(LoginManager.Companion.getInstance().getCurrentTobitUserId());
            setTobitAccessToken(LoginManager.Companion.getInstance().getCurrentToken());

            setFirstName(LoginManager.Companion.getInstance().getCurrentFirstName());
            setLastName(LoginManager.Companion.getInstance().getCurrentLastName());
            setFullName(LoginManager.Companion.getInstance().getCurrentName());

            // The language comes from the text library singleton, not from the LanguageID string
            // resource used for the device.
            setLanguage(TobitTextLib.INSTANCE.getAppLang());
        }
    }
}
