/*
 * Fetches app configuration from the server on a background thread and copies it into static
 * Setting fields, reporting start and end to an AboutListener. onPreExecute calls onStart,
 * doInBackground posts an app_details request and walks the BUY_AND_SELL array, and onPostExecute
 * passes the result code, verify status and message to onEnd. The verifyStatus and message fields
 * carry data from the background step to the UI step.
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
 * Load App Data
 * app Info, About, Settings
 */

public class LoadAbout extends AsyncTask<String, String, String> {

    private final AboutListener aboutListener;
    private final Methods methods;
    /**
     * onEnd receives "0" and an empty message when no status element appears, or when parsing
     * fails before one is read.
     */
    private String verifyStatus = "0";
    private String message = "";

    public LoadAbout(Context context, AboutListener aboutListener) {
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
            // A network or parse failure throws and falls through to the catch, which gives "0".
            String json = JSONParser.okhttpPost(Setting.serverUrl, methods.getAPIRequest("app_details", 0, "", "", "",
                    "", "", "", "",
                    "", "", "",
                    "", "", "", "", "", "sortBy", null));
            JSONObject mainJson = new JSONObject(json);
            JSONArray jsonArray;
            JSONObject objJson;

            // A missing BUY_AND_SELL key is not an error: no settings change, and the task still
            // returns "1".
            if (mainJson.has("BUY_AND_SELL")) {
                jsonArray = mainJson.getJSONArray("BUY_AND_SELL");
                for (int i = 0; i < jsonArray.length(); i++) {
                    objJson = jsonArray.getJSONObject(i);

                    // Each element is either a settings object or a status object with success and
                    // MSG. With several of either kind, later elements overwrite earlier values,
                    // so the last one wins.
                    if (!objJson.has("success")) {
                        Setting.adBannerId = objJson.getString("banner_ad_id");
                        Setting.adInterId = objJson.getString("interstital_ad_id");
                        // Boolean.parseBoolean yields true only for "true", ignoring case, so any
                        // other text, including empty, turns the flag off.
                        Setting.isAdmobBannerAd = Boolean.parseBoolean(objJson.getString("banner_ad"));
                        Setting.isAdmobInterAd = Boolean.parseBoolean(objJson.getString("interstital_ad"));
                        Setting.adPublisherId = objJson.getString("publisher_id");

                        // A click count is parsed only when it is non-empty, so an empty value
                        // keeps the previous Setting value. Non-numeric text throws
                        // NumberFormatException and aborts the loop midway.
                        if (!objJson.getString("interstital_ad_click").equals("")) {
                            Setting.adShow = Integer.parseInt(objJson.getString("interstital_ad_click"));
                        }

                        Setting.fbAdBannerId = (objJson.getString("facebook_banner_ad_id"));
                        Setting.fbAdInterId = (objJson.getString("facebook_interstital_ad_id"));
                        Setting.isFBBannerAd = Boolean.parseBoolean(objJson.getString("facebook_banner_ad"));
                        Setting.isFBInterAd = Boolean.parseBoolean(objJson.getString("facebook_interstital_ad"));
                        if (!objJson.getString("facebook_interstital_ad_click").equals("")) {
                            Setting.adShowFB = Integer.parseInt(objJson.getString("facebook_interstital_ad_click"));
                        }

                        Setting.adNativeId = objJson.getString("admob_native_ad_id");
                        Setting.isAdmobNativeAd = Boolean.parseBoolean(objJson.getString("admob_nathive_ad"));
                        if (!objJson.getString("admob_native_ad_click").equals("")) {
                            Setting.admobNativeShow = Integer.parseInt(objJson.getString("admob_native_ad_click"));
                        }

                        Setting.fbAdNativeId = (objJson.getString("facebook_native_ad_id"));
                        Setting.isFBNativeAd = Boolean.parseBoolean(objJson.getString("facebook_native_ad"));
                        if (!objJson.getString("facebook_native_ad_click").equals("")) {
                            Setting.fbNativeShow = Integer.parseInt(objJson.getString("facebook_native_ad_click"));
                        }

                        Setting.company = objJson.getString("company");
                        Setting.email = objJson.getString("email");
                        Setting.website = objJson.getString("website");
                        Setting.contact = objJson.getString("contact");

                        Setting.currencyCode = objJson.getString("currency_code");
                        Setting.currencyPosition = Boolean.parseBoolean(objJson.getString("currency_position"));

                        Setting.bannerSize = objJson.getString("banner_size");
                        Setting.bannerSizeFb = objJson.getString("banner_size_fb");

                        Setting.facebookLogin = Boolean.parseBoolean(objJson.getString("facebook_login"));
                        Setting.googleLogin = Boolean.parseBoolean(objJson.getString("google_login"));

                        Setting.homePage = Boolean.parseBoolean(objJson.getString("home_page"));
                        Setting.adPromote = Boolean.parseBoolean(objJson.getString("ad_promote"));
                        Setting.isRtl = Boolean.parseBoolean(objJson.getString("isRTL"));

                        Setting.purchaseCode = (objJson.getString("envato_purchase_code"));
                        Setting.apikey = (objJson.getString("app_api_key"));

                    } else {
                        verifyStatus = objJson.getString("success");
                        message = objJson.getString("MSG");
                    }
                }
            }

            // Returned whenever every read succeeds, whatever verifyStatus holds, so callers must
            // check verifyStatus separately.
            return "1";

        } catch (Exception e) {
            // getString throws JSONException for an absent key, so any missing field ends here.
            // Fields assigned before the failure stay changed.
            e.printStackTrace();
        }

        return "0";
    }

    @Override
    protected void onPostExecute(String s) {
        // Runs on the UI thread with doInBackground's return value, after the background step has
        // finished writing verifyStatus and message.
        aboutListener.onEnd(s, verifyStatus, message);
        super.onPostExecute(s);
    }

}
