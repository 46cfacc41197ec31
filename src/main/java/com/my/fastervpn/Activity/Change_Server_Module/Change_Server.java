/*
 * Runs the server-list screen: one ViewPager page holding a free_server fragment, a banner ad, an
 * interstitial shown on entry, and a refresh button that reloads the server data. The activity
 * binds VpnStateService in onCreate, and mServiceConnection fills vpnService asynchronously, so
 * vpnService stays null until the binding completes. Refresh decides whether a VPN is up from two
 * sources: VpnProfileControlActivity.isConnected() first, then a scan of network interfaces. Each
 * refresh path builds a fresh progress dialog in the static dialogSync and progressSyncAgain
 * fields, and sync_again restarts Api_Response_Service with user_case 2. onDestroy unbinds the
 * service and clears both static fields, and the timer callbacks check for that before touching
 * them.
 */
package com.my.fastervpn.Activity.Change_Server_Module;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country_Names;
import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;
import com.my.fastervpn.Application_Class.MyApplication;
import com.my.fastervpn.Background_Service.Api_Response_Service;
import com.my.fastervpn.Dialog.Dialog_Box;
import com.my.fastervpn.Dialog.Dialog_Box_Builder;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.fragment.Home_Screen;
import com.my.fastervpn.fragment.free_server;
import com.my.fastervpn.ikev2_connect.VpnProfileControlActivity;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import org.strongswan.android.logic.VpnStateService;

public class Change_Server extends AppCompatActivity implements Country_Picker_Listener_Interface {

    /**
     * Rebuilt in both onCreate and onResume, so this static field always points at a picker built
     * with the activity instance that was most recently created or resumed.
     */
    public static Country_Flag_Picker countryFlagPickerScreen;

    /**
     * Created in onCreate before loadAdmobBanner runs, because that method sizes it and attaches
     * it. It is never attached when banners are off or payment is done.
     */
    private AdView adView;

    private RelativeLayout layoutAdmob;

    ImageView toolbarBackButton;
    ImageView refreshBtn;
    /**
     * Set by mServiceConnection once the bind completes and reset to null on disconnect. The
     * refresh dialog's OK handler reads its state.
     */
    public VpnStateService vpnService;

    /**
     * Static and shared by all refresh branches and their timers. Each refresh replaces it with a
     * new Dialog, and onDestroy sets it to null.
     */
    public static Dialog dialogSync;
    public static ProgressBar progressSyncAgain;

    ServiceConnection mConnection;
    Typeface boldFont;
    Typeface regularFont;

    /**
     * Receives the VpnStateService binding requested in onCreate and released in onDestroy.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // VpnStateService hands back its LocalBinder, which exposes the running service
            // instance.
            Change_Server.this.vpnService = ((VpnStateService.LocalBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {

            Change_Server.this.vpnService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_server);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        adView = new AdView(this);

        layoutAdmob = findViewById(R.id.server_banner_admob);

        loadAdmobBanner();

        // Tries the application's preloaded interstitial first, then Home_Screen's. If neither
        // exists, nothing is shown this time and a new load is requested.
        if (MyApplication.mInterstitialAd != null) {
            MyApplication.mInterstitialAd.show(this);
        } else if (Home_Screen.mainInterstitialAd != null) {
            Home_Screen.mainInterstitialAd.show(this);
        } else {
            MyApplication.loadRinterstitialAd();
        }
        // BIND_AUTO_CREATE creates the service if it is not running. The matching unbindService is
        // in onDestroy.
        bindService(new Intent(this, VpnStateService.class), this.mServiceConnection, BIND_AUTO_CREATE);

        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {

            }

            public void onServiceDisconnected(ComponentName className) {

            }
        };


        countryFlagPickerScreen = new Country_Flag_Picker.Builder().with(Change_Server.this).listener(this).build();

        toolbarBackButton = findViewById(R.id.back_icon);
        refreshBtn = findViewById(R.id.refreshButton);

        // Both typefaces are used only for the title and subtitle of the "Already Connected"
        // dialogs.
        boldFont = Typeface.createFromAsset(getAssets(), "ptsanswebbold.ttf");
        regularFont = Typeface.createFromAsset(getAssets(), "ptsanswebregular.ttf");

        ViewPager viewPager = findViewById(R.id.viewpager);
        // The adapter has exactly one page, so the pager shows the free server list alone.
        SimpleFragmentPagerAdapter_only_free adapter = new SimpleFragmentPagerAdapter_only_free(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        toolbarBackButton.setOnClickListener(view -> {

            onBackPressed();
        });


        // Checks run in this order: the app's own connection flag, then an interface scan, then
        // plain network availability. Only when all three fail does the user get the "Internet Is
        // Required" toast.
        refreshBtn.setOnClickListener(view -> {
            if (VpnProfileControlActivity.isConnected()) {

                // The OK handler acts only when vpnService reports CONNECTING or CONNECTED. In any
                // other state, or before the binding sets vpnService, the handler does nothing and
                // leaves the box open.
                final Dialog_Box dialogBox = new Dialog_Box_Builder(Change_Server.this).setTitle("Already Connected").setSubTitle("Disconnect Vpn to Refresh Servers").setCancalable(true).setTitleFont(boldFont).setSubTitleFont(regularFont).setPositiveButton("OK", box -> {
                    // While connecting, the VPN is disconnected and the sync starts, but no timer
                    // is set here. The sync dialog stays up until it is cancelled or dismissed
                    // elsewhere.
                    if (vpnService.getState() == VpnStateService.State.CONNECTING) {
                        vpnService.disconnect();

                        if (box != null) {
                            box.dismiss();
                        }
                        dialogSync = new Dialog(Change_Server.this);
                        dialogSync.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogSync.setContentView(R.layout.data_refresh);
                        progressSyncAgain = dialogSync.findViewById(R.id.imageDialog);
                        progressSyncAgain.setVisibility(View.VISIBLE);
                        dialogSync.setCancelable(true);
                        // A dialog shown for an activity that is finishing has no valid window to
                        // attach to, so showing is skipped. The sync still runs.
                        if (!isFinishing()) {
                            dialogSync.show();
                        }
                        //Call Api Response Service
                        sync_again(Change_Server.this);


                    } else if (vpnService.getState() == VpnStateService.State.CONNECTED) {

                        vpnService.disconnect();

                        if (box != null) {
                            box.dismiss();
                        }
                        dialogSync = new Dialog(Change_Server.this);
                        dialogSync.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogSync.setContentView(R.layout.data_refresh);
                        progressSyncAgain = dialogSync.findViewById(R.id.imageDialog);
                        progressSyncAgain.setVisibility(View.VISIBLE);
                        dialogSync.setCancelable(true);
                        if (!isFinishing()) {
                            dialogSync.show();
                        }
                        // Only onFinish matters. After 6000 ms it closes the dialog whether or not
                        // the sync has finished, and the 1000 ms ticks do nothing.
                        new CountDownTimer(6000, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                // onDestroy nulls dialogSync, so this check also covers a timer
                                // that fires after the screen is gone.
                                if (!isFinishing() && dialogSync != null && dialogSync.isShowing()) {
                                    dialogSync.dismiss();
                                    progressSyncAgain.setVisibility(View.INVISIBLE);
                                }
                            }
                        }.start();

                        // Runs right after disconnect() without waiting for the VPN to go down.
                        // The 6-second timer runs alongside it.
                        sync_again(Change_Server.this);


                    }
                }).setNegativeButton("CANCEL", box -> {
                    if (box != null) {
                        box.dismiss();
                    }
                }).build();
                dialogBox.show();

            } else {

                // The app's flag says not connected, but a tun or ppp interface is up. Here OK
                // does not call disconnect(): it only shows the sync dialog and restarts the
                // service.
                if (check_if_vpn_is_connected()) {

                    final Dialog_Box dialogBox = new Dialog_Box_Builder(Change_Server.this).setTitle("Already Connected").setSubTitle("Disconnect Vpn to Refresh Servers").setCancalable(true).setTitleFont(boldFont).setSubTitleFont(regularFont).setPositiveButton("OK", box -> {

                        if (box != null) {
                            box.dismiss();
                        }
                        dialogSync = new Dialog(Change_Server.this);
                        dialogSync.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogSync.setContentView(R.layout.data_refresh);
                        progressSyncAgain = dialogSync.findViewById(R.id.imageDialog);
                        progressSyncAgain.setVisibility(View.VISIBLE);
                        dialogSync.setCancelable(true);
                        if (!isFinishing()) {
                            dialogSync.show();
                        }
                        new CountDownTimer(6000, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                if (!isFinishing() && dialogSync != null && dialogSync.isShowing()) {
                                    dialogSync.dismiss();
                                    progressSyncAgain.setVisibility(View.INVISIBLE);
                                }
                            }
                        }.start();
                        sync_again(Change_Server.this);


                    }).setNegativeButton("CANCEL", box -> {
                        if (box != null) {
                            box.dismiss();
                        }
                    }).build();
                    dialogBox.show();
                } else if (isNetworkAvailable_server_list()) {
                    dialogSync = new Dialog(Change_Server.this);
                    dialogSync.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogSync.setContentView(R.layout.data_refresh);
                    progressSyncAgain = dialogSync.findViewById(R.id.imageDialog);
                    progressSyncAgain.setVisibility(View.VISIBLE);
                    dialogSync.setCancelable(true);
                    if (!isFinishing()) {
                        dialogSync.show();
                    }
                    new CountDownTimer(6000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            if (!isFinishing() && dialogSync != null && dialogSync.isShowing()) {
                                dialogSync.dismiss();
                                progressSyncAgain.setVisibility(View.INVISIBLE);
                            }
                        }
                    }.start();
                    sync_again(Change_Server.this);


                } else {
                    Toast.makeText(Change_Server.this, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
                }


            }
        });
    }


    /**
     * Runs only when Home_Screen.payDone is false and Setting.isAdmobBannerAd is true. Size and
     * unit id are set before loadAd, which the ads SDK requires.
     */
    private void loadAdmobBanner() {
        if (!Home_Screen.payDone) {
            if (Setting.isAdmobBannerAd) {

                adView.setAdSize(AdSize.LARGE_BANNER);
                layoutAdmob.setVisibility(View.VISIBLE);
                layoutAdmob.addView(adView);
                adView.setAdUnitId(Setting.adBannerId);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }

        }
    }


    /**
     * Stops any started Api_Response_Service, then starts it again with extra user_case = 2. base
     * is only null-checked; both intents use this activity as their context.
     */
    public void sync_again(Context base) {

        if (isNetworkAvailable_server_list()) {
            if (base != null) {
                stopService(new Intent(this, Api_Response_Service.class));

                Intent intentData = new Intent(this, Api_Response_Service.class);
                intentData.putExtra("user_case", 2);
                startService(intentData);
            }


        } else {
            Toast.makeText(Change_Server.this, "Internet Is Required..!!", Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * getActiveNetworkInfo returns null when there is no default network. The method returns true
     * only for a non-null network that reports connected.
     */
    public boolean isNetworkAvailable_server_list() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Scans every interface. iface keeps the name of the most recent interface that was up, so a
     * down interface re-tests the previous name. A SocketException falls through to false.
     */
    public static boolean check_if_vpn_is_connected() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String iface = "";
            for (NetworkInterface intf : interfaces) {
                if (intf.isUp())
                    iface = intf.getName();

                // Substring match on the name. For example, with lo and tun0 both up, the loop
                // returns true at tun0. With wlan0 up followed by a down tun0, iface is still
                // wlan0, so the result is false.
                if (iface != null && (iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp"))) {

                    return true;
                }

            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return false;
    }


    @Override
    public void onSelectCountry(Country_Names name) {


    }

    @Override
    public void onResume() {
        // Rebuilt so the picker's context and listener refer to the resumed instance.
        countryFlagPickerScreen = new Country_Flag_Picker.Builder().with(Change_Server.this).listener(this).build();
        super.onResume();
    }


    /**
     * Has a single page. FragmentPagerAdapter keeps created fragments in the FragmentManager, so
     * getItem normally runs once and returns a new free_server.
     */
    private static class SimpleFragmentPagerAdapter_only_free extends FragmentPagerAdapter {


        public SimpleFragmentPagerAdapter_only_free(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new free_server();
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                // Page 0 gets an empty title; any other position returns null, though getCount
                // never reaches it.
                return "";
            } else {
                return null;
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Runs after the superclass has saved its state. If nothing was saved, one boolean entry
        // is added, so the saved bundle is never empty.
        if (savedInstanceState.isEmpty()) {
            savedInstanceState.putBoolean("bug:fix", true);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the binding of onCreate and lets go of this screen's sync dialog.
        unbindService(mServiceConnection);
        dialogSync = null;
        progressSyncAgain = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finish();


        super.onBackPressed();
    }


    @Override
    protected void onStop() {

        super.onStop();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }


}
