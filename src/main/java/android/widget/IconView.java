/*
 * Text view that renders its layout-supplied text in an icon font loaded from the app's assets,
 * centred in its bounds; when the font asset cannot be loaded it logs a warning and keeps the
 * default typeface.
 */
package android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import com.tobit.javaLogger.Log;

/**
 * TextView showing one glyph of the solid icon font (its text, e.g. "&#xf0c2;", comes from the
 * layout). Without the font in assets it uses the default typeface.
 */
public class IconView extends TextView {
    private static final String TAG = IconView.class.getSimpleName();

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // The layout editor preview skips the asset load, so it shows the text in the view's own
        // typeface.
        if (!isInEditMode()) {
            setTypeface(loadIconFont(context));
        }
    }

    private static Typeface loadIconFont(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/fa-solid-900.ttf");
        } catch (RuntimeException e) {
            Log.w(TAG, "Icon font missing, using default typeface");
            return Typeface.DEFAULT;
        }
    }
}
