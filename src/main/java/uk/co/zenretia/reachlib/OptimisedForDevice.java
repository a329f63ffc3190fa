/*
 * Device classes, read from and written to JSON as "Phone", "Tablet" and "Desktop".
 */
package uk.co.zenretia.reachlib;

import com.google.gson.annotations.SerializedName;

public enum OptimisedForDevice {
    @SerializedName("Phone")
    PHONE,
    @SerializedName("Tablet")
    TABLET,
    @SerializedName("Desktop")
    DESKTOP
}
