/*
 * Error codes a server reply can carry, mapped by Gson from the mixed-case wire names to
 * upper-case constants. A wire name not listed here matches no constant, and Gson's enum handling
 * then gives null.
 */
package uk.co.zenretia.reachlib;

import com.google.gson.annotations.SerializedName;

public enum ReachErrorCode {
    @SerializedName("UsernameInUse")
    USERNAMEINUSE,

    @SerializedName("UserNotFound")
    USERNOTFOUND,

    @SerializedName("UserAlreadyActivated")
    USERALREADYACTIVATED,

    /**
     * The wire name ends in "Required" but the constant name does not, so search by the wire
     * string when matching codes.
     */
    @SerializedName("UsernameFirstNameSurnameRequired")
    USERNAMEFIRSTNAMESURNAME,

    @SerializedName("CouldNotCreateUser")
    COULDNOTCREATEUSER,

    @SerializedName("EmailAddressInUse")
    EMAILADDRESSINUSE,

    @SerializedName("EmailAddressRequired")
    EMAILADDRESSREQUIRED,

    @SerializedName("MandatoryProfileItemMissing")
    MANDATORYPROFILEITEMMISSING,

    @SerializedName("CatalogueItemNotFound")
    CATALOGUEITEMNOTFOUND,

    @SerializedName("CatalogueItemNotTargetedToUser")
    CATALOGUEITEMNOTTARGETEDTOUSER,

    @SerializedName("DownloadableContentNotFound")
    DOWNLOADABLECONTENTNOTFOUND,

    @SerializedName("CatalogueItemRatingOutOfRange")
    CATALOGUEITEMRATINGOUTOFRANGE,

    @SerializedName("AccountHasNoEmail")
    ACCOUNTHASNOEMAIL,

    @SerializedName("AccountLocked")
    ACCOUNTLOCKED,

    @SerializedName("InSSOMode")
    INSSOMODE,

    @SerializedName("RegisteredEmailVerificationNotAllowed")
    REGISTEREDEMAILVERIFICATIONNOTALLOWED
}
