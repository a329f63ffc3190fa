/*
 * Kinds of account verification; each Gson name equals its constant name, so each serializes as
 * its own name, such as "PasswordReset".
 */
package uk.co.zenretia.reachlib;

import com.google.gson.annotations.SerializedName;

public enum AccountVerificationType {
        @SerializedName("Unknown")
        Unknown,
        @SerializedName("PasswordReset")
        PasswordReset,
        @SerializedName("RegisteredEmailVerification")
        RegisteredEmailVerification,
        @SerializedName("VerifyAndSetPassword")
        VerifyAndSetPassword
}
