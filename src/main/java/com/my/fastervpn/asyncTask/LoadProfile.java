package com.my.fastervpn.asyncTask;

import android.os.AsyncTask;

import com.my.fastervpn.JSONParser.JSONParser;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.interfaces.SuccessListener;
import com.my.fastervpn.item.ItemUser;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.RequestBody;

/*
 * Posts a request answered with a user (e.g. user_profile) and keeps that user in Setting.itemUser.
 */

public class LoadProfile extends AsyncTask<String, String, String> {

    private final SuccessListener successListener;
    private final RequestBody requestBody;
    private String verifyStatus = "0";
    private String message = "";

    public LoadProfile(SuccessListener successListener, RequestBody requestBody) {
        this.successListener = successListener;
        this.requestBody = requestBody;
    }

    @Override
    protected void onPreExecute() {
        successListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            JSONObject mainJson = new JSONObject(JSONParser.okhttpPost(Setting.serverUrl, requestBody));
            if (mainJson.has(Setting.tagRoot)) {
                JSONArray jsonArray = mainJson.getJSONArray(Setting.tagRoot);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject objJson = jsonArray.getJSONObject(i);
                    // The user may come in its own entry or in the status entry.
                    if (objJson.has("user_id")) {
                        // The reply has no auth id, login type or background image: the current
                        // user's are kept.
                        ItemUser user = Setting.itemUser;
                        Setting.itemUser = new ItemUser(objJson.getString("user_id"),
                                objJson.getString("name"),
                                objJson.getString("email"),
                                objJson.getString("phone"),
                                user != null ? user.getAuthID() : "",
                                user != null ? user.getLoginType() : Setting.loginTypeNormal,
                                objJson.getString("user_image"),
                                user != null ? user.getImagesBg() : "",
                                objJson.getString("verified"));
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
        successListener.onEnd(s, verifyStatus, message);
        super.onPostExecute(s);
    }

}
