/*
 * A lazily created singleton keeps the application context and loads the font the first time
 * either getter asks for it. Later calls reuse that same Typeface.
 */
package ir.elnonor.pishkhan.widget;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces loaded once from the app's assets. One font holds both the Persian letters and the
 * icon glyphs, so both getters give it.
 */
public class FontHelper {
    public static final String FONT_ASSET = "fonts/DejaVuSans.ttf";
    private static FontHelper instance;
    private final Context context;
    private Typeface typeface;

    private FontHelper(Context context) {
        this.context = context;
    }

    public static synchronized FontHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the long-lived singleton holds no activity.
            instance = new FontHelper(context.getApplicationContext());
        }
        return instance;
    }

    public Typeface getPersianTextTypeface() {
        return getTypeface();
    }

    public Typeface getIconTypeface() {
        return getTypeface();
    }

    /**
     * Synchronized so that two threads asking at once still read the asset only once.
     */
    private synchronized Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
        }
        return typeface;
    }
}
