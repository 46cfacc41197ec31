/*
 * Gathers shared helpers: it builds the multipart body sent for each server method, encrypts and
 * decrypts strings with a keystore-held symmetric key, switches between signed-in and signed-out
 * screens, checks connectivity and shows dialogs. Both constructors overwrite the static context,
 * and the methods, static ones included, use it, so the most recently built instance decides which
 * context is used. Building a SharedPref also does this. clickLogin and logout cast that context
 * to Activity, so it must be one when they run. Only the two-argument constructor loads the key
 * that encrypt and decrypt need, and SharedPref builds its instance that way.
 */
package com.my.fastervpn.Methods;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.my.fastervpn.Activity.LoginActivity;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.SharedPref.SharedPref;
import com.my.fastervpn.item.ItemUser;
import com.my.fastervpn.utils.API;
import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import java.io.File;

import javax.crypto.SecretKey;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class Methods {

    private static Context context;
    /**
     * Its value is the multipart part name under which getAPIRequest attaches the image file for
     * both image-update methods.
     */
    @SerializedName("song_image")
    String songImage= "song_image";
    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null.
     */
    private SecretKey key;
    /**
     * Alias of the key in the store. A different alias would generate a fresh key, and values
     * already saved with the old key would not decrypt with it.
     */
    String keyAlias="classifiedenc";

    /**
     * Sets only the shared context and loads no key, so encrypt and decrypt are not meant for an
     * instance built this way.
     */
    public Methods(Context context) {
        Methods.context = context;
    }

    /**
     * The Boolean is not read; it only selects this constructor. On first use the key is generated
     * under keyAlias and kept by the store. Later constructions load that same key, so values
     * encrypted in an earlier run still decrypt.
     */
    public Methods(Context context, Boolean b) {
        Methods.context = context;
        Store store = new Store(context);
        if (!store.hasKey(keyAlias)) {
            key = store.generateSymmetricKey(keyAlias, null);
        } else {
            key = store.getSymmetricKey(keyAlias, null);
        }
    }

    public void showSnackBarError(String message) {
    }

    /**
     * Builds a fresh Crypto per call with the symmetric transformation. Any exception yields an
     * empty string instead of propagating, so a caller such as SharedPref then stores an empty
     * value for that field.
     */
    public String encrypt(String value) {
        try {
            Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);
            return crypto.encrypt(value, key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Only meaningful on an instance built with the two-argument constructor, since that is where
     * the key is loaded. A value that does not decrypt reads as an empty string, as encrypt does.
     */
    public String decrypt(String value) {
        try {
            Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);
            return crypto.decrypt(value, key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void showSnackBar(String message) {
    }
    /**
     * Toggles the session: when Setting.isLogged is true it logs out and shows a toast, otherwise
     * it opens the login screen. Either branch finishes the current activity.
     */
    public static void clickLogin() {
        if (Setting.isLogged) {
            logout((Activity) context);
            Toast.makeText(context, context.getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
        } else {
            LoginActivity((Activity) context);
        }
    }
    /**
     * Starts the login screen with from set to app, unlike logout's empty value. It sets no task
     * flags, so activities below the finished one stay on the back stack.
     */
    private static void LoginActivity(Activity activity) {
        Intent i = new Intent(context, LoginActivity.class);
        i.putExtra("from", "app");
        context.startActivity(i);
        activity.finish();
    }

    /**
     * Building a SharedPref here also reloads the key and resets the shared context to this same
     * context.
     */
    public static void changeAutoLogin(Boolean auto) {
        SharedPref sharedPref = new SharedPref(context);
        sharedPref.setIsAutoLogin(auto);
    }

    /**
     * Clears the stored auto-login flag first, then resets the in-memory session. Setting.itemUser
     * is replaced with a placeholder user of blank strings and the normal login type. Email and
     * password saved through SharedPref are left as they are.
     */
    public static void logout(Activity activity) {
        Methods.changeAutoLogin(false);
        Setting.isLogged = false;

        Setting.itemUser = new ItemUser("", "", "", "", "",
                Setting.loginTypeNormal, "Normal","Normal", "0");
        Intent i = new Intent(context, LoginActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK. Together they remove every activity
        // of the current task, so Back cannot return to signed-in screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("from", "");
        context.startActivity(i);
        activity.finish();
    }
    /**
     * Returns false when there is no active network, and also when the active one is not
     * connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Builds the request body for one server method. The JSON starts as the Gson tree of a new API
     * object and gets method_name and package_name. It then gets the fields that the switch adds
     * for method_type. A method without a case, such as app_details, sends only those base fields.
     * Several parameters change meaning per method: id is the login type for login and
     * registration, text is the filter type or the comment, search is the report title, and
     * user_pass is the OTP. Example: user_profile with user_id 42 yields one data part holding the
     * encoded JSON with user_id 42.
     */
    public RequestBody getAPIRequest(String method_type, int page, String auth, String id,String search,
                                     String playlist, String cat_id, String city_id, String scat_id,
                                     String filter_id, String filter_type,
                                     String email, String user_pass,
                                     String user_name, String user_mobile, String user_id,
                                     String text,String sort, File filepath) {
        API api = new API();
        Gson gson = new Gson();
        JsonObject object = (JsonObject) gson.toJsonTree(api);

        object.addProperty("method_name", method_type);
        object.addProperty("package_name", context.getPackageName());

        // method_type must be non-null, since a switch on a null String throws
        // NullPointerException.
        switch (method_type) {
            case Setting.methodHome: {
                object.addProperty("page",  String.valueOf(page));
                break;
            }
            case Setting.methodCityId: {
                object.addProperty("city_id", city_id);
                object.addProperty("page", String.valueOf(page));
                break;
            }
            case Setting.methodCatId: {
                object.addProperty("cat_id", cat_id);
                object.addProperty("page", String.valueOf(page));
                break;
            }
            case Setting.methodScatId: {
                object.addProperty("scat_id", scat_id);
                object.addProperty("page", String.valueOf(page));
                break;
            }
            case Setting.methodSearch: {
                object.addProperty("search_text", search);
                object.addProperty("page",  String.valueOf(page));
                break;
            }
            case Setting.methodView: {
                object.addProperty("post_id", id);
                break;
            }
            case Setting.methodShare: {
                object.addProperty("post_id", id);
                break;
            }
            case Setting.methodSimilar: {
                object.addProperty("scat_id", scat_id);
                object.addProperty("page", String.valueOf(page));
                break;
            }
            case Setting.methodScat: {
                object.addProperty("scat_id", scat_id);
                break;
            }
            // This case and filter_post read the selection from Setting.cityId, catId and scatId,
            // not from the parameters, so those must be set before the call.
            case Setting.methodTopAD: {
                object.addProperty("city_id", Setting.cityId);
                object.addProperty("cat_id", Setting.catId);
                object.addProperty("scat_id", Setting.scatId);
                break;
            }
            case Setting.methodFilterList: {
                object.addProperty("id", id);
                object.addProperty("type", text);
                break;
            }
            case Setting.methodFilterPost: {
                object.addProperty("sort", sort);
                object.addProperty("city_id", Setting.cityId);
                object.addProperty("cat_id", Setting.catId);
                object.addProperty("scat_id", Setting.scatId);
                object.addProperty("page",  String.valueOf(page));
                break;
            }

            case Setting.methodLogin:{
                object.addProperty("email", email);
                object.addProperty("password", user_pass);
                object.addProperty("auth_id", auth);
                object.addProperty("type", id);
                break;
            }
            case Setting.methodRegistration:{
                object.addProperty("name", user_name);
                object.addProperty("email", email);
                object.addProperty("password", user_pass);
                object.addProperty("phone", user_mobile);
                object.addProperty("auth_id", auth);
                object.addProperty("type", id);
                break;
            }
            case Setting.methodOtp: {
                object.addProperty("user_email", email);
                break;
            }
            case Setting.methodOtpVerified: {
                object.addProperty("user_email", email);
                object.addProperty("user_otp", user_pass);
                break;
            }
            case Setting.methodForgetPassword: {
                object.addProperty("user_email", email);
                break;
            }
            case Setting.methodEditProfile: {
                object.addProperty("user_id", user_id);
                object.addProperty("name", user_name);
                object.addProperty("email", email);
                object.addProperty("password", user_pass);
                object.addProperty("phone", user_mobile);
                break;
            }
            case Setting.methodProfile: {
                object.addProperty("user_id", user_id);
                break;
            }
            case Setting.methodMyPost: {
                object.addProperty("user_id", user_id);
                object.addProperty("page",  String.valueOf(page));
                break;
            }
            case Setting.methodMyPost2: {
                object.addProperty("user_id", user_id);
                object.addProperty("page",  String.valueOf(page));
                break;
            }

            case Setting.methodGetComments: {
                object.addProperty("post_id", id);
                break;
            }

            case Setting.methodPostComments: {
                object.addProperty("post_id", id);
                object.addProperty("user_id", user_id);
                object.addProperty("user_name", user_name);
                object.addProperty("comment", text);
                break;
            }
            case Setting.methodProfilePost: {
                object.addProperty("user_id", user_id);
                break;
            }
            case Setting.methodPostReport: {
                object.addProperty("post_id", id);
                object.addProperty("user_id", user_id);
                object.addProperty("titel", search);
                object.addProperty("report", text);
                break;
            }
            case Setting.methodUserImagesUpdate: {
                object.addProperty("user_id", user_id);
                break;
            }
            case Setting.methodUserImagesUpdateBg: {
                object.addProperty("user_id", user_id);
                break;
            }

            case Setting.methodAccountDelete: {
                object.addProperty("user_id", user_id);
                break;
            }
            case Setting.methodProTest: {
                object.addProperty("post_id", id);
                break;
            }
        }
        // profile image update
        if (method_type.equals(Setting.methodUserImagesUpdate)) {
            MediaType MEDIA_TYPE = MediaType.parse("image/*");
            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(songImage, filepath.getName(), RequestBody.create(MEDIA_TYPE, filepath))
                    .addFormDataPart("data", API.toBase64(object.toString()))
                    .build();
        }

        // background image update
        else if (method_type.equals(Setting.methodUserImagesUpdateBg)) {
            MediaType MEDIA_TYPE = MediaType.parse("image/*");

            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(songImage, filepath.getName(), RequestBody.create(MEDIA_TYPE, filepath))
                    .addFormDataPart("data", API.toBase64(object.toString()))
                    .build();

        }
        else {
            // Every other method, including those with no case above, sends the JSON as a single
            // data field, and filepath is ignored.
            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("data", API.toBase64(object.toString())).build();
        }
    }

    /**
     * Neither Back nor an outside touch can cancel this dialog. The OK listener does nothing, but
     * AlertDialog dismisses itself when a button is clicked, so OK still closes it. Showing it
     * needs an Activity as the shared context.
     */
    public void getVerifyDialog(String warning, String msg) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.ThemeDialog);
        alert.setTitle(warning);
        alert.setMessage(msg);
        alert.setCancelable(false);

        alert.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.show();

    }

    /**
     * Shows the custom dialog. type selects the style: "success", "warning", or anything else for
     * the error look. type must be non-null.
     */
    public void openDialog(String type, String msg) {
        Dialog dialog = new Dialog(context);

        // Must come before setContentView, because window features cannot be requested after
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.azacodes_dialog);

        ImageView iv_dialog_img = dialog.findViewById(R.id.iv_dialog_img);

        TextView tv_dialog_success = dialog.findViewById(R.id.tv_dialog_success);
        TextView tv_dialog_msg = dialog.findViewById(R.id.tv_dialog_msg);
        TextView tv_dialog_button = dialog.findViewById(R.id.tv_dialog_button);

        if (type.equals("success")) {
            iv_dialog_img.setImageResource(R.drawable.ic_success);
            tv_dialog_success.setText("Success!");
            tv_dialog_button.setText("Yes they are!");
            tv_dialog_button.setBackgroundTintList(
                    ColorStateList.valueOf(Color.parseColor("#3BB54A")));
            tv_dialog_button.setTextColor(
                    ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else if (type.equals("warning")) {
            iv_dialog_img.setImageResource(R.drawable.ic_warning);
            tv_dialog_success.setText("Warning");
            tv_dialog_button.setText("Ok, Got it");
            tv_dialog_button.setBackgroundTintList(
                    ColorStateList.valueOf(Color.parseColor("#FFEE58")));
            tv_dialog_button.setTextColor(
                    ColorStateList.valueOf(Color.parseColor("#000000")));
        } else {
            iv_dialog_img.setImageResource(R.drawable.ic_error);
            tv_dialog_success.setText("Error!");
            tv_dialog_button.setText("Yeah it does.");
            tv_dialog_button.setBackgroundTintList(
                    ColorStateList.valueOf(Color.parseColor("#D7443E")));
            tv_dialog_button.setTextColor(
                    ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        }

        tv_dialog_msg.setText(msg);

        tv_dialog_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // With both set to false, the button is the only way to close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // The width is applied after show, which makes the dialog span the screen while its height
        // follows the content.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setLayout(width, height);
    }
}
