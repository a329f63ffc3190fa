/*
 * Turns a display phrase into a string resource name and looks it up in the app's resources.
 */
package uk.co.zenretia.mentor.core.utils;

import android.content.Context;

public class ResourceHelper {

    /**
     * Example: "Health & Safety" becomes "health_&_safety", then "health_and_safety".
     * getIdentifier returns 0 when there is no such resource.
     */
    public static int getStringResourceIdentifier(String value, Context context) {

        String identifier = value.toLowerCase().replace(" ", "_");
        identifier = identifier.replace("&", "and");
        identifier = identifier.replaceAll("[^\\w\\s]+", "");

        return context.getResources().getIdentifier(identifier, "string",
                context.getPackageName());
    }

    public static String getStringFromResourceIdentifier(String value, Context context) {
        // An unmatched phrase passes id 0, and getString then throws Resources.NotFoundException.
        return context.getResources().getString(getStringResourceIdentifier(value, context));
    }
}
