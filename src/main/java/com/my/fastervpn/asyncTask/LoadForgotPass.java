/*
 * Posts the given body to Setting.serverUrl in the background and walks the reply array under
 * Setting.tagRoot. Each entry goes first to readEntry, which subclasses override to pick up extra
 * data. Then any entry holding Setting.tagSuccess sets the status and message. The listener gets
 * onStart on the main thread before the post, then onEnd with "1" when the reply parsed or "0" on
 * any network or JSON error.
 */
package com.my.fastervpn.asyncTask;

import android.os.AsyncTask;

import com.my.fastervpn.JSONParser.JSONParser;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.interfaces.SuccessListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.RequestBody;

/*
 * Posts a request whose reply is a status: otp_pass, otp_verified (the server checks the code)
 * and account_delete.
 */

public class LoadForgotPass extends AsyncTask<String, String, String> {

    private final SuccessListener successListener;
    private final RequestBody requestBody;
    /**
     * Stays "0" with an empty message when no entry carries a status, even though the task then
     * reports "1".
     */
    private String verifyStatus = "0";
    private String message = "";

    public LoadForgotPass(SuccessListener successListener, RequestBody requestBody) {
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
                    readEntry(objJson);
                    if (objJson.has(Setting.tagSuccess)) {
                        // With several status entries, the last one wins.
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

    /**
     * Reads data that an entry of the reply carries besides the status.
     */
    protected void readEntry(JSONObject objJson) throws JSONException {
    }

    @Override
    protected void onPostExecute(String s) {
        successListener.onEnd(s, verifyStatus, message);
        super.onPostExecute(s);
    }

}
