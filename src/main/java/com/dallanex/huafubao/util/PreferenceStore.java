/*
 * Holds one process-wide SharedPreferences, null until the first Huafubao constructor sets it.
 */
package com.dallanex.huafubao.util;

import android.content.SharedPreferences;

public final class PreferenceStore {

    public static SharedPreferences prefs = null;
   
}
