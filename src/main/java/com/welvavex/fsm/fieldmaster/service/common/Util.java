package com.welvavex.fsm.fieldmaster.service.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.welvavex.fsm.fieldmaster.service.ApplicationContextProvider;

import java.security.SecureRandom;

/**
 * Per-install secret. generatePassPhrase returns the same random value for the life of the
 * install; it keys the encrypted parts database and, through ObscuredSharedPreferences, the
 * obscured preferences.
 */
public class Util {

    static final String SECRET_PREF_FILE = "install_secret";
    private static final String SECRET_KEY = "passPhrase";
    private static String sPassPhrase;

    public static String generatePassPhrase() {
        return passPhrase(ApplicationContextProvider.getContext());
    }

    static synchronized String passPhrase(Context context) {
        if (sPassPhrase == null) {
            SharedPreferences prefs = context.getSharedPreferences(SECRET_PREF_FILE, Context.MODE_PRIVATE);
            String phrase = prefs.getString(SECRET_KEY, null);
            if (phrase == null) {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                phrase = Base64.encodeToString(random, Base64.NO_WRAP);
                prefs.edit().putString(SECRET_KEY, phrase).commit();
            }
            sPassPhrase = phrase;
        }
        return sPassPhrase;
    }
}
