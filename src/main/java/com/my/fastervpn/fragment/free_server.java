/*
 * Shows the free server list in a RecyclerView, handing free_server_adapter the shared list in
 * Api_Response_Service.responseModelFromApi, a country flag picker and the best server. When the
 * view is created it copies any cached server list into that shared list and loads the cached best
 * server. It then binds the adapter, and binds it again through show_Server_list_Free with a
 * freshly built picker. While resumed it listens for a local "free_servers" broadcast that carries
 * a new best server, rebuilds the adapter and closes the sync dialog on Change_Server. Whether a
 * VPN is up is judged either by VpnProfileControlActivity or by scanning network interface names.
 */
package com.my.fastervpn.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country_Names;
import com.mukesh.countrypicker.listeners.Country_Picker_Listener_Interface;
import com.my.fastervpn.Activity.Change_Server_Module.Change_Server;
import com.my.fastervpn.Background_Service.Api_Response_Service;
import com.my.fastervpn.R;
import com.my.fastervpn.adapter.free_server_adapter;
import com.my.fastervpn.cache.shared_prefrence;
import com.my.fastervpn.ikev2_connect.VpnProfileControlActivity;
import com.my.fastervpn.pojo.api_response_pojo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

public class free_server extends Fragment implements Country_Picker_Listener_Interface {

    View view;
    public RecyclerView changeServerRecyclerview;
    public Country_Flag_Picker countryFlagPickerScreen;
    Country_Names country;
    free_server_adapter freeServerAdapter;
    api_response_pojo bestServer;
    /**
     * Loaded from the "payment_status" flag in onResume; defaults to false.
     */
    boolean ispaid_for_myinsPaymentCheck;
    SharedPreferences freeSharedPrefrenceFree;
    String bestServerCity;
    /**
     * Set in onAttach; the broadcast receiver only binds the list when it is non-null.
     */
    public FragmentActivity freeServersActivity;
    Typeface boldFont, regularFont;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity) {
            freeServersActivity = (FragmentActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.free_servers, container, false);
        changeServerRecyclerview = view.findViewById(R.id.recyclerView);

        if (getActivity() != null) {
            // The "DATA" store is read in onResume; with no activity it stays null and that read
            // is skipped.
            freeSharedPrefrenceFree = getActivity().getSharedPreferences("DATA", Context.MODE_PRIVATE);
        }
        // init_list must run first: it sets bestServer, which show_Server_list_Free requires to be
        // non-null. That call then builds the picker that the first binding lacked.
        init_list();
        show_Server_list_Free();
        return view;
    }

    private void init_list() {


        // getAllServers re-reads and re-parses the cache on each call, so this chain may parse it
        // up to three times.
        if (shared_prefrence.getAllServers() == null) {
            if (Api_Response_Service.responseModelFromApi != null && !Api_Response_Service.responseModelFromApi.isEmpty()) {
                Log.d("Response_model_2", Api_Response_Service.responseModelFromApi.size() + "");
            }
        } else if (!shared_prefrence.getAllServers().isEmpty() && !shared_prefrence.getAllServers().equals("")) {
            Api_Response_Service.responseModelFromApi = shared_prefrence.getAllServers();
        } else {
            if (Api_Response_Service.responseModelFromApi != null && !Api_Response_Service.responseModelFromApi.isEmpty()) {
                Log.d("Response_model", Api_Response_Service.responseModelFromApi.size() + "");
            }
        }

        // Starts as an empty object, so bestServer is never null after this method, even when no
        // best server is cached.
        bestServer = new api_response_pojo();
        try {
            if (getActivity() != null && shared_prefrence.getBestServer_after_calculation() != null) {
                bestServer = shared_prefrence.getBestServer_after_calculation();
                bestServerCity = bestServer.getCity();
                if (bestServerCity != null) {
                    Log.d(getClass().getSimpleName() + ":Lowest", bestServerCity);
                    Log.d(getClass().getSimpleName() + ":BestServerIP", bestServer.getCity());
                    boldFont = Typeface.createFromAsset(getActivity().getAssets(), "ptsanswebbold.ttf");
                    regularFont = Typeface.createFromAsset(getActivity().getAssets(), "ptsanswebregular.ttf");

                }
            }
        } catch (NullPointerException e) {
            // A null met during the lookup shows its message as a toast instead of ending the
            // method.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // When the view is first created, countryFlagPickerScreen has not been built yet, so this
        // adapter gets a null picker until show_Server_list_Free rebinds it.
        if (VpnProfileControlActivity.isConnected()) {
            freeServerAdapter = new free_server_adapter(getActivity(), Api_Response_Service.responseModelFromApi , countryFlagPickerScreen, bestServer);
            changeServerRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
            ViewCompat.setNestedScrollingEnabled(changeServerRecyclerview, false);
            changeServerRecyclerview.setAdapter(freeServerAdapter);
            if (freeServerAdapter != null) {
                freeServerAdapter.notifyDataSetChanged();
                changeServerRecyclerview.invalidate();
            }
        } else if (check_if_vpn_connected()) {
            freeServerAdapter = new free_server_adapter(getActivity(), Api_Response_Service.responseModelFromApi , countryFlagPickerScreen, bestServer);
            changeServerRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
            ViewCompat.setNestedScrollingEnabled(changeServerRecyclerview, false);
            changeServerRecyclerview.setAdapter(freeServerAdapter);
            if (freeServerAdapter != null) {
                freeServerAdapter.notifyDataSetChanged();
                changeServerRecyclerview.invalidate();
            }
        } else {
            // Without a VPN the list is bound here with a picker, and onCreateView binds it once
            // more right after.
            show_Server_list_Free();
        }
    }

    // Detects an active VPN by looking for tunnel interface names
    public static boolean check_if_vpn_connected() {
        // Example: with wlan0 and tun0 both up, the loop returns true at tun0; with only wlan0 and
        // lo up it returns false. Matching is by substring, so any name containing tun, ppp or
        // pptp counts.
        try {
            String iFace = "";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                // iFace only changes for interfaces that are up, so a down interface re-tests the
                // name of the last up one.
                if (networkInterface.isUp()) iFace = networkInterface.getName();
                Log.d("DEBUG", "IFACE NAME: " + iFace);
                if (iFace == null){
                    continue;
                }

                if (iFace.contains("tun") || iFace.contains("ppp") || iFace.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // If the interfaces cannot be read, the answer is false.
            e.printStackTrace();
        }
        return false;
    }


    private void show_Server_list_Free() {
        if (getActivity() != null) {

            // A new picker is built on every call, with this fragment as its listener.
            countryFlagPickerScreen = new Country_Flag_Picker.Builder().with(getActivity()).listener(this).build();
            country = countryFlagPickerScreen.getCountryByName("");
            // bestServer is null only if this runs before init_list has set it.
            if (bestServer != null) {
                freeServerAdapter = new free_server_adapter(getActivity(), Api_Response_Service.responseModelFromApi , countryFlagPickerScreen,  bestServer);
                changeServerRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
                ViewCompat.setNestedScrollingEnabled(changeServerRecyclerview, false);
                if (freeServerAdapter != null) {
                    changeServerRecyclerview.setAdapter(freeServerAdapter);
                    freeServerAdapter.notifyDataSetChanged();
                    changeServerRecyclerview.invalidate();
                }
            }
        }
    }

    /**
     * Choices made in the picker are ignored by this fragment.
     */
    @Override
    public void onSelectCountry(Country_Names country) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ONresume_free", "free_servers");
        if (getActivity() != null) {
            if (freeSharedPrefrenceFree != null) {
                // Re-read on every resume, so a payment status changed elsewhere is picked up.
                ispaid_for_myinsPaymentCheck = freeSharedPrefrenceFree.getBoolean("payment_status", false);
            }
            // Registered here and removed in onPause, so broadcasts arrive only while the fragment
            // is resumed.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshServerBroadcastListener_free_Server,
                    new IntentFilter("free_servers"));
        }

    }

    private final BroadcastReceiver refreshServerBroadcastListener_free_Server = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("free_servers")) {
                if (getActivity() != null) {
                    if (getActivity() != null) {
                        // The sender must put an api_response_pojo under the "bestServer" extra;
                        // it is passed to the new adapter in place of bestServer.
                        api_response_pojo receivedBestServer = (api_response_pojo) intent.getExtras().get("bestServer");
                        countryFlagPickerScreen = new Country_Flag_Picker.Builder().with(getActivity()).listener(free_server.this).build();
                        freeServerAdapter = new free_server_adapter(getActivity(), Api_Response_Service.responseModelFromApi , countryFlagPickerScreen, receivedBestServer);
                        // The adapter is built either way, but it is only bound, and the sync
                        // dialog only closed, while the fragment is attached and added.
                        if (freeServersActivity != null && isAdded()) {
                            if (changeServerRecyclerview != null) {
                                changeServerRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
                                ViewCompat.setNestedScrollingEnabled(changeServerRecyclerview, false);
                                changeServerRecyclerview.setNestedScrollingEnabled(false);
                                changeServerRecyclerview.setAdapter(freeServerAdapter);
                            }
                            if (freeServerAdapter != null) {
                                freeServerAdapter.notifyDataSetChanged();
                            }
                            // Once the refreshed list is bound, the sync dialog on Change_Server
                            // is dismissed and its progress view hidden.
                            if (Change_Server.dialogSync != null) {
                                if (Change_Server.dialogSync.isShowing()) {
                                    Change_Server.dialogSync.dismiss();
                                    Change_Server.progressSyncAgain.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                }

            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshServerBroadcastListener_free_Server);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            // A second unregister after onPause is harmless, as LocalBroadcastManager ignores a
            // receiver it does not hold.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshServerBroadcastListener_free_Server);
        }

    }
}
