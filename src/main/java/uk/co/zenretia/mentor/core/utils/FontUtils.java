package uk.co.zenretia.mentor.core.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces by weight ("Regular", "Bold" or "Light"), from the system sans-serif family.
 */
public class FontUtils {
    public static Typeface getAppTypeface(Context context, String weight) {
        if ("Bold".equals(weight)) {
            return Typeface.create("sans-serif", Typeface.BOLD);
        }
        if ("Light".equals(weight)) {
            return Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
}
