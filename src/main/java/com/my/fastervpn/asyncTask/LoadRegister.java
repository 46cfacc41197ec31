/*
 * Runs the request off the main thread and scans the reply array under Setting.tagRoot for entries
 * with Setting.tagSuccess. From such an entry it copies the status and message plus four optional
 * fields. The listener hears onStart before the post and onEnd after it, with "1" if the reply
 * parsed and "0" on a network or JSON failure. On "0" the values keep whatever was read before the
 * failure.
 */
package com.my.fastervpn.asyncTask;

import android.os.AsyncTask;

import com.my.fastervpn.JSONParser.JSONParser;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.interfaces.SocialLoginListener;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.RequestBody;

/*
 * Posts a sign-up or sign-in request (user_register, user_login) and reports its status entry.
 */

public class LoadRegister extends AsyncTask<String, String, String> {

    private final SocialLoginListener socialLoginListener;
    private final RequestBody requestBody;
    /**
     * These defaults, "0" and empty strings, reach onEnd when no entry carries a status.
     */
    private String verifyStatus = "0";
    private String message = "";
    private String verifyMsgDev = "";
    private String verifyMsg = "";
    private String userId = "";
    private String logType = "";

    public LoadRegister(SocialLoginListener socialLoginListener, RequestBody requestBody) {
        this.socialLoginListener = socialLoginListener;
        this.requestBody = requestBody;
    }

    @Override
    protected void onPreExecute() {
        socialLoginListener.onStart();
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
                    if (objJson.has(Setting.tagSuccess)) {
                        verifyStatus = objJson.getString(Setting.tagSuccess);
                        // getString throws when the status entry lacks a message, which ends the
                        // scan and reports "0".
                        message = objJson.getString(Setting.tagMsg);
                        // Present only in some replies, e.g. the user's id after a sign-in.
                        verifyMsgDev = objJson.optString("verify_msg_dev");
                        verifyMsg = objJson.optString("verify_msg");
                        // optString gives an empty string for a missing key, so absent fields
                        // arrive as "".
                        userId = objJson.optString("user_id");
                        logType = objJson.optString("type");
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
        // Runs on the main thread, so the listener can update views.
        socialLoginListener.onEnd(s, verifyStatus, message, verifyMsgDev, verifyMsg, userId, logType);
        super.onPostExecute(s);
    }

}
