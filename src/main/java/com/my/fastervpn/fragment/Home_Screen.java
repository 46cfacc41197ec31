/*
 * Drives the home screen of a VPN client. It shows the chosen server's flag and name, starts and
 * stops IKEv2 connections through the strongSwan profile activity and service, and shows ad units.
 * A tap on the main icon is routed by clickedValue, which get_current_tab_value sets from the
 * stored tab name, into ikev2_connection, perform_connection or the disconnect dialog. Each
 * connect path stores the server profile in the "DATA" preferences, starts
 * VpnProfileControlActivity and polls isConnected() for 10 seconds, and on a timeout it moves to
 * another server from Api_Response_Service's list, counted by retryCount and index. Local
 * broadcasts from the server picker update the flag and may start a connection, and onResume runs
 * a once-a-second traffic readout while connected.
 */
package com.my.fastervpn.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country_Names;
import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;
import com.my.fastervpn.Activity.Change_Server_Module.Change_Server;
import com.my.fastervpn.Activity.Connection_Module.Connect;
import com.my.fastervpn.Activity.Disconnect_Module.Disconnect;
import com.my.fastervpn.Activity.Home_Menu_Module.Menu_Activity;
import com.my.fastervpn.Application_Class.MyApplication;
import com.my.fastervpn.Background_Service.Api_Response_Service;
import com.my.fastervpn.Constant.Constant;
import com.my.fastervpn.Dialog.Premium_dialog;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.asyncTask.LoadUpdate;
import com.my.fastervpn.cache.shared_prefrence;
import com.my.fastervpn.ikev2_connect.VpnProfileControlActivity;
import com.my.fastervpn.interfaces.AboutListener;
import com.my.fastervpn.pojo.api_response_pojo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Random;

import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.TrustedCertificateManager;
import org.strongswan.android.logic.VpnStateService;

/**
 * Country_Picker_Listener_Interface is needed because load_shared_pref passes this fragment to
 * Country_Flag_Picker as its listener. The views and receivers set up in onCreateView must exist
 * before onStart and onResume touch them, and onDestroyView releases them.
 */
public class Home_Screen extends Fragment implements
        Country_Picker_Listener_Interface, VpnStateService.VpnStateListener {


    /**
     * Action string that the activity-level receiver registered in onCreateView is filtered on.
     */
    public static final String broadcastAction = "de.blinkt.openvpn.VPN_STATUS";
    private AdView mAdView;
    View rootView;
    /**
     * Static, so one value is shared by every instance; while it is true, loadNativeAd,
     * loadAdmobBanner and load_interstitial_Ad request nothing.
     */
    public static boolean payDone = false;
    /**
     * Held statically across fragment instances. onStart loads one only while this is null, and
     * the load callbacks set it back to null once the ad is shown or after a failed load.
     */
    public static InterstitialAd mainInterstitialAd = null;
    /**
     * Static and shared. loadNativeAd destroys the previous ad before storing a new one, and
     * disconnect_ikev2_connection embeds whatever ad is held when its dialog opens.
     */
    public static NativeAd nativeAd = null;
    ImageView menuBtn, vipBtn;
    /**
     * Byte totals from the previous speed sample. onResume seeds them and each tick of the readout
     * replaces them, so each reading is a one-second delta.
     */
    private long mStartRX = 0;
    private long mStartTX = 0;
    RelativeLayout changeServerScreen;
    TextView serverCountry, uploadSpeed, downloadSpeed, downloadSpeedType, uploadSpeedType;
    /**
     * Set when the disconnect progress dialog is built; the watchdogs and error paths hide it only
     * when it exists.
     */
    public ProgressBar progressBarDisconnection;
    /**
     * At each state change the code makes exactly one of these three visible and hides the other
     * two: idle, connecting or connected.
     */
    LottieAnimationView connectAnim, connectingAnim, connectedAnim;
    /**
     * Filled by load_shared_pref with "" as the default; sharedCountry decides in the tap handler
     * between perform_connection and ikev2_connection.
     */
    String myCountryBest, sharedUserIp, certificateValue, sharedPrefName, sharedCountry;
    Country_Names country;
    Typeface regularFont;
    Typeface boldFont;
    public ImageView flagIcon, homeFragmentIcon;
    /**
     * The 10-second connect watchdog. onTick cancels it as soon as a connection is seen, which
     * keeps onFinish and its fallback from running.
     */
    CountDownTimer timerConnecting;
    /**
     * Kept as a field, so when isNetworkAvailable cannot query the system it answers from the last
     * network it saw.
     */
    NetworkInfo activeNetwork;
    String myProtocolValue;
    private SharedPreferences sharedPreferences;
    /**
     * Static flag set to true when a watchdog sees the tunnel up, and to false on disconnect, on
     * timeout and on every onResume.
     */
    public static boolean isVpnConnected = false;
    /**
     * Set in onAttach. Almost every path checks it for null together with isAdded() before
     * touching views or starting activities.
     */
    public FragmentActivity activity;
    String tabName;
    /**
     * Next position in Api_Response_Service's list for the ordered fallback, so the first fallback
     * uses entry 1. It is never reset in this class, so it keeps advancing across connects for the
     * life of this instance.
     */
    int index = 1;
    /**
     * Number of fallback attempts in the current connect. A fallback is made only while the list
     * size is greater than this count, and perform_connection and ikev2_connection both reset it
     * to zero.
     */
    int retryCount = 0;
    int lastAdTimer = 0;
    /**
     * Chooses how a tap on the main icon is handled. get_current_tab_value overwrites it from the
     * stored tab name, and this default applies until then.
     */
    String clickedValue = "auto_connected";

    /**
     * Bound asynchronously through mServiceConnection and used only to call disconnect().
     */
    public VpnStateService strongswanService;
    private BroadcastReceiver phoneIntentReceiver;
    /**
     * Runs the speed readout while the fragment is resumed.
     */
    private final Handler speedHandler = new Handler();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only a FragmentActivity host is kept. With any other Context, activity stays null and
        // the null checks throughout skip their work.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, fills only the size fields of
     * options and returns no bitmap; the second decodes the pixels. No inSampleSize is set between
     * the two, so the second pass uses the default scale.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, after onAttach has set activity, which LoadUpdate and the update
        // dialog both use.
        check_Update();

    }

    @Override
    public void stateChanged() {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads homeFragmentIcon and the animation views that init sets in onCreateView, which the
        // fragment lifecycle runs before onStart. The else branch covers every not-connected case.
        if (VpnProfileControlActivity.isConnected()) {
            homeFragmentIcon.setImageResource(R.drawable.vpn_connected_icon);
            connectAnim.setVisibility(View.GONE);
            connectedAnim.setVisibility(View.VISIBLE);
            connectingAnim.setVisibility(View.GONE);
        } else if (!VpnProfileControlActivity.isConnected()) {
            homeFragmentIcon.setImageResource(R.drawable.vpn_disconnected_icon);
            connectAnim.setVisibility(View.VISIBLE);
            connectedAnim.setVisibility(View.GONE);
            connectingAnim.setVisibility(View.GONE);

        }

        // mAdView is per instance, so the banner is requested once per fragment. The native and
        // interstitial ads are static, so they are requested only when no earlier instance already
        // holds one.
        if (mAdView == null) {
            loadAdmobBanner();
        }
        if (nativeAd == null) {
            loadNativeAd();
        }
        if (mainInterstitialAd == null) {
            load_interstitial_Ad();
        }
    }

    public static final String tickedAppPackages = "tickedAppPackages";
    public static final String untickedAppPackages = "untickedAppPackages";
    public static final String prefExcludeThisApp = "prefExcludeThisApp";
    public static final String prefEnabledAll = "prefEnabledAll";


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.home_fragment_feature, container,
                false);
        Log.d("ONCREATEVIEW_CALLED", "onstart");


        phoneIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getStringExtra("status");

            }
        };


        // Registered on the activity rather than the fragment view, once per onCreateView call,
        // and unregistered in onDestroyView.
        requireActivity().registerReceiver(phoneIntentReceiver, new IntentFilter(broadcastAction));

        // Binds VpnStateService before init runs; strongswanService is filled in later, when the
        // bind completes.
        if (activity != null && isAdded()) {

            load_services();


        }


        // init must run before the listeners below, which use the views it looks up.
        init(rootView);


        // sharedPreferences is set only by load_shared_pref, which runs from onResume, so taps
        // before the first resume do nothing.
        changeServerScreen.setOnClickListener(v -> {
            if (sharedPreferences != null) {
                startActivity(new Intent(activity, Change_Server.class));
            }

        });


        // Routes the tap by clickedValue. "ikev2_connected" toggles directly with ikev2_connection
        // and needs a network either way. Any other value first offers to disconnect when
        // connected; otherwise, when online, it uses perform_connection if a stored country is
        // present and ikev2_connection if not.
        homeFragmentIcon.setOnClickListener(v -> {

            if (clickedValue != null) {
                if (clickedValue.equals("ikev2_connected")) {

                    if (isNetworkAvailable()) {
                        if (!VpnProfileControlActivity.isConnected()) {
                            ikev2_connection();

                        } else if (VpnProfileControlActivity.isConnected() && activity != null && isAdded()) {
                            disconnect_ikev2_connection();

                        }
                    } else {
                        if (activity !=null && isAdded()){
                            Toast.makeText(activity, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (clickedValue.equals("auto_connected")) {

                    if (VpnProfileControlActivity.isConnected() && activity != null && isAdded()) {
                        disconnect_ikev2_connection();

                    } else {
                        if (isNetworkAvailable()) {

                            // load_shared_pref stores "" when no country is saved, so null here
                            // means it has not run yet. An empty value, or one containing "null",
                            // goes to ikev2_connection.
                            if (sharedCountry != null) {
                                if (!sharedCountry.equals("") && !sharedCountry.contains("null")) {
                                    perform_connection(activity);
                                } else {
                                    ikev2_connection();
                                }
                            }
                        }
                    }

                } else {


                    // Same handling as "auto_connected", reached for "just_connected" or any other
                    // value.
                    if (VpnProfileControlActivity.isConnected() && activity != null && isAdded()) {
                        disconnect_ikev2_connection();

                    } else {
                        if (isNetworkAvailable()) {

                            if (sharedCountry != null) {
                                if (!sharedCountry.equals("") && !sharedCountry.contains("null")) {
                                    perform_connection(activity);
                                } else {
                                    ikev2_connection();
                                }
                            }
                        }
                    }

                }
            }
        });


        return rootView;
    }

    /**
     * Binds with BIND_AUTO_CREATE so the service is created if needed; the matching unbind is in
     * onDestroyView.
     */
    private void load_services() {
        if (activity != null) {
            Intent intent = new Intent(activity, VpnStateService.class);
            activity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Handles "custom-message" broadcasts registered in init. The ValueId extra names a country,
     * and Change_Server's static picker maps it to a flag; an unknown name shows a toast and falls
     * back to the US flag with the label "USA_1".
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("ValueId");


            // An empty or missing extra leaves the flag untouched and shows nothing.
            if (message != null && message.length() > 0) {


                country = Change_Server.countryFlagPickerScreen.getCountryByName(message);

                if (country == null) {


                    // The toast uses the receiver's context, so it shows even when the fragment is
                    // detached and the view updates below are skipped.
                    Toast.makeText(context, "Cant Connect , Please Try Again..!!", Toast.LENGTH_SHORT).show();
                    if (activity != null && isAdded()) {
                        flagIcon.setImageBitmap(decodeSampledBitmapFromResource(activity.getResources(), R.drawable.flag_us));
                        serverCountry.setText("USA_1");
                    }
                } else {
                    if (activity != null && isAdded()) {

                        flagIcon.setImageBitmap(decodeSampledBitmapFromResource(activity.getResources(), country.getFlag()));
                        serverCountry.setText(message);
                    }
                }
            }
        }
    };
    /**
     * Handles "custom-messages". It updates the flag like mMessageReceiver, but an unknown country
     * also disconnects the bound service and sets the label "USA_2". A protocol_value2 of "ikev2"
     * then starts ikev2_connection whether or not the country was found.
     */
    public BroadcastReceiver mMessageReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("ValueId2");
            String protocolCheck = intent.getStringExtra("protocol_value2");

            if (message != null && message.length() > 0) {


                country = Change_Server.countryFlagPickerScreen.getCountryByName(message);

                if (country == null) {


                    Toast.makeText(context, "Cant Connect , Please Try Again..!!", Toast.LENGTH_SHORT).show();
                    if (activity != null && isAdded()) {
                        try {
                            // The fallback flag and label are applied only when the service is
                            // bound, because they sit inside this check.
                            if (strongswanService != null) {
                                strongswanService.disconnect();
                                flagIcon.setImageBitmap(decodeSampledBitmapFromResource(activity.getResources(), R.drawable.flag_us));
                                serverCountry.setText("USA_2");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    if (activity != null && isAdded()) {

                        flagIcon.setImageBitmap(decodeSampledBitmapFromResource(activity.getResources(), country.getFlag()));
                        serverCountry.setText(message);
                    }
                }
            }
            if (protocolCheck != null) {
                // matches() requires the whole string to fit the pattern, so with a plain word it
                // acts as an exact comparison.
                if (protocolCheck.matches("ikev2")) {
                    ikev2_connection();
                }
            }
        }

    };

    /**
     * Clears retryCount, then either opens the disconnect dialog when a tunnel is up or connects
     * to the stored best server over IKEv2. Nothing happens before load_shared_pref has set
     * sharedPreferences, or when no best server is stored.
     */
    private void perform_connection(Context context) {
        // A new connect gets a full round of fallbacks.
        retryCount = 0;
        if (context != null && sharedPreferences != null) {
            if (VpnProfileControlActivity.isConnected()) {
                disconnect_ikev2_connection();

            } else {

                if (shared_prefrence.getBestServer_after_calculation() != null) {

                    // The protocol argument is fixed to "ikev2", the only type
                    // perform_auto_connection acts on.
                    perform_auto_connection(activity,
                            shared_prefrence.getBestServer_after_calculation().getIkev2_ip(),
                            shared_prefrence.getBestServer_after_calculation().getIkev2_cert(),
                            shared_prefrence.getBestServer_after_calculation().getUsername(),
                            shared_prefrence.getBestServer_after_calculation().getPassword(),
                            shared_prefrence.getBestServer_after_calculation().getRemote_ip(),
                            "ikev2");


                }

            }
        }
    }

    /**
     * Forwards to ikev2_auto_connection only for protocol "ikev2" with a non-empty server address;
     * any other protocol or a missing address is dropped without feedback. It does not reset
     * retryCount, which lets the fallback in onFinish count across attempts.
     */
    private void perform_auto_connection(Context context, String ikev2_ip, String ikev2_cert, String username, String password, String remote_ip, String protocolType) {


        if (context != null) {

            if (protocolType != null && protocolType.equals("ikev2")) {
                if (ikev2_ip != null && !ikev2_ip.isEmpty()) {


                    ikev2_auto_connection(ikev2_ip, ikev2_cert, username, password, remote_ip);

                }
            }
        }
    }

    /**
     * Handles "custom-messages_server_ovpn". It sets the flag from ValueId_ovpn with "USA_3" as
     * the fallback label, and for a protocol_value_vpn of "auto" it reconnects. A running tunnel
     * is told to disconnect first and perform_connection is posted 500 ms later; if the tunnel
     * still reports connected then, perform_connection opens the disconnect dialog instead of
     * connecting.
     */
    public BroadcastReceiver mMessageReceiver3 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String message = intent.getStringExtra("ValueId_ovpn");
            String protocolCheck = intent.getStringExtra("protocol_value_vpn");


            if (message != null && message.length() > 0) {


                country = Change_Server.countryFlagPickerScreen.getCountryByName(message);


                if (country == null) {


                    Toast.makeText(context, "Cant Connect , Please Try Again pleasee..!!", Toast.LENGTH_SHORT).show();
                    if (activity != null && isAdded()) {
                        flagIcon.setImageBitmap(decodeSampledBitmapFromResource(activity.getResources(), R.drawable.flag_us));
                        serverCountry.setText("USA_3");
                    }
                } else {
                    if (activity != null && isAdded()) {


                        flagIcon.setImageBitmap(decodeSampledBitmapFromResource(activity.getResources(), country.getFlag()));
                        serverCountry.setText(message);
                    }
                }

            }

            if (protocolCheck != null) {
                if (protocolCheck.matches("auto")) {
                    if (activity != null) {
                        if (VpnProfileControlActivity.isConnected()) {
                            // The DISCONNECT intent is sent only when the profile activity's
                            // service reference exists; otherwise the delayed perform_connection
                            // still runs.
                            if (VpnProfileControlActivity.mService != null) {
                                Intent i = new Intent(activity, CharonVpnService.class);
                                i.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                activity.startService(i);
                            }

                            new Handler().postDelayed(() -> perform_connection(activity), 500);
                        } else {
                            // Either way perform_connection is posted once, 500 ms out.
                            new Handler().postDelayed(() -> perform_connection(activity), 500);
                        }

                    }
                }
            }
        }
    };

    /**
     * Requests one native ad with the application context and a start-muted video option. The
     * result replaces the static nativeAd after the old ad is destroyed, so only one loaded ad is
     * held at a time; nothing is shown here.
     */
    private void loadNativeAd() {
        if (!payDone && Setting.isAdmobNativeAd) {
            AdLoader.Builder builder = new AdLoader.Builder(MyApplication.getContext(), Setting.adNativeId);

            builder.forNativeAd(
                    loadedAd -> {
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }

                        nativeAd = loadedAd;

                    });

            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            // The listener only forwards onAdLoaded, and the forNativeAd callback runs only on
            // success, so a failed load leaves nativeAd as it was.
            AdLoader adLoader = builder.withAdListener(
                    new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }
                    })
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());

        }
    }

    /**
     * Inflates admob_layout, whose root must be a NativeAdView for the cast, fills it from the
     * static nativeAd and puts it in the fl_adplaceholder frame of the given view, replacing any
     * earlier child. Callers must check nativeAd for null first.
     */
    private void showNativeAd(View view) {
        NativeAdView adView = (NativeAdView) getLayoutInflater().
                inflate(R.layout.admob_layout, null);
        populateUnifiedNativeAdView(nativeAd, adView);
        FrameLayout frameLayout =
                view.findViewById(R.id.fl_adplaceholder);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    /**
     * Registers each asset view with the NativeAdView, then fills it. The headline is required. A
     * missing body or call-to-action becomes INVISIBLE and keeps its space, while a missing icon
     * becomes GONE.
     */
    private void populateUnifiedNativeAdView(NativeAd nativeAd, NativeAdView adView) {
// Set the media view.
        adView.setMediaView(adView.findViewById(R.id.ad_media));

// Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));

        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());


        // These assets aren't guaranteed to be in every native ad, so it's important to
        // check before trying to display them.
        if (nativeAd.getBody() == null) {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.INVISIBLE);
        } else {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Binding the ad runs last, after every asset view is registered, so the SDK can attach
        // its click and impression handling to those views.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Asks before disconnecting, in a dialog that only its buttons can close. With a native ad
     * loaded, the ad is shown inside it under a title; otherwise a plain message is used. Cancel
     * requests a fresh native ad, which replaces and destroys the one just shown.
     */
    private void disconnect_ikev2_connection() {
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setCancelable(false);




        if (nativeAd!=null){
        // Inflated with the application context, while the dialog itself is built on
        // getActivity().
        View vi = View.inflate(MyApplication.getContext(), R.layout.dialog_medium_banner_layout, null);
        showNativeAd(vi);

        alertDialogBuilderUserInput.setTitle("Do you want to disconnect?").setView(vi);
        }else {
            alertDialogBuilderUserInput.setMessage("Do you want to disconnect?");
        }



        alertDialogBuilderUserInput
                .setPositiveButton("Disconnect", (dialog, id) -> {

                    // Cleared before the disconnect is sent, and cleared even when no service
                    // reference exists.
                    isVpnConnected = false;


                    if (activity != null && isAdded()) {
                        // A separate, cancelable progress dialog on the activity; its progress bar
                        // is kept in progressBarDisconnection so the other paths can hide it.
                        Dialog alert = new Dialog(activity);
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.setContentView(R.layout.vpn_disconnecting);

                        progressBarDisconnection = alert.findViewById(R.id.imageDialog);
                        progressBarDisconnection.setVisibility(View.VISIBLE);

                        alert.setCancelable(true);
                        // Both the show and the later UI reset are skipped while the activity is
                        // finishing.
                        if (!activity.isFinishing()) {
                            alert.show();
                        }


                        // Without the profile activity's service reference, no DISCONNECT intent
                        // is sent and the progress dialog stays up until the user cancels it.
                        if (VpnProfileControlActivity.mService != null) {

                            // The disconnect is requested with an intent to CharonVpnService. The
                            // dialog is dismissed and the icon reset right away, without waiting
                            // for the tunnel to go down.
                            Intent i = new Intent(activity, CharonVpnService.class);
                            i.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                            activity.startService(i);


                            if (!activity.isFinishing()) {

                                if (alert.isShowing()) {
                                    alert.dismiss();
                                }
                                if (progressBarDisconnection != null) {
                                    progressBarDisconnection.setVisibility(View.INVISIBLE);
                                }
                                homeFragmentIcon.setImageResource(R.drawable.vpn_disconnected_icon);
                                connectAnim.setVisibility(View.VISIBLE);
                                connectedAnim.setVisibility(View.GONE);
                                connectingAnim.setVisibility(View.GONE);

                                // Opens the Disconnect screen after the UI has switched to the
                                // disconnected state.
                                startActivity(new Intent(activity, Disconnect.class));

                            }
                        }
                    }

                }).setNegativeButton("Cancel",
                (dialog, id) -> loadNativeAd());

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();

        alertDialogAndroid.show();

    }

    /**
     * Looks up every view this fragment uses, wires the menu and premium buttons, and registers
     * the three local receivers. It runs on each onCreateView, and onDestroyView unregisters the
     * receivers, so each view has one set.
     */
    private void init(View view) {
        homeFragmentIcon = view.findViewById(R.id.homeFragmentIcon);

        changeServerScreen = view.findViewById(R.id.location_address_layout);
        lastAdTimer = 0;
        flagIcon = view.findViewById(R.id.flagIcon);
        serverCountry = view.findViewById(R.id.serverCountry);
        connectAnim = view.findViewById(R.id.animationView_connect);
        connectingAnim = view.findViewById(R.id.animationView_connecting);
        connectedAnim = view.findViewById(R.id.animationView_connected);

        menuBtn = view.findViewById(R.id.menu_icon);
        vipBtn = view.findViewById(R.id.vipBtn);

        downloadSpeed = view.findViewById(R.id.down_speed);
        uploadSpeed = view.findViewById(R.id.uploadSpeed);
        downloadSpeedType = view.findViewById(R.id.down_speed_type);
        uploadSpeedType = view.findViewById(R.id.uploadSpeed_type);


        menuBtn.setOnClickListener(v -> startActivity(new Intent(activity, Menu_Activity.class)));

        vipBtn.setOnClickListener(v -> {

            // Premium_dialog is built on the host activity with the app theme.
            new Premium_dialog(activity, R.style.AppTheme).show();

        });


        // Each action string selects one receiver: "custom-message" goes to mMessageReceiver,
        // "custom-messages" to mMessageReceiver2 and "custom-messages_server_ovpn" to
        // mMessageReceiver3.
        if (activity != null && isAdded()) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver,
                    new IntentFilter("custom-message"));

            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver2,
                    new IntentFilter("custom-messages"));

            LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver3,
                    new IntentFilter("custom-messages_server_ovpn"));

        }
    }

    /**
     * Runs LoadUpdate with the host activity. When its onEnd reports Success "1" and a Unique_id
     * other than "-1", myupdate builds the update dialog.
     */
    private void check_Update() {
        new LoadUpdate(activity, new AboutListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(String Success, String Unique_id, String base_url) {
                if (Success.equals("1") && !Unique_id.equals("-1")) {
                    myupdate();
                }
            }
        }).execute();
    }

    /**
     * Builds the update dialog from the static Setting fields, with a button that opens
     * Setting.url in a viewer app. It is shown only when Setting.version is not 10 and
     * Setting.versionName is not "10.0"; if either one matches, the dialog is built but not shown.
     */
    public void myupdate() {

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update);

        ImageView cancel = dialog.findViewById(R.id.cancel);
        TextView name = dialog.findViewById(R.id.app_name);
        TextView text1 = dialog.findViewById(R.id.t1);
        TextView text2 = dialog.findViewById(R.id.t2);
        TextView text3 = dialog.findViewById(R.id.t3);
        TextView textPro = dialog.findViewById(R.id.text_view_go_pro);

        name.setText(getResources().getString(R.string.app_name));
        text1.setText("Version Code " + Setting.version);
        text2.setText("Version Name " + Setting.versionName);
        text3.setText(Setting.description);

        cancel.setOnClickListener(view -> dialog.cancel());

        textPro.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Setting.url));
            startActivity(intent);

        });


        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Both must differ: a version of 10 alone, or a versionName of "10.0" alone, keeps the
        // dialog hidden.
        if (10 != Setting.version && !"10.0".equals(Setting.versionName)) {
            dialog.show();

        }
        // Widens the dialog to the full screen width with content height; this runs whether or not
        // the dialog was shown.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Connects to the given server and, on a 10-second timeout, moves to the next entry of
     * Api_Response_Service's list in order. The certificate is added to strongSwan's local store,
     * its alias is saved with the credentials in the "DATA" preferences, and
     * VpnProfileControlActivity is started with the START_PROFILE action and the address as an
     * extra. Nothing connects unless the fragment is added, the address is non-empty and
     * load_shared_pref has set sharedPreferences, although the connecting animation is shown
     * first.
     */
    public void ikev2_auto_connection(String ikev2_ip, String ikev2_cert, String username, String password, String remote_ip) {
        if (activity != null && isAdded()) {
            if (!activity.isFinishing()) {
                connectAnim.setVisibility(View.GONE);
                connectedAnim.setVisibility(View.GONE);
                connectingAnim.setVisibility(View.VISIBLE);
            }
            if (ikev2_ip != null && !ikev2_ip.isEmpty()) {
                if (sharedPreferences != null) {
                    try {
                        X509Certificate cert = convertCert(ikev2_cert);
                        // The "LocalCertificateStore" type comes from the strongSwan code;
                        // load(null, null) opens it without an input stream or password.
                        KeyStore keyStore = KeyStore.getInstance("LocalCertificateStore");
                        keyStore.load(null, null);
                        // The alias saved below is read back with getCertificateAlias instead of
                        // reusing the empty alias passed here.
                        keyStore.setCertificateEntry("", cert);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (editor != null) {

                            // The old keys are removed only when all five exist; the puts that
                            // follow write all five in either case.
                            boolean profileStored = sharedPreferences.contains("Ikev2_server_ip")
                                    && sharedPreferences.contains("ikev2_decrypted_alias")
                                    && sharedPreferences.contains("username_ipsec")
                                    && sharedPreferences.contains("password_ipsec")
                                    && sharedPreferences.contains("ipsec_server");

                            if (profileStored) {
                                editor
                                        .remove("Ikev2_server_ip")
                                        .remove("ikev2_decrypted_alias")
                                        .remove("username_ipsec")
                                        .remove("password_ipsec")
                                        .remove("ipsec_server")
                                        .apply();
                            }

                            // These chained puts are written by the apply() below, after the
                            // removal above has already been applied.
                            editor.putString("Ikev2_server_ip", ikev2_ip).
                                    putString("ikev2_decrypted_alias", keyStore.getCertificateAlias(cert)).
                                    putString("username_ipsec", username).
                                    putString("password_ipsec", password).
                                    putString("ipsec_server", remote_ip);

                            editor.apply();

                            Intent intent = new Intent(activity, VpnProfileControlActivity.class);
                            intent.putExtra("Best_server_Strong_Swan", ikev2_ip);
                            intent.setAction("org.strongswan.android.action.START_PROFILE");

                            startActivity(intent);


                            timerConnecting = new CountDownTimer(10000, 100) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    if (VpnProfileControlActivity.isConnected()) {
                                        if (activity != null && isAdded()) {
                                            isVpnConnected = true;
                                            if (!activity.isFinishing()) {
                                                connectAnim.setVisibility(View.GONE);
                                                connectedAnim.setVisibility(View.VISIBLE);
                                                connectingAnim.setVisibility(View.GONE);
                                                if (progressBarDisconnection != null) {
                                                    progressBarDisconnection.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        }


                                        // Cancelling inside onTick stops further ticks and keeps
                                        // onFinish, and with it the fallback, from running.
                                        if (timerConnecting != null) {
                                            timerConnecting.cancel();
                                        }
                                        if (activity != null && isAdded()) {
                                            Intent intent = new Intent(activity, Connect.class);
                                            startActivity(intent);
                                        }

                                    }
                                }

                                @Override
                                public void onFinish() {
                                    // Reached only when no tick saw the tunnel up within 10
                                    // seconds.
                                    isVpnConnected = false;

                                    if (activity != null && isAdded()) {
                                        if (!activity.isFinishing()) {
                                            connectAnim.setVisibility(View.VISIBLE);
                                            connectedAnim.setVisibility(View.GONE);
                                            connectingAnim.setVisibility(View.GONE);
                                            if (progressBarDisconnection != null) {
                                                progressBarDisconnection.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                        // Stops any half-built tunnel through the bound service
                                        // before the fallback starts the next attempt.
                                        if (strongswanService != null) {
                                            strongswanService.disconnect();
                                        }
                                    }


                                    if (activity != null && isAdded()) {
                                        if (Api_Response_Service.responseModelFromApi != null) {
                                            // Worked example with three servers, index 1 and
                                            // retryCount 0. The first timeout stores entry 1
                                            // (index 2, retry 1) and the second stores entry 2
                                            // (index 3, retry 2). The third finds index not below
                                            // 3 and retries the same server (retry 3), and the
                                            // fourth stops because 3 > 3 is false.
                                            if (Api_Response_Service.responseModelFromApi.size() > retryCount) {
                                                // Fall back to the next server in the list
                                                if (index < Api_Response_Service.responseModelFromApi.size()) {

                                                    // storeValueToPreference makes the chosen entry the
                                                    // best server, which the getter calls below read
                                                    // back.
                                                    shared_prefrence.storeValueToPreference(shared_prefrence.bestServerAfterCalculation, Api_Response_Service.responseModelFromApi.get(index));
                                                    ++index;
                                                }
                                                ++retryCount;
                                                // This starts a new connection attempt with its own
                                                // 10 s timer. While the fragment stays added,
                                                // attempts repeat every 10 s until isConnected() is
                                                // seen in onTick, at most once per listed server.
                                                perform_auto_connection(activity,
                                                        shared_prefrence.getBestServer_after_calculation().getIkev2_ip(),
                                                        shared_prefrence.getBestServer_after_calculation().getIkev2_cert(),
                                                        shared_prefrence.getBestServer_after_calculation().getUsername(),
                                                        shared_prefrence.getBestServer_after_calculation().getPassword(),
                                                        shared_prefrence.getBestServer_after_calculation().getRemote_ip(),
                                                        "ikev2");
                                            }
                                        }
                                    }


                                }
                            }.start();

                        }
                        // Resets strongSwan's trusted-certificate manager after the new
                        // certificate has been added to the local store; this is skipped when an
                        // exception is thrown above.
                        TrustedCertificateManager.getInstance().reset();
                    } catch (NoSuchAlgorithmException | KeyStoreException | IOException | CertificateException e) {
                        Log.d("KeyStoreException", "" + e.getMessage());
                        e.printStackTrace();
                        if (activity != null && isAdded()) {

                            if (!activity.isFinishing()) {
                                connectAnim.setVisibility(View.VISIBLE);
                                connectedAnim.setVisibility(View.GONE);
                                connectingAnim.setVisibility(View.GONE);
                                if (progressBarDisconnection != null) {
                                    progressBarDisconnection.setVisibility(View.INVISIBLE);
                                }
                            }

                            if (strongswanService != null) {
                                strongswanService.disconnect();
                            }
                        }
                    }

                }
            }
        }
    }

    /*//########## IKEV2 Connection ##################################################*/
    public void ikev2_connection() {
        // Connects to the stored best server and, on a 10-second timeout, tries a randomly chosen
        // server from Api_Response_Service's list. retryCount is cleared at the start but index is
        // not. Offline, it only shows a toast.
        retryCount = 0;
        if (isNetworkAvailable()) {
            if (activity != null && isAdded()) {
                connectAnim.setVisibility(View.GONE);
                connectedAnim.setVisibility(View.GONE);
                connectingAnim.setVisibility(View.VISIBLE);

                // Requires a stored best server with a non-empty IKEv2 address; otherwise the
                // connecting animation set above stays shown and no connection starts.
                if (shared_prefrence.getBestServer_after_calculation() != null && !shared_prefrence.getBestServer_after_calculation().getIkev2_ip().isEmpty()) {
                    if (sharedPreferences != null) {

                        try {
                            X509Certificate cert = convertCert(shared_prefrence.getBestServer_after_calculation().getIkev2_cert());
                            KeyStore keyStore = KeyStore.getInstance("LocalCertificateStore");
                            keyStore.load(null, null);
                            keyStore.setCertificateEntry("", cert);

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            if (editor != null) {

                                boolean profileStored = sharedPreferences.contains("Ikev2_server_ip")
                                        && sharedPreferences.contains("ikev2_decrypted_alias")
                                        && sharedPreferences.contains("username_ipsec")
                                        && sharedPreferences.contains("password_ipsec")
                                        && sharedPreferences.contains("ipsec_server");

                                if (profileStored) {
                                    editor
                                            .remove("Ikev2_server_ip")
                                            .remove("ikev2_decrypted_alias")
                                            .remove("username_ipsec")
                                            .remove("password_ipsec")
                                            .remove("ipsec_server")
                                            .apply();
                                }

                                editor.putString("Ikev2_server_ip", shared_prefrence.getBestServer_after_calculation().getIkev2_ip()).
                                        putString("ikev2_decrypted_alias", keyStore.getCertificateAlias(cert)).
                                        putString("username_ipsec", shared_prefrence.getBestServer_after_calculation().getUsername()).
                                        putString("password_ipsec", shared_prefrence.getBestServer_after_calculation().getPassword()).
                                        putString("ipsec_server", shared_prefrence.getBestServer_after_calculation().getRemote_ip());

                                editor.apply();

                                Intent intent = new Intent(activity, VpnProfileControlActivity.class);
                                intent.putExtra("Best_server_Strong_Swan", shared_prefrence.getBestServer_after_calculation().getIkev2_ip());
                                intent.setAction("org.strongswan.android.action.START_PROFILE");

                                startActivity(intent);

                                // Cancelling any earlier watchdog keeps its onFinish from starting
                                // a fallback alongside this attempt.
                                if (timerConnecting != null) {
                                    timerConnecting.cancel();
                                }
                                timerConnecting = new CountDownTimer(10000, 100) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        if (VpnProfileControlActivity.isConnected()) {

                                            isVpnConnected = true;
                                            if (activity != null && isAdded()) {
                                                if (!activity.isFinishing()) {
                                                    connectAnim.setVisibility(View.GONE);
                                                    connectedAnim.setVisibility(View.VISIBLE);
                                                    connectingAnim.setVisibility(View.GONE);
                                                    if (progressBarDisconnection != null) {
                                                        progressBarDisconnection.setVisibility(View.INVISIBLE);
                                                    }
                                                }
                                            }

                                            if (timerConnecting != null) {
                                                timerConnecting.cancel();
                                            }
                                            if (activity != null && isAdded()) {
                                                Intent intent = new Intent(activity, Connect.class);
                                                startActivity(intent);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        Log.d("onfinish_called", "onfinish");
                                        isVpnConnected = false;

                                        if (activity != null && isAdded()) {
                                            if (!activity.isFinishing()) {
                                                connectAnim.setVisibility(View.VISIBLE);
                                                connectedAnim.setVisibility(View.GONE);
                                                connectingAnim.setVisibility(View.GONE);
                                                if (progressBarDisconnection != null) {
                                                    progressBarDisconnection.setVisibility(View.INVISIBLE);
                                                }
                                            }

                                            if (strongswanService != null) {
                                                strongswanService.disconnect();
                                            }
                                        }

                                        if (activity != null && isAdded()) {
                                            if (Api_Response_Service.responseModelFromApi != null && Api_Response_Service.responseModelFromApi.size() > retryCount) {
                                                // Fall back to a random server from the list, at
                                                // most once per listed server
                                                if (index < Api_Response_Service.responseModelFromApi.size()) {
                                                    // nextInt(size) returns 0 to size−1, so any entry,
                                                    // including the server just tried, can be picked.
                                                    // Only this first fallback is random, because
                                                    // perform_auto_connection leads to
                                                    // ikev2_auto_connection, whose timeouts continue in
                                                    // order from index. Example with four servers and
                                                    // index 1: the sequence is a random pick, then entry
                                                    // 2, then entry 3, then entry 3 again, after which
                                                    // the size check stops it.
                                                    Random rand = new Random();

                                                    int randomNum = rand.nextInt((Api_Response_Service.responseModelFromApi.size()));
                                                    shared_prefrence.storeValueToPreference(shared_prefrence.bestServerAfterCalculation, Api_Response_Service.responseModelFromApi.get(randomNum));
                                                    ++index;
                                                }
                                                ++retryCount;
                                                perform_auto_connection(activity,
                                                        shared_prefrence.getBestServer_after_calculation().getIkev2_ip(),
                                                        shared_prefrence.getBestServer_after_calculation().getIkev2_cert(),
                                                        shared_prefrence.getBestServer_after_calculation().getUsername(),
                                                        shared_prefrence.getBestServer_after_calculation().getPassword(),
                                                        shared_prefrence.getBestServer_after_calculation().getRemote_ip(),
                                                        "ikev2");
                                            }
                                        }

                                    }
                                }.start();

                            }
                            TrustedCertificateManager.getInstance().reset();
                        } catch (NoSuchAlgorithmException | KeyStoreException | IOException | CertificateException e) {
                            e.printStackTrace();
                            Log.d("KeyStoreException", "" + e.getMessage());
                            if (activity != null && isAdded()) {

                                if (!activity.isFinishing()) {
                                    connectAnim.setVisibility(View.VISIBLE);
                                    connectedAnim.setVisibility(View.GONE);
                                    connectingAnim.setVisibility(View.GONE);
                                    if (progressBarDisconnection != null) {
                                        progressBarDisconnection.setVisibility(View.INVISIBLE);
                                    }
                                }

                                if (strongswanService != null) {
                                    strongswanService.disconnect();
                                }
                            }
                        }

                    }
                }
            }

        } else {
            if (activity != null && isAdded()) {
                Toast.makeText(activity, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Returns null for a null or blank string and throws CertificateException when the bytes do
     * not parse as a certificate, which the connect paths catch.
     * The PEM header is removed only together with the newline after it. Base64.DEFAULT skips the
     * remaining line breaks. Malformed Base64 makes Base64.decode throw IllegalArgumentException,
     * and that exception is not caught here.
     */
    public static X509Certificate convertCert(String sCert) throws CertificateException {

        X509Certificate result = null;
        if (sCert != null) {
            if (!sCert.trim().isEmpty()) {

                String encoded = sCert.replace("-----BEGIN CERTIFICATE-----\n", "");
                encoded = encoded.replace("-----END CERTIFICATE-----", "");

                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);

                // generateCertificate reads the decoded DER bytes, and the cast holds because an
                // X.509 CertificateFactory returns X509Certificate objects.
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                result = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
            }
        }

        return result;
    }

    /**
     * Queries the active network only while the fragment is added. Otherwise it answers from the
     * activeNetwork field left by the last query, which gives false when no query has run yet.
     */
    public boolean isNetworkAvailable() {

        if (activity != null && isAdded()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service goes away, so the null checks before disconnect() skip it
            // until onServiceConnected runs again.
            strongswanService = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is set asynchronously once the bind completes, so strongswanService may
            // still be null in early callbacks. Every use checks it first.
            VpnStateService.LocalBinder binder = (VpnStateService.LocalBinder) service;
            strongswanService = binder.getService();
        }
    };

    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static Home_Screen newInstance() {
        return new Home_Screen();
    }


    /**
     * Starts the traffic readout only if a tunnel is up at resume. It then reloads the preferences
     * and the tap mode through get_current_tab_value, which may also start an auto-connect.
     * super.onResume() is called last, after this setup.
     */
    @Override
    public void onResume() {
        if (VpnProfileControlActivity.isConnected()) {
            // The baselines are taken at resume, so the first reading covers only the first second
            // after it.
            mStartRX = TrafficStats.getTotalRxBytes();
            mStartTX = TrafficStats.getTotalTxBytes();
            // The runnable reposts itself every 1000 ms until onPause removes it, so one loop
            // runs while the fragment is resumed.
            speedHandler.postDelayed(new Runnable() {


                @Override
                public void run() {

                    //RX
                    long rxBytes = TrafficStats.getTotalRxBytes();
                    // This is the difference from the previous sample, or from the totals at
                    // resume for the first reading.
                    long downloaded = TrafficStats.getTotalRxBytes() - mStartRX;

                    downloadSpeed.setText(Long.toString(downloaded));
                    downloadSpeedType.setText(" bytes");

                    // Each step of 1024 or more divides with integer truncation and moves up one
                    // unit. For example, 2,500,000 bytes in one second becomes 2441 after the
                    // first step and is finally shown as 2 MBs.
                    if (downloaded >= 1024) {
                        downloaded = downloaded / 1024;
                        downloadSpeed.setText(Long.toString(downloaded));
                        //download speed type
                        downloadSpeedType.setText(" KBs");

                        if (downloaded >= 1024) {
                            downloaded = downloaded / 1024;
                            //download speed
                            downloadSpeed.setText(Long.toString(downloaded));
                            //download speed type
                            downloadSpeedType.setText(" MBs");

                            if (downloaded >= 1024) {
                                downloaded = downloaded / 1024;
                                //download speed
                                downloadSpeed.setText(Long.toString(downloaded));
                                //download speed type
                                downloadSpeedType.setText(" GBs");
                            }
                        }
                    }
                    mStartRX = rxBytes;

                    //TX
                    long txBytes = TrafficStats.getTotalTxBytes();
                    // The upload side repeats the download scaling, with its own baseline and text
                    // views.
                    long uploaded = TrafficStats.getTotalTxBytes() - mStartTX;

                    uploadSpeed.setText(Long.toString(uploaded));
                    uploadSpeedType.setText(" bytes");

                    if (uploaded >= 1024) {
                        uploaded = uploaded / 1024;
                        uploadSpeed.setText(Long.toString(uploaded));
                        //upload speed type
                        uploadSpeedType.setText(" KBs");

                        if (uploaded >= 1024) {
                            uploaded = uploaded / 1024;
                            //upload speed
                            uploadSpeed.setText(Long.toString(uploaded));
                            //upload speed type
                            uploadSpeedType.setText(" MBs");

                            if (uploaded >= 1024) {
                                uploaded = uploaded / 1024;
                                //upload speed
                                uploadSpeed.setText(Long.toString(uploaded));
                                //upload speed type
                                uploadSpeedType.setText(" GBs");
                            }
                        }
                    }

                    mStartTX = txBytes;


                    speedHandler.postDelayed(this, 1000);
                }
            }, 1000);
        }


        // Reset on every resume; only a watchdog's onTick sets it to true again.
        isVpnConnected = false;
        if (activity != null) {
            // Both typefaces are loaded from the assets folder on each resume.
            regularFont = Typeface.createFromAsset(activity.getAssets(), "calibri.ttf");
            boldFont = Typeface.createFromAsset(activity.getAssets(), "calibri_bold.ttf");

            // load_shared_pref sets sharedPreferences, which the tap handler and the connect paths
            // require; get_current_tab_value runs it again.
            load_shared_pref(activity);


            // Both branches call get_current_tab_value, which checks the connection state itself.
            if (!VpnProfileControlActivity.isConnected()) {
                get_current_tab_value();
            } else if (VpnProfileControlActivity.isConnected()) {
                get_current_tab_value();
            }
        } else {
            // Without an activity, if no best server is stored yet, the first listed server whose
            // country contains "AUSTRIA" in any letter case becomes the best server; the loop
            // stops at that first match.
            if (shared_prefrence.getBestServer_after_calculation() == null && Api_Response_Service.responseModelFromApi != null && !Api_Response_Service.responseModelFromApi.isEmpty()) {
                for (int i = 0; i < Api_Response_Service.responseModelFromApi.size(); i++) {
                    if (Api_Response_Service.responseModelFromApi.get(i).getCountry().toUpperCase().contains("AUSTRIA")) {
                        shared_prefrence.storeValueToPreference(shared_prefrence.bestServerAfterCalculation, Api_Response_Service.responseModelFromApi.get(i));
                        break;

                    }
                }
            }

        }

        super.onResume();
    }

    /**
     * Required by the picker listener interface, since load_shared_pref passes this fragment to
     * Country_Flag_Picker; selections reported here are ignored.
     */
    @Override
    public void onSelectCountry(Country_Names name) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing every queued callback stops the self-reposting readout, so onResume can start a
        // fresh loop without a second one running.
        speedHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releases what onCreateView registered and bound, so a new view does not add a second set.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver2);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver3);
        activity.unregisterReceiver(phoneIntentReceiver);
        activity.unbindService(mServiceConnection);
        super.onDestroyView();
    }

    /**
     * Reads name, country and ip from the "DATA" preferences with "" as the default, shows the
     * best server's flag and country, and keeps the certificate value in sync with the
     * preferences. When a best server exists but its country is empty, the flag comes from the
     * first server in Api_Response_Service's list; with no best server stored, the flag is left as
     * it is.
     */
    private void load_shared_pref(Activity activity) {

        // MODE_PRIVATE limits the file to this app; the same "DATA" file holds the IKEv2 profile
        // keys that the connect paths write through sharedPreferences.
        sharedPreferences = activity.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            sharedPrefName = sharedPreferences.getString("name", "");
            sharedCountry = sharedPreferences.getString("country", "");
            sharedUserIp = sharedPreferences.getString("ip", "");

            if (shared_prefrence.getBestServer_after_calculation() != null) {
                myCountryBest = shared_prefrence.getBestServer_after_calculation().getCountry();
                if (myCountryBest != null && !myCountryBest.isEmpty()) {
                    // A new picker is built for each lookup; an unknown country name returns null
                    // and leaves the current flag and label.
                    Country_Names country = new Country_Flag_Picker.Builder().with(activity).listener(this).build().getCountryByName(myCountryBest);

                    if (country != null) {
                        flagIcon.setImageBitmap(decodeSampledBitmapFromResource(activity.getResources(), country.getFlag()));
                        serverCountry.setText(myCountryBest);
                    }
                } else {
                    if (Api_Response_Service.responseModelFromApi != null) {
                        if (Api_Response_Service.responseModelFromApi.size() != 0) {
                            if (Api_Response_Service.responseModelFromApi.get(0).getCountry() != null) {
                                String country = Api_Response_Service.responseModelFromApi.get(0).getCountry();
                                Country_Names named = new Country_Flag_Picker.Builder().with(activity).listener(this).build().getCountryByName(country);
                                if (named != null) {
                                    flagIcon.setImageBitmap(decodeSampledBitmapFromResource(getResources(), named.getFlag()));
                                    serverCountry.setText(country);
                                }
                            }
                        }
                    }
                }
            }


            // A value from Api_Response_Service is written to "Cert_Value" for later runs; when it
            // is null, the cached value is read back, or "" if none was saved.
            certificateValue = Api_Response_Service.certValue;
            if (certificateValue != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString("Cert_Value", certificateValue).apply();
                }
            } else {

                certificateValue = sharedPreferences.getString("Cert_Value", "");
                Log.d("Cache_Cert", certificateValue);
            }
        }


    }


    /**
     * Adds a fresh banner AdView into the activity's R.id.banner view, which must be a
     * RelativeLayout for the cast, and requests an ad. It runs only without payDone, with an
     * activity present and with banner ads enabled in Setting.
     */
    public void loadAdmobBanner() {
        if (!payDone && getActivity() != null) {


            if (Setting.isAdmobBannerAd) {

                View view = getActivity().findViewById(R.id.banner);

                mAdView = new AdView(getActivity());
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setAdUnitId(Setting.adBannerId);

                ((RelativeLayout) view).addView(mAdView);

                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * Loads an interstitial into the static mainInterstitialAd with the application context. Once
     * the ad is shown, the reference is cleared so it is not shown twice, and dismissal starts the
     * next load, keeping one ad ready. A failed load leaves it null until the next onStart asks
     * again.
     */
    private static void load_interstitial_Ad() {

        if (!payDone) {
            if (Setting.isAdmobInterAd) {
                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(MyApplication.getContext(), Setting.adInterId, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                                mainInterstitialAd = interstitialAd;
                                mainInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        Log.d("TAG", "The ad was dismissed.");

                                        // Reloading from the dismissal callback keeps an ad ready
                                        // without waiting for onStart.
                                        load_interstitial_Ad();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        Log.d("TAG", "The ad failed to show.");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        mainInterstitialAd = null;
                                        Log.d("TAG", "The ad was shown.");
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                mainInterstitialAd = null;
                            }


                        });
            }
        }
    }

    /**
     * Maps the stored tabName to clickedValue: "ikev2_connected" and "auto_connected" keep their
     * names and "" becomes "just_connected", while any other name leaves clickedValue unchanged.
     * While connected, it only clears Constant.isEnableAutoConnect. While disconnected with that
     * flag set, it clears the flag before connecting, so the auto-connect fires once until
     * something sets the flag again.
     */
    public void get_current_tab_value() {
        if (activity != null && isAdded()) {
            load_shared_pref(activity);
            if (sharedPreferences != null) {
                tabName = sharedPreferences.getString("tabName", "");
                if (VpnProfileControlActivity.isConnected()) {
                    // Clearing the flag while connected keeps a later disconnected resume from
                    // auto-connecting.
                    Constant.isEnableAutoConnect = false;

                    if (tabName != null) {
                        switch (tabName) {

                            case "ikev2_connected":

                                clickedValue = "ikev2_connected";
                                break;

                            case "auto_connected":
                                clickedValue = "auto_connected";
                                break;
                            case "":
                                clickedValue = "just_connected";
                                break;
                        }
                    }
                } else {
                    if (tabName != null) {
                        switch (tabName) {
                            case "ikev2_connected":


                                // For this tab, the auto-connect always uses ikev2_connection,
                                // whatever protocol is stored.
                                if (Constant.isEnableAutoConnect) {
                                    Constant.isEnableAutoConnect = false;
                                    ikev2_connection();
                                    clickedValue = "ikev2_connected";
                                } else {
                                    clickedValue = "ikev2_connected";
                                }

                                break;

                            case "auto_connected":

                                if (Constant.isEnableAutoConnect) {
                                    Constant.isEnableAutoConnect = false;


                                    // An empty protocol_Value goes through perform_connection, and
                                    // "IKEV2" in any letter case through ikev2_connection. Any
                                    // other stored value starts no connection but still leaves the
                                    // flag cleared.
                                    myProtocolValue = sharedPreferences.getString("protocol_Value", "");

                                    if (myProtocolValue != null) {

                                        if (myProtocolValue.equals("")) {
                                            perform_connection(activity);
                                        } else if (myProtocolValue.equalsIgnoreCase("IKEV2")) {
                                            ikev2_connection();
                                        }

                                    }
                                    clickedValue = "auto_connected";
                                } else {
                                    clickedValue = "auto_connected";
                                }
                                break;
                            case "":

                                // Same protocol handling as "auto_connected", but the tap mode
                                // becomes "just_connected".
                                if (Constant.isEnableAutoConnect) {
                                    Constant.isEnableAutoConnect = false;

                                    myProtocolValue = sharedPreferences.getString("protocol_Value", "");
                                    if (myProtocolValue != null) {

                                        if (myProtocolValue.equals("")) {
                                            perform_connection(activity);
                                        } else if (myProtocolValue.equalsIgnoreCase("IKEV2")) {
                                            ikev2_connection();
                                        }

                                    }
                                    clickedValue = "just_connected";
                                } else {
                                    clickedValue = "just_connected";
                                }
                                break;

                        }
                    }
                }
            }
        }
    }
}
