package se.norsazo.player.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typeface subtitles are drawn in. The library ships no subtitle font, so the platform's
 * sans-serif is used.
 */
public final class TypefaceUtil {

    private TypefaceUtil() {
    }

    public static Typeface getSvtSubtitleTypeface(Context context) {
        return Typeface.SANS_SERIF;
    }
}
