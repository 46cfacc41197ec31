/*
 * Reads and writes the proxy apps choice in the default SharedPreferences. It also converts
 * between a set of package names and the single string stored under "tickedAppPackages". Writes
 * use apply, so they reach disk later but are visible at once to reads in the same process.
 */
package com.my.fastervpn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/*
 * Proxy apps settings, kept in the default preferences. The ticked apps are one string of package
 * names separated by spaces.
 */

public class Apps_Packages {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putPref(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putPref(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getPref(String key, boolean defValue, Context context) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static String getPref(String key, String defValue, Context context) {
        return prefs(context).getString(key, defValue);
    }

    /**
     * Example: "a  b " splits into "a", "", "b"; the empty piece is dropped, giving {a, b}. An
     * empty string gives an empty set.
     */
    public static Set<String> getPackageNamesFromString(String packageNames) {
        Set<String> names = new TreeSet<>();
        for (String name : packageNames.split(" ")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Joins in the collection's iteration order, so a TreeSet gives sorted names.
     */
    public static String getStringFromPackageNames(Collection<String> packageNames) {
        return TextUtils.join(" ", packageNames);
    }
}
