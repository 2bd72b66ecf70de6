/*
 * Caches one helper per preference file name and one per Context, each wrapping
 * ObscuredSharedPreferences. Callers asking for the same file therefore share one instance, as the
 * battery receiver and the signal listener do for FieldLocate. Every put opens a fresh editor,
 * applies it at once and returns the helper, so writes can be chained. The two static caches are
 * emptied only by clear.
 */
package com.welvavex.fsm.android.indus.locus.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvavex.fsm.fieldmaster.service.common.ObscuredSharedPreferences;

import java.util.HashMap;

public class SharedPreferenceHelper {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private SharedPreferenceHelper() {}

    /**
     * A null file name selects the context's default preferences. Any other name opens that file
     * in private mode.
     */
    private SharedPreferenceHelper(Context context, String preferenceFileName) {

        if( preferenceFileName != null){
            prefs = new ObscuredSharedPreferences(context, context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE));
        }
        else {
            prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
        }
        editor = prefs.edit();

    }

    static HashMap<String,SharedPreferenceHelper> sharedPrefHelpersByName = new HashMap<>();// keyed by package name plus preference file name
    /**
     * Keyed by the Context object itself, so different Context objects get separate helpers even
     * though all use the default preferences.
     */
    static HashMap<Context,SharedPreferenceHelper> sharedPrefHelpersByContext = new HashMap<>();


    public static SharedPreferenceHelper getInstance(Context context,String preferenceFileName) {

        if(preferenceFileName !=null) {

            // The key is the package name joined directly to the file name. The first caller's
            // context builds the helper, and later callers with the same key receive it whatever
            // context they pass.
            String packageAndPrefName = context.getPackageName() + preferenceFileName;
            if (!sharedPrefHelpersByName.containsKey(packageAndPrefName)) {

                SharedPreferenceHelper sharedPreferenceHelper = new SharedPreferenceHelper(context, preferenceFileName);
                sharedPrefHelpersByName.put(packageAndPrefName, sharedPreferenceHelper);
                return sharedPrefHelpersByName.get(packageAndPrefName);
            } else {
                return sharedPrefHelpersByName.get(packageAndPrefName);
            }
        }
        else{
            // A null file name falls through to the per-Context cache of default-preference
            // helpers.
            return getInstance(context);
        }
    }
    public static SharedPreferenceHelper getInstance(Context context) {

        if(context !=null ) {
            if (!sharedPrefHelpersByContext.containsKey(context)) {

                SharedPreferenceHelper sharedPreferenceHelper = new SharedPreferenceHelper(context, null);
                sharedPrefHelpersByContext.put(context, sharedPreferenceHelper);
                return sharedPrefHelpersByContext.get(context);
            } else {
                return sharedPrefHelpersByContext.get(context);
            }
        }
        // A null context yields null, so callers have to check before chaining calls on the
        // result.
        return null;
    }

    /**
     * Each put takes a new editor and applies it immediately, then returns this so calls like
     * putBoolean(...).putBoolean(...) chain.
     */
    public SharedPreferenceHelper putString(String key, String value) {

        editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
        return this;
    }

    public SharedPreferenceHelper putBoolean(String key, Boolean value) {

        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
        return this;
    }

    public SharedPreferenceHelper putInt(String key, int value) {

        editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
        return this;
    }

    public SharedPreferenceHelper putFloat(String key, float value) {

        editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
        return this;
    }

    public SharedPreferenceHelper putLong(String key, Long value) {

        editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
        return this;
    }

    /**
     * Reads pass straight to the wrapped preferences, returning the caller's default when the key
     * is absent.
     */
    public String getString(String key, String defValue) {

        return prefs.getString(key, defValue);

    }

    public Boolean getBoolean(String key, Boolean defValue) {

        return prefs.getBoolean(key, defValue);

    }

    public int getInt(String key, int defValue) {

        return prefs.getInt(key, defValue);
    }


    public float getFloat(String key, float defValue) {

        return prefs.getFloat(key, defValue);

    }


    public long getLong(String key, long defValue) {

        return prefs.getLong(key, defValue);
    }

    public static void clear()
    {
        // Drops only the cached helpers; stored preference values remain, and the next getInstance
        // builds new wrappers.
        sharedPrefHelpersByName.clear();
        sharedPrefHelpersByContext.clear();
    }
}
