/*
 * Reads and writes cached app data in SharedPreferences: strings and Gson-serialized objects go to
 * the store held in Splash.globalSharedPreferences, while getString reads a separate "ADSDATA"
 * store through the StrongSwanApplication context. Every read or write on the global store is
 * skipped while Splash has not set it. Cached entries are parsed back into api_response_pojo
 * objects. The server list falls back to the in-memory list in Api_Response_Service when the cache
 * holds nothing usable.
 */
package com.my.fastervpn.cache;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.my.fastervpn.Activity.Splash_Module.Splash;
import com.my.fastervpn.Background_Service.Api_Response_Service;
import com.my.fastervpn.pojo.api_response_pojo;
import com.my.fastervpn.pojo.model_from_api_pojo;

import java.util.ArrayList;

import org.strongswan.android.logic.StrongSwanApplication;

/*
 * Writing (Storing) and Reading (Retrieving) of Cache are done here
 * */

public class shared_prefrence {

    /**
     * Holds the last string read by getPreference; being static, it is shared by all callers and
     * kept between calls.
     */
    public static String jsonValue;

    // Storing a String into Global SharedPreference....
    public static void storeValueToPreference(String What_To_Store, String Value_To_Store) {
        if (Splash.globalSharedPreferences != null) {
            SharedPreferences.Editor editor = Splash.globalSharedPreferences.edit();
            editor.remove(What_To_Store);
            editor.putString(What_To_Store, Value_To_Store);
            editor.apply();
        }
    }

    public static String getString(String key) {
        // Uses a different preference file from the other methods and returns an empty string when
        // the key is missing.
        SharedPreferences appSharedPrefs = StrongSwanApplication.getContext().getSharedPreferences("ADSDATA", Context.MODE_PRIVATE);
        return appSharedPrefs.getString(key, "");
    }

    // Storing an Object as JSON into Global SharedPreference....
    public static void storeValueToPreference(String What_To_Store, Object Object_Value) {

        if (Splash.globalSharedPreferences != null) {

            SharedPreferences.Editor editor = Splash.globalSharedPreferences.edit();

            // The removal and the later put each call apply, so the old entry is cleared before
            // the new JSON is written.
            if (Splash.globalSharedPreferences.contains(What_To_Store)) {
                editor.remove(What_To_Store).apply();
            }
            Gson gson = new Gson();
            String objectValueToJson = gson.toJson(Object_Value);
            editor.putString(What_To_Store, objectValueToJson).apply();
        }
    }

    /**
     * Key under which the best server is stored; getBestServer_after_calculation reads it back.
     */
    public static String bestServerAfterCalculation = "metrix_vpn_bestServer_after_calculation";

    // Get Preference from Values Stored into SharedPreference....
    @Nullable
    public static Object getPreference(String whatToGet) {
        Gson gson = new Gson();
        if (Splash.globalSharedPreferences != null) {
            // jsonValue is only overwritten when the store exists; otherwise the value from the
            // previous call is parsed.
            jsonValue = Splash.globalSharedPreferences.getString(whatToGet, null);
        }

        if (jsonValue != null && !jsonValue.isEmpty()) {
            try {
                // Whatever key was asked for, the JSON is parsed as api_response_pojo; malformed
                // JSON yields null.
                return gson.fromJson(jsonValue, api_response_pojo.class);
            } catch (JsonSyntaxException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Getting the calculated Best Server from the Cache
    public static api_response_pojo getBestServer_after_calculation() {
        api_response_pojo model = (api_response_pojo) getPreference(bestServerAfterCalculation);

        // An entry without a server IP counts as missing.
        if (model != null && model.getServer_ip() != null) {
            return model;
        }
        return null;
    }

    // Getting All Servers From the Cache
    public static ArrayList<api_response_pojo> getAllServers() {
        ArrayList<api_response_pojo> returnModel;
        try {
            Gson gson = new Gson();
            String json = null;
            if (Splash.globalSharedPreferences != null) {
                // The list is parsed as model_from_api_pojo, which the assignment requires to be
                // an ArrayList of api_response_pojo.
                json = Splash.globalSharedPreferences.getString("My_Cache_List", null);

                if (json != null) {
                    // Both tests say the same thing, so this is a plain non-empty check; a stored
                    // empty string goes to the fallback below.
                    if (!json.isEmpty() || !json.equals("")) {
                        returnModel = gson.fromJson(json, model_from_api_pojo.class);
                        return returnModel;
                    } else {
                        // Fallback: the list already held by Api_Response_Service is returned when
                        // it has entries, otherwise null.
                        if (Api_Response_Service.responseModelFromApi != null && !Api_Response_Service.responseModelFromApi.isEmpty()) {
                            returnModel = Api_Response_Service.responseModelFromApi;
                            return returnModel;
                        } else {
                            returnModel = null;
                        }
                    }
                } else {
                    if (Api_Response_Service.responseModelFromApi != null && !Api_Response_Service.responseModelFromApi.isEmpty()) {
                        returnModel = Api_Response_Service.responseModelFromApi;
                        return returnModel;
                    } else {
                        returnModel = null;
                    }
                }
            } else {
                returnModel = null;
            }
            return returnModel;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
