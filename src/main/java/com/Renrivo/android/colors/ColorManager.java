/*
 * Turns the site's main colour into the colours of toolbar, text, backgrounds and list entries.
 * Each getter asks getMode for the current theme, then either returns a fixed colour or blends the
 * main colour into white or into the dark base with calculateColor. Nothing is cached except the
 * lazily created singleton, so every call re-reads the settings and the main colour.
 */
package com.Renrivo.android.colors;

import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.utils.Preferences;

/**
 * Colour scheme of the site. Every colour is derived on each call from the site's main colour and
 * the theme mode (a stored PREF_DARK_MODE_TEST overrides the mode), so it follows setting changes.
 */
public class ColorManager {

    /** Theme modes; the ordinal is sent to pages, so the order is fixed. */
    public enum MODE {
        /**
         * The switches below handle DARK and PURE explicitly and give LIGHT the default branch.
         */
        LIGHT, DARK, PURE
    }

    public enum COLORS {
        WHITE(0xFFFFFFFF),
        BLACK(0xFF000000),
        /** Base of dark backgrounds. */
        BACKGROUND10(0xFF1A1A1A);

        private final int color;

        COLORS(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    private static ColorManager INSTANCE;

    private ColorManager() {
    }

    /**
     * Created on first use under the class lock; the instance holds no state, so results always
     * reflect the current settings.
     */
    public static synchronized ColorManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new ColorManager();
        }
        return INSTANCE;
    }

    public int getToolbar() {
        switch (getMode()) {
            case DARK:
                // In dark mode the toolbar keeps 15% of the main colour over the dark base; for a
                // red channel of 255 over the base's 26 this gives 26 + (255 − 26) × 0.15 = 60.35,
                // rounded to 60.
                return calculateColor(0.15f, getMainColor(), COLORS.BACKGROUND10.getColor());
            case PURE:
                return COLORS.WHITE.getColor();
            default:
                return getMainColor();
        }
    }

    public int getBodyText() {
        return getMode() == MODE.DARK ? COLORS.WHITE.getColor() : COLORS.BLACK.getColor();
    }

    /** Colour of active icons and titles on the toolbar. */
    public int getMenuActiveIcon() {
        // The pure toolbar is white (see getToolbar), so its icons take the main colour; the
        // coloured light toolbar and the dark toolbar get white icons.
        return getMode() == MODE.PURE ? getMainColor() : COLORS.WHITE.getColor();
    }

    public int getTappBackground() {
        switch (getMode()) {
            case DARK:
                return calculateColor(0.10f, getMainColor(), COLORS.BACKGROUND10.getColor());
            case PURE:
                return COLORS.WHITE.getColor();
            default:
                // The light background is a 7% tint over white: a channel of 0 becomes 255 + (0 −
                // 255) × 0.07 = 237.15, rounded to 237.
                return calculateColor(0.07f, getMainColor(), COLORS.WHITE.getColor());
        }
    }

    public int getChaynsIDTappBackground() {
        // Only dark mode reuses the tapp background; light and pure both get plain white.
        return getMode() == MODE.DARK ? getTappBackground() : COLORS.WHITE.getColor();
    }

    /** Background of list entries ("Item" in the scheme). */
    public int getEntryBackground() {
        switch (getMode()) {
            case DARK:
                return calculateColor(0.20f, getMainColor(), COLORS.BACKGROUND10.getColor());
            case PURE:
                return calculateColor(0.07f, getMainColor(), COLORS.WHITE.getColor());
            default:
                return COLORS.WHITE.getColor();
        }
    }

    public int getWaitcursor() {
        return getMainColor();
    }

    /**
     * The main colour at the given strength (1.0 = main colour, 0.1 = mostly background), mixed
     * towards white, or towards {@link COLORS#BACKGROUND10} in dark mode.
     */
    public int getColor(float strength) {
        int base = getMode() == MODE.DARK ? COLORS.BACKGROUND10.getColor() : COLORS.WHITE.getColor();
        return calculateColor(strength, getMainColor(), base);
    }

    /**
     * Per channel {@code base + (color - base) * factor}, opaque.
     */
    public int calculateColor(float factor, int color, int baseColor) {
        // Each channel is cut out of the packed ARGB int by shifting and masking; the alpha bytes
        // of both inputs are ignored, and the result is forced opaque.
        int red = mix(factor, (color >> 16) & 0xFF, (baseColor >> 16) & 0xFF);
        int green = mix(factor, (color >> 8) & 0xFF, (baseColor >> 8) & 0xFF);
        int blue = mix(factor, color & 0xFF, baseColor & 0xFF);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static int mix(float factor, int channel, int baseChannel) {
        // A factor above 1 or below 0 extrapolates beyond the two colours, so the value is clamped
        // to 0..255; otherwise it would spill into the neighbouring channel when packed.
        int value = Math.round(baseChannel + (channel - baseChannel) * factor);
        return Math.max(0, Math.min(255, value));
    }

    private int getMainColor() {
        // Full alpha is ORed in so that a main colour given without an alpha byte still comes out
        // opaque.
        return 0xFF000000 | SlitteApp.Companion.getDefaultColorSchemeColor();
    }

    private MODE getMode() {
        Context context = SlitteApp.Companion.getAppContext();
        // A stored test flag overrides the settings, but it can only select DARK or LIGHT, never
        // PURE.
        if (Preferences.exists(context, "PREF_DARK_MODE_TEST")) {
            return Preferences.getPreference(context, "PREF_DARK_MODE_TEST", false) ? MODE.DARK : MODE.LIGHT;
        }
        return SettingsManager.getINSTANCE(context).getThemeMode();
    }
}
