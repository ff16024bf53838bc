/*
 * Derives codes tied to the device from its Android ID and from salt strings, and keeps one of
 * them in private shared preferences. getDeviceCode turns the Android ID's hash into a seven-digit
 * string split as four digits, a dash and three digits. saveInputCode hashes the first salt plus
 * that device code with SHA-1 through SimpleHash, folds the hex digest to at most six digits and
 * stores it under "inputCode". hasInputCode later checks only that this key is present. The three
 * salt builders join fixed fragments with either a repository default value or an app id string
 * resource.
 */
package com.torlerio.supersimpleshoppinglist.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.torlerio.supersimpleshoppinglist.R;
import com.torlerio.supersimpleshoppinglist.data.SettingsRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class PurchaseCodeUtils {
    /**
     * Concatenates fixed fragments, the digit 2 and the app_id string resource, so changing that
     * resource changes every code derived afterwards.
     */
    public static String buildSalt(Context context){
        String salt = Integer.toString(2);
        return "xTy89RTF" + "wpcoZ0C7" + "l2" + "fezx" + salt +
                "RJALele"
                + context.getString(R.string.app_id);
    }

    /**
     * Yields the same string as buildSalt exactly when the repository's first default value equals
     * buildSalt's leading fragment, since the remaining pieces and their order match.
     */
    public static String buildSaltFromRepository(Context context, SettingsRepository settingsRepository){
        String prefix = settingsRepository.getFirstDefaultValue();
        String salt = "fezx2";
        return prefix + "wpcoZ0C7" + "l2" + salt +
                "RJALele"
                + context.getString(R.string.app_id);
    }

    /**
     * Same layout as buildSaltFromRepository, but starts from the second default value and ends
     * with app_id_alt.
     */
    public static String buildAltSaltFromRepository(Context context, SettingsRepository settingsRepository){
        String prefix = settingsRepository.getSecondDefaultValue();
        String salt = "fezx2";
        return prefix + "wpcoZ0C7" + "l2" + salt +
                "RJALele"
                + context.getString(R.string.app_id_alt);
    }

    public static String getDeviceCode(Context context){
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // The remainder keeps the magnitude below 9999999, Math.abs makes it non-negative, and
        // %07d pads it to seven digits; for example a remainder of -42 becomes 42, then "0000042",
        // and the next line turns it into "0000-042".
        String deviceCode = String.format(Locale.ENGLISH, "%07d", Math.abs(androidId.hashCode() % 9999999));
        deviceCode = deviceCode.substring(0, 4) + "-" + deviceCode.substring(4);

        return deviceCode;
    }

    /**
     * Any stored value counts, whatever its content; the preferences file name must match the one
     * saveInputCode writes to.
     */
    public static boolean hasInputCode(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.torlerio.simplestshoppinglist.SETTINGS_FILE_KEY", Context.MODE_PRIVATE);

        String inputCode = sharedPreferences.getString("inputCode", null);

        if(inputCode != null){
            return true;
        }

        return false;
    }

    public static void saveInputCode(Context context){
        // If SHA-1 is unavailable, the exception is only printed and the code is still derived and
        // saved from this initial value.
        String hashedInputCode = "";
        try {
            hashedInputCode = SimpleHash.sha1Hex(buildSalt(context) + getDeviceCode(context));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The remainder after Math.abs lies in 0..999998 and is written without padding, so the
        // stored code can have fewer than six digits.
        String inputCode = Integer.toString(Math.abs(hashedInputCode.hashCode()%999999));

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.torlerio.simplestshoppinglist.SETTINGS_FILE_KEY", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("inputCode", inputCode).apply();
    }

    public static class SimpleHash {
        /**
         * Compute the SHA1 hash (string) value for the specified {@code key}.
         * @param key   The string to hash.
         * @return      The SHA1 hash value as string
         */

        public static String sha1Hex(String key) throws NoSuchAlgorithmException {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encodes one byte per char, so key.length() covers every encoded byte.
            sha1.update(key.getBytes(StandardCharsets.ISO_8859_1), 0, key.length());
            byte[] sha1hash = sha1.digest();
            return toHex(sha1hash);
        }

        /**
         * Emits each byte as two lowercase hex digits, high nibble first; a 20-byte SHA-1 digest
         * gives 40 characters.
         */
        private static String toHex(byte[] bytes) {

            StringBuilder buffer = new StringBuilder();
            for(byte b: bytes) {
                // Masking drops the sign bits that widening a negative byte brings in; for byte
                // 0xA5 this gives 10, appended as 'a', and the second pass appends 5 from b &
                // 0x0F, producing "a5".
                int halfbyte = (b >>> 4) & 0x0F;
                int two_halfs = 0;
                do {
                    if ((0 <= halfbyte) && (halfbyte <= 9))
                        buffer.append((char) ('0' + halfbyte));
                    else
                        buffer.append((char)('a' + (halfbyte - 10)));
                    halfbyte = b & 0x0F;
                } while(two_halfs++ < 1);
            }
            return buffer.toString();
        }
    }
}
