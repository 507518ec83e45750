/*
 * Opens the private preferences file "aup_pref_key" once per instance; the service tests read and
 * write that same file name directly, so the two must stay identical.
 */
package com.lorvimex.androidplugin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads what the host saved in the plug-in's preferences file.
 */
public class SharedPref {

    private SharedPreferences sharedPref;

    public SharedPref(Context context) {
        sharedPref = context.getSharedPreferences("aup_pref_key", Context.MODE_PRIVATE);
    }

    /* @return the string saved under that key, or an empty string when none is saved */
    public String getSaveString(String key) {
        return sharedPref.getString(key, "");
    }
}
