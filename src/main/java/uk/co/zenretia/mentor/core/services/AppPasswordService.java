/*
 * Keeps a local app password and the app's lock state in a private SharedPreferences file.
 * savePassword stores a SHA-256 hex hash of the password joined to its creation time in
 * milliseconds and records that time, which checkPassword reads back to rebuild the same hash and
 * requiresPasswordReset uses for a 90-day expiry. updateSuspendTime records when the app was last
 * left, and shouldPromptForPassword compares that with the clock and with a requires-password flag
 * that setRequiresPassword and clearRequiresPassword switch and savePassword clears.
 */
package uk.co.zenretia.mentor.core.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Pattern;

public class AppPasswordService {

    private static final String LOG_TAG = "APS";
    private static final String APP_PASSWORD_KEY = "APP_PASSWORD_KEY";
    private static final String PASSWORD_KEY = "PASSWORD_KEY";
    private static final String PASSWORD_CREATION_KEY = "PASSWORD_CREATION_KEY";
    /**
     * 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms.
     */
    private static final long RESET_PASSWORD_PERIOD =  7776000000L; //90 Days
    private static final String SUSPEND_TIME_KEY = "SUSPEND_TIME_KEY";
    private static final String REQUIRES_PASSWORD_KEY = "REQUIRES_PASSWORD_KEY";

    // Prompt for password after 15 minutes.
    private static final long PROMPT_FOR_PASSWORD_PERIOD = 60000 * 15;

    private SharedPreferences preferences;

    public AppPasswordService(Context ctx) {
        preferences = ctx.getSharedPreferences(APP_PASSWORD_KEY, Context.MODE_PRIVATE);
    }

    /*Set app password save salted hash*/
    public void savePassword(String password) {
        SharedPreferences.Editor e = preferences.edit();
        long passwordCreationTime = new Date().getTime();
        // The creation time acts as the salt, so saving the same password at two different moments
        // gives different hashes.
        e.putString(PASSWORD_KEY, hashString(password + passwordCreationTime));
        setCreationTime(e, passwordCreationTime);
        e.putBoolean(REQUIRES_PASSWORD_KEY, false);
        e.apply();
    }

    /*Test password*/
    public boolean checkPassword(String password) {

        // If no password was saved, the stored value defaults to an empty string, which never
        // equals the 64-character hex hash, so the check fails.
        String hashedPassword = hashString(password + getCreationTime());

        return preferences.getString(PASSWORD_KEY, "").equals(hashedPassword);
    }

    /*Clear password data*/
    public void clear() {
        // commit writes synchronously, unlike the apply calls elsewhere, which return before the
        // write reaches disk.
        preferences.edit().clear().commit();
    }

    public void updateSuspendTime() {
        // While a password is required the suspend time is left unchanged, so the prompt stays due
        // until the flag is cleared.
        if(!requiresPassword()) {
            SharedPreferences.Editor e = preferences.edit();

            long newTime = new Date().getTime();

            Log.d(LOG_TAG, "Setting suspend time to: " + newTime);

            e.putLong(SUSPEND_TIME_KEY, newTime);
            e.apply();
        }else {
            Log.d(LOG_TAG, "Skipping suspend time update as password required");
        }
    }
    /*Check if we should prompt for APP password*/
    public boolean shouldPromptForPassword() {
        long suspendTime = preferences.getLong(SUSPEND_TIME_KEY, 0);

        long currentTime = new Date().getTime();
        long difference = currentTime - suspendTime;

        // Also prompts when no suspend time was stored (it defaults to 0, so the gap is huge) or
        // when the stored time lies ahead of the clock. Example: suspended at 10:00 and checked at
        // 10:16, the gap of 960,000 ms exceeds 900,000 ms, so it prompts.
        return requiresPassword() || (difference > PROMPT_FOR_PASSWORD_PERIOD) || (suspendTime > currentTime);
    }

    /*Check if we should prompt for the user to set a new password*/
    public boolean requiresPasswordReset() {

        long expiry = getCreationTime() + RESET_PASSWORD_PERIOD;
        long currentTime = new Date().getTime();

        // A creation time in the future, as after a clock change, also forces a reset; with no
        // password saved the time defaults to 0, so the expiry has long passed.
        return (expiry < currentTime  || getCreationTime() > currentTime);
    }

    public void setRequiresPassword() {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(REQUIRES_PASSWORD_KEY, true);
        e.apply();
    }

    public void clearRequiresPassword() {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(REQUIRES_PASSWORD_KEY, false);
        e.apply();
    }

    private boolean requiresPassword() {
        return preferences.getBoolean(REQUIRES_PASSWORD_KEY, false);
    }

    private long getCreationTime() {

        long t = preferences.getLong(PASSWORD_CREATION_KEY, 0);

        Log.d(LOG_TAG, "Get creation time: " + t);

        return t;
    }

    private void setCreationTime(SharedPreferences.Editor e, long creationTime) {

        Log.d(LOG_TAG, "Set creation time: " + creationTime);

        e.putLong(PASSWORD_CREATION_KEY, creationTime);
    }

    private String hashString(String string) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        md.reset();
        byte[] buffer = null;
        try {
            buffer = md.digest(string.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i< buffer.length; i++) {
            // Adding 0x100 makes every byte print as three hex digits, and substring(1) drops the
            // leading one while keeping any leading zero: byte 0x0a gives 266, then "10a", then
            // "0a".
            sb.append(Integer.toString((buffer[i]&0xff)+0x100, 16).substring(1));
        }
        return sb.toString();
    }

    public boolean checkPasswordComplexity(String password) {

        boolean result = false;

        if(password != null && password.length() >= 8) {

            int score = 0;

            // Letters of either case score once and digits once, so both are needed: "abcdefg1"
            // passes and "abcdefgh" fails; null or fewer than 8 characters fails before any
            // scoring.
            if (Pattern.matches(".*[a-z]+.*", password) || Pattern.matches(".*[A-Z]+.*", password)) {
                score++;
            }

            if (Pattern.matches(".*[0-9]+.*", password)) {
                score++;
            }

            if (score >= 2) {
                result = true;
            }
        }

        return result;
    }
}
