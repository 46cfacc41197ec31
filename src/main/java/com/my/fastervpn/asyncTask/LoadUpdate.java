/*
 * Asks the server for the latest app version in the background and stores it in the static fields
 * Setting.version, versionName, description and url, for other code to read after onEnd. The body
 * comes from Methods.getAPIRequest with Setting.methodAppUpdate and otherwise mostly blank
 * arguments. The listener gets onStart first, then onEnd with "1" when the reply parsed or "0" on
 * any network or JSON failure.
 */
package com.my.fastervpn.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.my.fastervpn.JSONParser.JSONParser;
import com.my.fastervpn.Methods.Methods;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.interfaces.AboutListener;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Load the latest app version (app_update) into Setting
 */

public class LoadUpdate extends AsyncTask<String, String, String> {

    private final AboutListener aboutListener;
    private final Methods methods;
    /**
     * onEnd gets "0" and an empty message when the reply has no status entry.
     */
    private String verifyStatus = "0";
    private String message = "";

    public LoadUpdate(Context context, AboutListener aboutListener) {
        this.aboutListener = aboutListener;
        methods = new Methods(context);
    }

    @Override
    protected void onPreExecute() {
        aboutListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String json = JSONParser.okhttpPost(Setting.serverUrl, methods.getAPIRequest(Setting.methodAppUpdate, 0, "", "", "",
                    "", "", "", "",
                    "", "", "",
                    "", "", "", "", "", "sortBy", null));
            JSONObject mainJson = new JSONObject(json);
            if (mainJson.has(Setting.tagRoot)) {
                JSONArray jsonArray = mainJson.getJSONArray(Setting.tagRoot);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objJson = jsonArray.getJSONObject(i);
                    // The version may come in its own entry or in the status entry.
                    if (objJson.has("version")) {
                        // If any of the four keys is missing or version is not a number, the JSON
                        // error ends parsing with "0". Fields already set from this entry keep
                        // their new values.
                        Setting.version = objJson.getInt("version");
                        Setting.versionName = objJson.getString("version_name");
                        Setting.description = objJson.getString("description");
                        Setting.url = objJson.getString("url");
                    }
                    if (objJson.has(Setting.tagSuccess)) {
                        verifyStatus = objJson.getString(Setting.tagSuccess);
                        message = objJson.getString(Setting.tagMsg);
                    }
                }
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    protected void onPostExecute(String s) {
        aboutListener.onEnd(s, verifyStatus, message);
        super.onPostExecute(s);
    }

}
