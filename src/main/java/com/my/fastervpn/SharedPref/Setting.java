/*
 * Holds app-wide settings and session state as static fields that any class reads and writes
 * directly. These cover the server address, ad switches and ids, app details, and the current
 * city, category and subcategory selection. They also cover the login flag and user, and the
 * method names that getAPIRequest sends as method_name and switches on. Because every field is
 * static, Java serialization of an instance carries none of these values.
 */
package com.my.fastervpn.SharedPref;

import com.my.fastervpn.item.ItemUser;

import java.io.Serializable;

public class Setting implements Serializable{

    private static final long serialVersionUID = 1L;
    public static String adminPanelUrl = "https://admin-panel.example/";
    public static String api = "speed_api.php";
    /**
     * Joined once at class initialization, so changing adminPanelUrl or api afterwards leaves
     * serverUrl as it was.
     */
    public static String serverUrl = adminPanelUrl + api;
    public static Boolean darkMode = false;
    /**
     * clickLogin reads this to choose between logout and the login screen, and logout sets it to
     * false.
     */
    public static Boolean isLogged = false;
    public static Boolean isUpdate = false;
    public static boolean statusBar = false;

    // ad
    public static Boolean isAdmobBannerAd = false;
    public static Boolean isAdmobInterAd = false;
    public static Boolean isAdmobNativeAd = false;
    public static Boolean isFBBannerAd = false;
    public static Boolean isFBInterAd = false;
    public static Boolean isFBNativeAd = false;
    public static String adPublisherId = "";
    public static String adBannerId = "";
    public static String adInterId = "";
    public static String adNativeId = "";
    public static String fbAdBannerId = "";
    public static String fbAdInterId = "";
    public static String fbAdNativeId = "";
    public static int adShow = 5;
    public static int adShowFB = 5;
    public static int admobNativeShow = 5;
    public static int fbNativeShow = 5;

    // About App
    public static String company = "";
    public static String email = "";
    public static String website = "";
    public static String contact = "";
    public static String bannerSize= "banner_size";
    public static String bannerSizeFb = "banner_size_fb";

    // app enable
    public static String purchaseCode = "";
    public static String apikey = "";
    public static int version = 1;
    public static String versionName = "1.0.0";
    public static String description = "";
    public static String url = "";

    // query Id get
    public static final String methodView = "post_view";
    public static final String methodMyPost = "my_post";
    public static final String methodMyPost2 = "my_post2";
    /**
     * getAPIRequest reads these three, not its parameters, for the topad_daily_post and
     * filter_post methods. They must hold the current selection before those requests are built.
     */
    public static String cityId = "";
    public static String catId = "";
    public static String scatId = "";
    public static String currencyCode = "";
    public static Boolean currencyPosition = true;
    public static Boolean facebookLogin = false;
    public static Boolean googleLogin = false;
    public static Boolean homePage = false;
    public static Boolean adPromote = false;
    public static Boolean isRtl = false;

    // login type
    public static final String loginTypeNormal = "normal";

    //Methods
    public static final String methodAppDetails = "app_details";
    /**
     * app_details and app_update have no case in getAPIRequest, so their requests carry only the
     * base fields, method_name and package_name.
     */
    public static final String methodAppUpdate = "app_update";

    /**
     * Constants used as case labels in getAPIRequest must stay static final with constant values,
     * since a String switch accepts only compile-time constants.
     */
    public static final String methodHome = "home";

    public static final String methodCityId = "city_id";
    public static final String methodCatId = "cat_id";
    public static final String methodScatId = "scat_id";
    public static final String methodSimilar = "similar";
    public static final String methodTopAD = "topad_daily_post";

    public static final String methodSearch = "search";
    public static final String methodShare = "post_share";

    public static final String methodFilterList = "filter_list";
    public static final String methodFilterPost = "filter_post";

    public static final String methodLogin = "user_login";
    public static final String methodOtp = "otp_pass";
    public static final String methodOtpVerified = "otp_verified";
    public static final String methodRegistration = "user_register";
    public static final String methodForgetPassword = "forgot_pass";
    public static final String methodEditProfile = "user_profile_update";
    public static final String methodProfile = "user_profile";
    public static final String methodProfilePost = "post_profile";
    public static final String methodPostReport = "post_report";
    public static final String methodUserImagesUpdate = "user_images_update";
    public static final String methodUserImagesUpdateBg = "user_images_update_bg";
    public static final String methodAccountDelete = "account_delete";
    public static final String methodProTest = "get_promote_load";

    public static final String methodGetComments = "get_comments";

    public static final String methodPostComments = "post_comments";

    public static final String tagRoot = "BUY_AND_SELL";
    public static final String tagMsg = "MSG";
    public static final String tagSuccess = "success";

    public static final String methodScat = "scat_list_cid";
    /**
     * Null until assigned; logout replaces it with a placeholder user.
     */
    public static ItemUser itemUser;

}
