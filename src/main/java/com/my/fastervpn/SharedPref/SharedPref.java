/*
 * Stores app settings and the signed-in user's details in the private preferences file
 * setting_online_radio. String details are encrypted with the keystore key held by a Methods built
 * through its two-argument constructor, and the getters decrypt them. Booleans are stored as they
 * are. Creating a SharedPref therefore also loads or creates that key and replaces the shared
 * context in Methods.
 */
package com.my.fastervpn.SharedPref;

import android.content.Context;
import android.content.SharedPreferences;

import com.my.fastervpn.Methods.Methods;
import com.my.fastervpn.item.ItemUser;

public class SharedPref {

    /**
     * These names are the stored keys; renaming one makes values already saved under it unreadable
     * through these methods.
     */
    private static String sharedPrefAutoLogin = "autologin";
    private static String tagAuthId = "auth_id";
    private static String tagUid = "uid";
    private static String tagUsername = "name";
    private static String tagMobile = "mobile";
    private static String tagEmail = "email";
    private static String tagPassword = "pass";
    private static String tagLoginType = "loginType";
    private static String tagVerified = "verified";
    private static String tagImages = "images";
    private static String tagImagesBg = "imagesBg";
    private static String tagRemember = "rem";
    private SharedPreferences sharedPreferences;
    /**
     * One editor is reused. Each setter ends with apply, which updates the in-memory values at
     * once and writes to disk in the background.
     */
    private SharedPreferences.Editor editor;
    private Methods methods;

    public SharedPref(Context context) {
        methods = new Methods(context, false);
        sharedPreferences = context.getSharedPreferences("setting_online_radio",
                Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void setIsFirst(Boolean isFirst) {
        editor.putBoolean("firstopen", isFirst);
        editor.apply();
    }
    /**
     * Defaults to true when the key was never written, so a fresh install reads true until
     * setIsFirst(false) runs.
     */
    public Boolean getIsFirst() {
        return sharedPreferences.getBoolean("firstopen", true);
    }

    /**
     * Rewrites only the profile fields; the password, login type, remember flag and verified flag
     * keep their saved values. Spaces in the image strings become %20 before encryption, so a
     * b.jpg is stored as a%20b.jpg. getImages and getImagesBg must not return null, because
     * replace is called on their results.
     */
    public void setLoginDetailsUpdate(ItemUser item) {

        editor.putString(tagUid, methods.encrypt(item.getId()));
        editor.putString(tagUsername, methods.encrypt(item.getName()));
        editor.putString(tagMobile, methods.encrypt(item.getMobile()));
        editor.putString(tagEmail, methods.encrypt(item.getEmail()));
        editor.putString(tagAuthId, methods.encrypt(item.getAuthID()));
        editor.putString(tagAuthId, methods.encrypt(item.getAuthID()));
        editor.putString(tagImages, methods.encrypt(item.getImages().replace(" ", "%20")));
        editor.putString(tagImagesBg, methods.encrypt(item.getImagesBg().replace(" ", "%20")));
        editor.apply();
    }

    /**
     * Full write after a sign-in, adding the password, login type and verified flag to the profile
     * fields. A field whose encryption fails is stored as an empty string.
     */
    public void setLoginDetails(ItemUser item, Boolean isRemember, String pass, String type) {
        editor.putBoolean(tagRemember, isRemember);
        editor.putString(tagUid, methods.encrypt(item.getId()));
        editor.putString(tagUsername, methods.encrypt(item.getName()));
        editor.putString(tagMobile, methods.encrypt(item.getMobile()));
        editor.putString(tagEmail, methods.encrypt(item.getEmail()));

        editor.putBoolean(tagRemember, isRemember);
        editor.putString(tagPassword, methods.encrypt(pass));
        editor.putString(tagLoginType, methods.encrypt(type));
        editor.putString(tagAuthId, methods.encrypt(item.getAuthID()));
        editor.putString(tagAuthId, methods.encrypt(item.getAuthID()));
        editor.putString(tagImages, methods.encrypt(item.getImages().replace(" ", "%20")));
        editor.putString(tagImagesBg, methods.encrypt(item.getImagesBg().replace(" ", "%20")));
        editor.putString(tagVerified, methods.encrypt(item.getVerified()));
        editor.apply();
    }

    /**
     * Besides setting the flag, it always blanks the password, stored as a plain empty string
     * rather than an encrypted one.
     */
    public void setRemeber(Boolean isRemember) {
        editor.putBoolean(tagRemember, isRemember);
        editor.putString(tagPassword, "");
        editor.apply();
    }

    /**
     * An absent key reads as an empty string before decryption.
     */
    public String getEmail() {
        return methods.decrypt(sharedPreferences.getString(tagEmail, ""));
    }

    public String getPassword() {
        return methods.decrypt(sharedPreferences.getString(tagPassword, ""));
    }

    /**
     * False until set, so auto-login stays off on a fresh install and after logout.
     */
    public Boolean getIsAutoLogin() {
        return sharedPreferences.getBoolean(sharedPrefAutoLogin, false);
    }

    public void setIsAutoLogin(Boolean isAutoLogin) {
        editor.putBoolean(sharedPrefAutoLogin, isAutoLogin);
        editor.apply();
    }

    public Boolean getIsRemember() {
        return sharedPreferences.getBoolean(tagRemember, false);
    }

}
