/*
 * Computes SHA-1 digests of strings encoded as UTF-8, either as the raw 20 bytes or as 40
 * lowercase hex characters.
 */
package uk.co.zenretia.reachlib.helpers;

import com.google.api.client.repackaged.org.apache.commons.codec.binary.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Helper {

    public static String hexStringFromString(String input) {
        byte[] shaBytes = bytesFromString(input);

        StringBuilder sb = new StringBuilder();

        for (byte shaByte : shaBytes) {
            // Formatter treats a negative byte as unsigned, so -1 becomes "ff" and 10 becomes
            // "0a", always two digits.
            sb.append(String.format("%1$02x", shaByte));
        }

        return sb.toString();
    }

    public static byte[] bytesFromString(String input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
            return new byte[1];
        }

        md.update(StringUtils.getBytesUtf8(input));

        return md.digest();
    }

}
