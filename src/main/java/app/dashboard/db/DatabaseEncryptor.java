package app.dashboard.db;

import android.content.Context;

import java.security.SecureRandom;

import app.prefs.SecurePreferences;

/**
 * Gives the local database its passphrase. The start-up clean-up has already deleted any database
 * an older version left unencrypted, so the database is created encrypted with this passphrase;
 * the flag tells later launches that this is done.
 */
public class DatabaseEncryptor {

    public static void encrypt(Context context) {
        SecurePreferences preferences = new SecurePreferences();
        if (preferences.getString2(context, "DBPassPhrase").isEmpty()) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            StringBuilder hex = new StringBuilder();
            for (byte b : key) {
                hex.append(String.format("%02x", b));
            }
            preferences.putString2(context, "DBPassPhrase", hex.toString());
        }
        context.getSharedPreferences("PREF_OPEN", Context.MODE_PRIVATE).edit().putBoolean("isDBEncrypted", true).apply();
    }
}
