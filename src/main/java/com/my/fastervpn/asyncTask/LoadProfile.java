package com.my.fastervpn.asyncTask;

import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.interfaces.SuccessListener;
import com.my.fastervpn.item.ItemUser;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;

/*
 * Posts a request answered with a user (e.g. user_profile) and keeps that user in Setting.itemUser.
 */

public class LoadProfile extends LoadForgotPass {

    public LoadProfile(SuccessListener successListener, RequestBody requestBody) {
        super(successListener, requestBody);
    }

    @Override
    protected void readEntry(JSONObject objJson) throws JSONException {
        // The user may come in its own entry or in the status entry.
        if (objJson.has("user_id")) {
            // The reply has no auth id, login type or background image: the current user's are
            // kept.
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
    }

}
