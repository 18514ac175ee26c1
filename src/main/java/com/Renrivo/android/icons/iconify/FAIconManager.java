/*
 * Draws icon-font glyphs into bitmaps. getIconDrawable wraps getBitmap, which resolves the name to
 * a single glyph through getGlyph and takes the style's typeface from getTypeface. It then sizes
 * and centres the glyph within the padding and the optional shadow. Typefaces are loaded once per
 * style and kept in the singleton, whose cache is shared under the instance lock.
 */
package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.tobit.javaLogger.Log;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Renders Font Awesome icons into bitmaps. The icon name may be a Font Awesome name ("fa-home",
 * "fas fa-home", "home") or a glyph code ("f015"). Unknown names show their first letter. The
 * fonts are read from assets/fonts; a missing font falls back to the default typeface.
 */
public class FAIconManager {
    private static final String TAG = FAIconManager.class.getSimpleName();

    /**
     * Keys are bare names with no fa- prefix; getGlyph strips prefixes before the lookup.
     */
    private static final Map<String, Integer> GLYPHS = new HashMap<>();

    static {
        GLYPHS.put("home", 0xf015);
        GLYPHS.put("star", 0xf005);
        GLYPHS.put("heart", 0xf004);
        GLYPHS.put("search", 0xf002);
        GLYPHS.put("user", 0xf007);
        GLYPHS.put("check", 0xf00c);
        GLYPHS.put("times", 0xf00d);
        GLYPHS.put("cog", 0xf013);
        GLYPHS.put("qrcode", 0xf029);
        GLYPHS.put("camera", 0xf030);
        GLYPHS.put("map-marker", 0xf041);
        GLYPHS.put("info-circle", 0xf05a);
        GLYPHS.put("arrow-left", 0xf060);
        GLYPHS.put("plus", 0xf067);
        GLYPHS.put("exclamation-triangle", 0xf071);
        GLYPHS.put("comment", 0xf075);
        GLYPHS.put("shopping-cart", 0xf07a);
        GLYPHS.put("phone", 0xf095);
        GLYPHS.put("cloud", 0xf0c2);
        GLYPHS.put("bars", 0xf0c9);
        GLYPHS.put("envelope", 0xf0e0);
        GLYPHS.put("bell", 0xf0f3);
        GLYPHS.put("calendar", 0xf133);
        GLYPHS.put("wifi", 0xf1eb);
    }

    private static FAIconManager instance;

    private final Context context;
    private final Map<Iconify.FAIconStyle, Typeface> typefaces = new EnumMap<>(Iconify.FAIconStyle.class);

    private FAIconManager(Context context) {
        // The application context is kept, so the singleton does not hold on to the activity that
        // first asked for it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the context of the first call is stored; later contexts are ignored here.
     */
    public static synchronized FAIconManager getInstance(Context context) {
        if (instance == null) {
            instance = new FAIconManager(context);
        }
        return instance;
    }

    public Drawable getIconDrawable(Context context, String iconName, Iconify.FAIconStyle style, int width, int height,
                                    int color, boolean withShadow, int padding) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                getBitmap(context, iconName, style, width, height, color, withShadow, padding));
        // The bounds are set to the requested size, so the drawable is laid out at width x height
        // whatever the bitmap's density scaling.
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    /**
     * Draws the icon's glyph centred in a width x height bitmap.
     *
     * @param padding space in px kept free on every side
     * @throws IllegalArgumentException for an empty name or a non-positive size
     */
    public Bitmap getBitmap(Context context, String iconName, Iconify.FAIconStyle style, int width, int height,
                            int color, boolean withShadow, int padding) {
        String glyph = getGlyph(iconName);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(getTypeface(style));
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);

        float shadowRadius = 0f;
        if (withShadow) {
            // The shadow radius is 6% of the shorter side, and the shadow is offset downward by
            // half of it; 100 x 80 px gives a radius of 4.8 and an offset of 2.4.
            shadowRadius = Math.min(width, height) * 0.06f;
            paint.setShadowLayer(shadowRadius, 0f, shadowRadius / 2f, 0x66000000);
        }

        // The text size starts at the space left once padding and shadow are taken from both
        // sides: 100 x 80 with padding 10 and shadow 4.8 gives 80 − 2 × 14.8 = 50.4. It is kept at
        // 1 or more, so a large padding cannot give a zero or negative size.
        float available = Math.max(1f, Math.min(width, height) - 2f * (padding + shadowRadius));
        paint.setTextSize(available);
        Rect bounds = new Rect();
        paint.getTextBounds(glyph, 0, glyph.length(), bounds);
        int largest = Math.max(bounds.width(), bounds.height());
        if (largest > available) {
            // If the glyph's measured box is larger than that space, the size is scaled by
            // available / largest: a 60 px box for 50.4 gives 50.4 × 50.4 / 60 ≈ 42.3.
            paint.setTextSize(available * available / largest);
            paint.getTextBounds(glyph, 0, glyph.length(), bounds);
        }

        // Centre alignment handles x. For y, subtracting the box centre, which is negative above
        // the baseline, moves the baseline so that the glyph's box sits in the middle.
        canvas.drawText(glyph, width / 2f, height / 2f - bounds.exactCenterY(), paint);
        return bitmap;
    }

    private static String getGlyph(String iconName) {
        if (iconName == null || iconName.trim().isEmpty()) {
            throw new IllegalArgumentException("icon name is empty");
        }
        String name = iconName.trim().toLowerCase(Locale.ROOT);
        // "fas fa-home" -> "fa-home" -> "home"
        name = name.substring(name.lastIndexOf(' ') + 1);
        if (name.startsWith("fa-")) {
            name = name.substring(3);
        }

        Integer codePoint = GLYPHS.get(name);
        // A name that is not a known icon but is exactly four hex digits is read as a code point,
        // accepted only inside the Unicode Private Use Area U+E000..U+F8FF. "fas fa-f015" becomes
        // 0xF015; "0041" is out of range and falls through to the letter fallback, drawing "0".
        if (codePoint == null && name.matches("[0-9a-f]{4}")) {
            int code = Integer.parseInt(name, 16);
            if (code >= 0xe000 && code <= 0xf8ff) {
                codePoint = code;
            }
        }
        if (codePoint == null) {
            Log.w(TAG, "Unknown icon " + iconName);
            // Unknown names show their first character upper-cased, so "fa-rocket" draws "R".
            return name.substring(0, 1).toUpperCase(Locale.ROOT);
        }
        // Character.toChars builds a surrogate pair for code points above U+FFFF; every code point
        // accepted here fits in one char.
        return new String(Character.toChars(codePoint));
    }

    /**
     * synchronized keeps two threads from loading the same font at once and guards the EnumMap
     * against concurrent updates.
     */
    private synchronized Typeface getTypeface(Iconify.FAIconStyle style) {
        Typeface typeface = typefaces.get(style);
        if (typeface == null) {
            String asset;
            switch (style) {
                case REGULAR:
                    asset = "fonts/fa-regular-400.ttf";
                    break;
                case LIGHT:
                    asset = "fonts/fa-light-300.ttf";
                    break;
                // SOLID, and any style not listed, uses the solid font.
                default:
                    asset = "fonts/fa-solid-900.ttf";
                    break;
            }
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), asset);
            } catch (RuntimeException e) {
                Log.w(TAG, "Icon font " + asset + " missing, using default typeface");
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(style, typeface);
        }
        return typeface;
    }
}
