/*
 * Shows a list of VPN servers as rows with name, city, latency, a fixed 20% usage figure, a
 * premium badge and a downsampled country flag. Rows whose city matches the selection stored in
 * shared_prefrence are highlighted. Tapping a row or its radio button saves a copy of that server
 * as the new selection. The handler then reads the current tabName from the "DATA" preferences to
 * pick a UDP, TCP, IKEv2 or auto local broadcast, and closes the hosting Activity when a network
 * is available. Premium rows first require Home_Screen.payDone, or show a Premium_dialog instead.
 * If an IKEv2 session reports connected, a disconnect intent goes to CharonVpnService before the
 * broadcast.
 */
package com.my.fastervpn.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mukesh.countrypicker.Country_Flag_Picker;
import com.mukesh.countrypicker.Country_Names;
import com.my.fastervpn.Dialog.Premium_dialog;
import com.my.fastervpn.R;
import com.my.fastervpn.cache.shared_prefrence;
import com.my.fastervpn.fragment.Home_Screen;
import com.my.fastervpn.ikev2_connect.VpnProfileControlActivity;
import com.my.fastervpn.pojo.api_response_pojo;

import java.util.ArrayList;

import org.strongswan.android.logic.CharonVpnService;

/**
 * RecyclerView adapter over a list owned by the caller, with one free_server_adapter_viehholder
 * per row; all selection logic lives in the listeners installed during binding.
 */
public class free_server_adapter extends RecyclerView.Adapter<free_server_adapter_viehholder> {

    /**
     * Set by whichever click handler ran last and shared by all rows; they only serve to check
     * that the tapped item has both an IP and a country before anything is stored.
     */
    String myServerIp;
    String myServerCountry;
    private Context mContext;
    ArrayList<api_response_pojo> mServerList;
    /**
     * Assigned in the constructor and reassigned by every click handler, always from the same
     * "DATA" file.
     */
    SharedPreferences sharedPreferences;
    /**
     * TabName is refreshed from the "tabName" key on each accepted click; ConnectValueApi is read
     * once at construction, with an empty string as default.
     */
    String ConnectValueApi, TabName;
    /**
     * Looks up a Country_Names entry, whose getFlag() gives the flag drawable id, from each item's
     * getCountry() value.
     */
    Country_Flag_Picker picker;
    /**
     * Overwritten on every bind with the current row's lookup, so its value is only meaningful
     * inside that bind call.
     */
    Country_Names country;
    String countryName;
    api_response_pojo bestServer;

    /**
     * Keeps the caller's list and picker by reference. A null context skips both preference reads,
     * leaving ConnectValueApi and countryName null. Binding and clicks still dereference mContext,
     * so a real Activity context is what the rest of the class relies on.
     */
    public free_server_adapter(Context mContext, ArrayList<api_response_pojo> mServerList, Country_Flag_Picker picker, api_response_pojo bestServer) {
        this.mContext = mContext;
        this.mServerList = mServerList;
        this.picker = picker;
        this.bestServer = bestServer;

        if (mContext != null) {
            // "DATA" is the same file the click handlers read tabName from.
            sharedPreferences = mContext.getSharedPreferences("DATA", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                // Missing keys give an empty ConnectValueApi but a null countryName, because of
                // the different defaults.
                ConnectValueApi = sharedPreferences.getString("Connect_value_from_api", "");
                countryName = sharedPreferences.getString("country", null);
            }

        }

    }

    /**
     * Every view type inflates the same parent_server layout, so the per-position types from
     * getItemViewType affect only recycling. attachToRoot is false because RecyclerView attaches
     * the row itself.
     */
    @NonNull
    @Override
    public free_server_adapter_viehholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.parent_server, parent, false);
        return new free_server_adapter_viehholder(view);
    }

    /**
     * Runs on every bind and installs fresh click listeners each time. The listeners capture
     * currentItem, so a later tap acts on the item bound here rather than looking its position up
     * again.
     */
    @Override
    public void onBindViewHolder(@NonNull free_server_adapter_viehholder holder, @SuppressLint("RecyclerView") int position) {

        api_response_pojo currentItem = mServerList.get(position);
        // getCountry() is the key passed to the picker, while getCountryName() is the text shown.
        // A failed lookup leaves country null, and the flag image is then left as it was.
        country = picker.getCountryByName(currentItem.getCountry());
        holder.textViewParent.setText(currentItem.getCountryName());
        holder.textViewCity.setText(currentItem.getCity());

        // A missing or empty latency shows the text "1000 ms" (the int 1000 joined to " ms").
        // Otherwise the stored string is shown unchanged, with no unit added. Usage is fixed at
        // "20%" in both cases, matching the load of 20 written into saved selections.
        if (currentItem.getLatencyValue() == null || currentItem.getLatencyValue().isEmpty()) {

            holder.myLatency.setText(1000 + " ms");
            holder.usageValue.setText("20%");

        } else {


            holder.myLatency.setText(currentItem.getLatencyValue());
            holder.usageValue.setText("20%");

        }

        // Only the exact string "2" marks a premium row. Any other value hides the vip badge with
        // GONE, so the badge takes no space.
        if (currentItem.getServer_type().equals("2")) {


            holder.vip.setVisibility(View.VISIBLE);

        } else {
            holder.vip.setVisibility(View.GONE);

        }


        // Decodes with a 50 by 50 request. calculateInSampleSize derives the sample factor from
        // the flag's real size, so large flag drawables are never fully decoded.
        if (country != null) {
            holder.countryImage.setImageBitmap(decodeSampledBitmapFromResource(mContext.getResources(), country.getFlag(), 50, 50));
        }

        // The match uses city alone, with no IP or country check, so two rows sharing a city with
        // the stored selection are both highlighted. A null city on either side means no
        // highlight.
        if (shared_prefrence.getBestServer_after_calculation() != null) {

            if (shared_prefrence.getBestServer_after_calculation().getCity() != null && currentItem.getCity() != null) {
                // Only the row whose city is the stored one gets highlighted.
                if (shared_prefrence.getBestServer_after_calculation().getCity().equals(currentItem.getCity())) {

                    Log.d("Best_Server_ip", shared_prefrence.getBestServer_after_calculation().getCity() + "  " + currentItem.getCity());
                    // The matching row sets its latency and usage text again with the same
                    // fallback rule as above, then gets highlightSelectedItem in both branches.
                    if (currentItem.getLatencyValue() == null || currentItem.getLatencyValue().isEmpty()) {

                        holder.myLatency.setText(1000 + " ms");

                        highlightSelectedItem(holder);

                    } else {

                        if (holder.myLatency != null) {

                            holder.myLatency.setText(currentItem.getLatencyValue());
                            holder.usageValue.setText("20%");
                            highlightSelectedItem(holder);

                        }

                    }


                }
            }

        }

        // Premium radio button. The payDone check happens at tap time, not bind time, so a payment
        // that completes after the list was drawn takes effect without a rebind.
        if (currentItem.getServer_type().equals("2")) {
            holder.radioBtn.setOnClickListener(view -> {

                if (!(Home_Screen.payDone)) {
                    // mContext must be an Activity here and in every finish() call below; the cast
                    // throws otherwise.
                    // custom dialog
                    final Premium_dialog dialog = new Premium_dialog((Activity) mContext, R.style.AppTheme);
                    // The tap ends here: nothing is stored, no broadcast is sent and the activity
                    // stays open.
                    dialog.show();
                } else {
                    // If either value is null, the whole tap does nothing: no store, no flag reset
                    // and no broadcast.
                    myServerIp = currentItem.getServer_ip();
                    myServerCountry = currentItem.getCountry();

                    if (myServerIp != null && myServerCountry != null) {
                        // tabName is read at click time, so it reflects the value stored when the
                        // tap happens, not when the adapter was built.
                        sharedPreferences = mContext.getSharedPreferences("DATA", Context.MODE_PRIVATE);

                        if (sharedPreferences != null) {
                            // An absent key yields "", which matches none of the named tabs and
                            // falls into the final else branch, the auto path.
                            TabName = sharedPreferences.getString("tabName", "");
                        }

                        // A new object is stored rather than currentItem itself. It gets the ten
                        // copied fields plus a load fixed at 20; server_type is not copied onto
                        // it.
                        api_response_pojo storeSelectedServer = new api_response_pojo();
                        storeSelectedServer.setCountry(currentItem.getCountry());
                        storeSelectedServer.setLatency_value(currentItem.getLatencyValue());
                        storeSelectedServer.setServer_ip(currentItem.getServer_ip());
                        storeSelectedServer.setCity(currentItem.getCity());
                        storeSelectedServer.setCountryName(currentItem.getCountryName());
                        storeSelectedServer.setIkev2_ip(currentItem.getIkev2_ip());
                        storeSelectedServer.setIkev2_cert(currentItem.getIkev2_cert());
                        storeSelectedServer.setRemote_ip(currentItem.getRemote_ip());
                        storeSelectedServer.setUsername(currentItem.getUsername());
                        storeSelectedServer.setPassword(currentItem.getPassword());
                        storeSelectedServer.setLoad(20);
                        // The static premium flag is cleared on every accepted selection. A later
                        // tap on a premium row then shows the dialog again until the flag becomes
                        // true once more.
                        Home_Screen.payDone = false;

                        // The selection is saved before the network check, so it persists even
                        // when no broadcast follows. The next bind highlights it by city.
                        shared_prefrence.storeValueToPreference(shared_prefrence.bestServerAfterCalculation, storeSelectedServer);

                        // Dispatch on tabName. udp_connection and tcp_connection send
                        // "custom-message" with ValueId and protocol_value. ikev2_connected sends
                        // "custom-messages" with ValueId2 and protocol_value2. Everything else
                        // sends "custom-messages_server_ovpn" with ValueId_ovpn and
                        // protocol_value_vpn. Receivers must use these exact action and extra
                        // strings.
                        if (TabName.equals("udp_connection")) {

                            // When offline, the activity stays open and no broadcast goes out, but
                            // the stored selection remains.
                            if (isNetAvailable(mContext)) {
                                ((Activity) mContext).finish();
                                // finish() only requests the close, so mContext still works for
                                // LocalBroadcastManager on the next lines. ValueId carries
                                // getCountry(), the picker key, not getCountryName().
                                Intent intent = new Intent("custom-message");
                                intent.putExtra("ValueId", currentItem.getCountry());
                                intent.putExtra("protocol_value", "udp");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                        } else if (TabName.equals("tcp_connection")) {

                            // Same steps as the UDP case; only protocol_value differs, set to
                            // "tcp".
                            if (isNetAvailable(mContext)) {
                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-message");
                                intent.putExtra("ValueId", currentItem.getCountry());
                                intent.putExtra("protocol_value", "tcp");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                        } else if (TabName.equals("ikev2_connected")) {

                            // If isConnected2() reports false, the broadcast goes out at once. If
                            // it reports true, a disconnect request is sent to CharonVpnService
                            // first.
                            if (mContext != null && isNetAvailable(mContext)) {

                                if (!VpnProfileControlActivity.isConnected2()) {

                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages");
                                    intent.putExtra("ValueId2", currentItem.getCountry());
                                    intent.putExtra("protocol_value2", "ikev2");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                } else {

                                    // The disconnect is started only when mService is non-null.
                                    // The finish and broadcast that follow run either way, and
                                    // without the delay the auto path uses.
                                    if (VpnProfileControlActivity.mService != null) {

                                        // Explicit intent naming CharonVpnService with the
                                        // DISCONNECT action string; startService delivers it to
                                        // the service, creating the service if it is not running.
                                        Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                        disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                        mContext.startService(disconnect);

                                    }

                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages");
                                    intent.putExtra("ValueId2", currentItem.getCountry());
                                    intent.putExtra("protocol_value2", "ikev2");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                }
                            }
                        } else if (TabName.equals("auto_connected")) {

                            if (mContext != null && isNetAvailable(mContext)) {

                                // Unlike the ikev2 branch, the connected case here waits 1000 ms
                                // after the disconnect request before closing the activity and
                                // broadcasting.
                                if (!VpnProfileControlActivity.isConnected2()) {
                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                } else {
                                    if (VpnProfileControlActivity.mService != null) {
                                        Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                        disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                        mContext.startService(disconnect);
                                    }
                                    // new Handler() binds to the calling thread's looper, the main
                                    // thread for a click. The posted runnable holds mContext and
                                    // currentItem until it runs one second later.
                                    new Handler().postDelayed(() -> {

                                        ((Activity) mContext).finish();
                                        Intent intent = new Intent("custom-messages_server_ovpn");
                                        intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                        intent.putExtra("protocol_value_vpn", "auto");
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                    }, 1000);

                                }
                            }
                        } else {
                            // Repeats the auto_connected branch exactly, so an empty or unknown
                            // tabName connects in auto mode with the same one-second wait after a
                            // disconnect.
                            if (mContext != null && isNetAvailable(mContext)) {

                                if (!VpnProfileControlActivity.isConnected2()) {


                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                } else {

                                    if (VpnProfileControlActivity.mService != null) {
                                        Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                        disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                        mContext.startService(disconnect);
                                    }
                                    new Handler().postDelayed(() -> {

                                        ((Activity) mContext).finish();
                                        Intent intent = new Intent("custom-messages_server_ovpn");
                                        intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                        intent.putExtra("protocol_value_vpn", "auto");
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                    }, 1000);
                                }

                            }
                        }

                    }

                }


            });
        } else {
            // Free radio button. There is no payDone check, but the rest matches the premium
            // handler step for step, including clearing payDone, so choosing a free server also
            // resets the premium flag.
            holder.radioBtn.setOnClickListener(view -> {

                myServerIp = currentItem.getServer_ip();
                myServerCountry = currentItem.getCountry();

                if (myServerIp != null && myServerCountry != null) {
                    // Same "DATA" file as the constructor reads.
                    sharedPreferences = mContext.getSharedPreferences("DATA", Context.MODE_PRIVATE);

                    if (sharedPreferences != null) {
                        TabName = sharedPreferences.getString("tabName", "");
                    }

                    api_response_pojo storeSelectedServer = new api_response_pojo();
                    storeSelectedServer.setCountry(currentItem.getCountry());
                    storeSelectedServer.setLatency_value(currentItem.getLatencyValue());
                    storeSelectedServer.setServer_ip(currentItem.getServer_ip());
                    storeSelectedServer.setCity(currentItem.getCity());
                    storeSelectedServer.setCountryName(currentItem.getCountryName());
                    storeSelectedServer.setIkev2_ip(currentItem.getIkev2_ip());
                    storeSelectedServer.setIkev2_cert(currentItem.getIkev2_cert());
                    storeSelectedServer.setRemote_ip(currentItem.getRemote_ip());
                    storeSelectedServer.setUsername(currentItem.getUsername());
                    storeSelectedServer.setPassword(currentItem.getPassword());
                    storeSelectedServer.setLoad(20);
                    // Cleared here too, although this handler never reads the flag.
                    Home_Screen.payDone = false;

                    shared_prefrence.storeValueToPreference(shared_prefrence.bestServerAfterCalculation, storeSelectedServer);

                    // Same four-way dispatch as the premium handler; a change to one action string
                    // or extra key must be made in all four handlers.
                    if (TabName.equals("udp_connection")) {

                        if (isNetAvailable(mContext)) {
                            ((Activity) mContext).finish();
                            Intent intent = new Intent("custom-message");
                            intent.putExtra("ValueId", currentItem.getCountry());
                            intent.putExtra("protocol_value", "udp");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    } else if (TabName.equals("tcp_connection")) {

                        if (isNetAvailable(mContext)) {
                            ((Activity) mContext).finish();
                            Intent intent = new Intent("custom-message");
                            intent.putExtra("ValueId", currentItem.getCountry());
                            intent.putExtra("protocol_value", "tcp");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    } else if (TabName.equals("ikev2_connected")) {

                        if (mContext != null && isNetAvailable(mContext)) {

                            // The ikev2 path again sends its broadcast immediately, even after a
                            // disconnect request.
                            if (!VpnProfileControlActivity.isConnected2()) {

                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-messages");
                                intent.putExtra("ValueId2", currentItem.getCountry());
                                intent.putExtra("protocol_value2", "ikev2");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            } else {

                                if (VpnProfileControlActivity.mService != null) {
                                    Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                    disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect);
                                }

                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-messages");
                                intent.putExtra("ValueId2", currentItem.getCountry());
                                intent.putExtra("protocol_value2", "ikev2");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            }
                        }
                    } else if (TabName.equals("auto_connected")) {

                        // The auto path uses the "auto" protocol value whether or not a session
                        // was connected; only the timing changes.
                        if (mContext != null && isNetAvailable(mContext)) {

                            if (!VpnProfileControlActivity.isConnected2()) {
                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            } else {
                                if (VpnProfileControlActivity.mService != null) {
                                    Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                    disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect);
                                }
                                new Handler().postDelayed(() -> {

                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }, 1000);
                            }
                        }
                    } else {

                        // Default branch: identical to auto_connected.
                        if (mContext != null && isNetAvailable(mContext)) {

                            if (!VpnProfileControlActivity.isConnected2()) {
                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            } else {
                                if (VpnProfileControlActivity.mService != null) {
                                    Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                    disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect);
                                }
                                // One-second delay, as in the auto_connected branch above.
                                new Handler().postDelayed(() -> {
                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }, 1000);

                            }
                        }
                    }

                }
            });

        }
        // The row container gets the same two handlers as the radio button, so a tap anywhere on
        // the row selects it. The radio and row versions must be changed together to stay
        // consistent.
        if (currentItem.getServer_type().equals("2")) {
            // Premium row tap: same gate and steps as the premium radio handler.
            holder.parentItems.setOnClickListener(view -> {

                if (!Home_Screen.payDone) {
                    // custom dialog
                    final Premium_dialog dialog = new Premium_dialog((Activity) mContext, R.style.AppTheme);
                    dialog.show();
                } else {
                    myServerIp = currentItem.getServer_ip();
                    myServerCountry = currentItem.getCountry();
                    // Null IP or country makes the tap silent here as well.
                    if (myServerIp != null && myServerCountry != null) {
                        sharedPreferences = mContext.getSharedPreferences("DATA", Context.MODE_PRIVATE);


                        if (sharedPreferences != null) {
                            TabName = sharedPreferences.getString("tabName", "");
                        }

                        api_response_pojo storeSelectedServer = new api_response_pojo();
                        storeSelectedServer.setCountry(currentItem.getCountry());
                        storeSelectedServer.setLatency_value(currentItem.getLatencyValue());
                        storeSelectedServer.setServer_ip(currentItem.getServer_ip());
                        storeSelectedServer.setCity(currentItem.getCity());
                        storeSelectedServer.setCountryName(currentItem.getCountryName());
                        storeSelectedServer.setIkev2_ip(currentItem.getIkev2_ip());
                        storeSelectedServer.setIkev2_cert(currentItem.getIkev2_cert());
                        storeSelectedServer.setRemote_ip(currentItem.getRemote_ip());
                        storeSelectedServer.setUsername(currentItem.getUsername());
                        storeSelectedServer.setPassword(currentItem.getPassword());
                        storeSelectedServer.setLoad(20);
                        // Same reset of the shared payDone flag.
                        Home_Screen.payDone = false;

                        // Persisted under bestServerAfterCalculation, the same key the highlight
                        // check in onBindViewHolder reads back.
                        shared_prefrence.storeValueToPreference(shared_prefrence.bestServerAfterCalculation, storeSelectedServer);

                        // udp and tcp again send "custom-message", with protocol_value as the only
                        // difference.
                        if (TabName.equals("udp_connection")) {

                            if (isNetAvailable(mContext)) {
                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-message");
                                intent.putExtra("ValueId", currentItem.getCountry());
                                intent.putExtra("protocol_value", "udp");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                        } else if (TabName.equals("tcp_connection")) {

                            if (isNetAvailable(mContext)) {
                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-message");
                                intent.putExtra("ValueId", currentItem.getCountry());
                                intent.putExtra("protocol_value", "tcp");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            }
                        } else if (TabName.equals("ikev2_connected")) {

                            // Connected IKEv2 sessions get a disconnect request before the
                            // immediate broadcast.
                            if (mContext != null && isNetAvailable(mContext)) {

                                if (!VpnProfileControlActivity.isConnected2()) {

                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages");
                                    intent.putExtra("ValueId2", currentItem.getCountry());
                                    intent.putExtra("protocol_value2", "ikev2");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                } else {

                                    if (VpnProfileControlActivity.mService != null) {

                                        Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                        disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                        mContext.startService(disconnect);

                                    }

                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages");
                                    intent.putExtra("ValueId2", currentItem.getCountry());
                                    intent.putExtra("protocol_value2", "ikev2");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                }
                            }
                        } else if (TabName.equals("auto_connected")) {

                            // Not connected: close and broadcast at once. Connected: disconnect,
                            // then wait.
                            if (mContext != null && isNetAvailable(mContext)) {

                                if (!VpnProfileControlActivity.isConnected2()) {
                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                } else {
                                    if (VpnProfileControlActivity.mService != null) {
                                        Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                        disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                        mContext.startService(disconnect);
                                    }
                                    // 1000 ms between the disconnect request and the broadcast.
                                    new Handler().postDelayed(() -> {

                                        ((Activity) mContext).finish();
                                        Intent intent = new Intent("custom-messages_server_ovpn");
                                        intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                        intent.putExtra("protocol_value_vpn", "auto");
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                    }, 1000);

                                }
                            }
                        } else {
                            // Fallback for any other tabName, including the empty default.
                            if (mContext != null && isNetAvailable(mContext)) {

                                if (!VpnProfileControlActivity.isConnected2()) {


                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                                } else {

                                    if (VpnProfileControlActivity.mService != null) {
                                        Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                        disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                        mContext.startService(disconnect);
                                    }
                                    new Handler().postDelayed(() -> {

                                        ((Activity) mContext).finish();
                                        Intent intent = new Intent("custom-messages_server_ovpn");
                                        intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                        intent.putExtra("protocol_value_vpn", "auto");
                                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                    }, 1000);
                                }

                            }
                        }

                    }

                }


            });
        } else {
            // Free row tap: no premium gate, otherwise identical to the free radio handler.
            holder.parentItems.setOnClickListener(view -> {

                myServerIp = currentItem.getServer_ip();
                myServerCountry = currentItem.getCountry();
                // Nothing happens unless both IP and country are present.
                if (myServerIp != null && myServerCountry != null) {

                    sharedPreferences = mContext.getSharedPreferences("DATA", Context.MODE_PRIVATE);

                    if (sharedPreferences != null) {
                        TabName = sharedPreferences.getString("tabName", "");
                    }

                    api_response_pojo storeSelectedServer = new api_response_pojo();
                    storeSelectedServer.setCountry(currentItem.getCountry());
                    storeSelectedServer.setLatency_value(currentItem.getLatencyValue());
                    storeSelectedServer.setServer_ip(currentItem.getServer_ip());
                    storeSelectedServer.setCity(currentItem.getCity());
                    storeSelectedServer.setCountryName(currentItem.getCountryName());
                    storeSelectedServer.setIkev2_ip(currentItem.getIkev2_ip());
                    storeSelectedServer.setIkev2_cert(currentItem.getIkev2_cert());
                    storeSelectedServer.setRemote_ip(currentItem.getRemote_ip());
                    storeSelectedServer.setUsername(currentItem.getUsername());
                    storeSelectedServer.setPassword(currentItem.getPassword());
                    storeSelectedServer.setLoad(20);
                    // Clears the premium flag like every other handler.
                    Home_Screen.payDone = false;

                    // The saved copy replaces the previous selection; rows rebound after this will
                    // highlight the row with its city.
                    shared_prefrence.storeValueToPreference(shared_prefrence.bestServerAfterCalculation, storeSelectedServer);

                    // Same tab dispatch as the other three handlers.
                    if (TabName.equals("udp_connection")) {

                        if (isNetAvailable(mContext)) {
                            ((Activity) mContext).finish();
                            Intent intent = new Intent("custom-message");
                            intent.putExtra("ValueId", currentItem.getCountry());
                            intent.putExtra("protocol_value", "udp");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    } else if (TabName.equals("tcp_connection")) {

                        if (isNetAvailable(mContext)) {
                            ((Activity) mContext).finish();
                            Intent intent = new Intent("custom-message");
                            intent.putExtra("ValueId", currentItem.getCountry());
                            intent.putExtra("protocol_value", "tcp");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    } else if (TabName.equals("ikev2_connected")) {

                        // The ikev2 broadcast goes out without delay in both the connected and
                        // disconnected cases.
                        if (mContext != null && isNetAvailable(mContext)) {

                            if (!VpnProfileControlActivity.isConnected2()) {

                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-messages");
                                intent.putExtra("ValueId2", currentItem.getCountry());
                                intent.putExtra("protocol_value2", "ikev2");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            } else {

                                if (VpnProfileControlActivity.mService != null) {

                                    Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                    disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect);

                                }

                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-messages");
                                intent.putExtra("ValueId2", currentItem.getCountry());
                                intent.putExtra("protocol_value2", "ikev2");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            }
                        }
                    } else if (TabName.equals("auto_connected")) {

                        // The auto_connected case broadcasts "custom-messages_server_ovpn" with
                        // the "auto" protocol value.
                        if (mContext != null && isNetAvailable(mContext)) {

                            if (!VpnProfileControlActivity.isConnected2()) {
                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                            } else {
                                if (VpnProfileControlActivity.mService != null) {
                                    Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                    disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect);
                                }
                                // The delayed runnable finishes the activity and broadcasts one
                                // second after the disconnect request.
                                new Handler().postDelayed(() -> {

                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }, 1000);

                            }
                        }
                    } else {
                        // Default case, identical to auto_connected.
                        if (mContext != null && isNetAvailable(mContext)) {

                            if (!VpnProfileControlActivity.isConnected2()) {


                                ((Activity) mContext).finish();
                                Intent intent = new Intent("custom-messages_server_ovpn");
                                intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                intent.putExtra("protocol_value_vpn", "auto");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                            } else {

                                if (VpnProfileControlActivity.mService != null) {
                                    Intent disconnect = new Intent(mContext, CharonVpnService.class);
                                    disconnect.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                    mContext.startService(disconnect);
                                }
                                // Same one-second delay before finishing and broadcasting.
                                new Handler().postDelayed(() -> {

                                    ((Activity) mContext).finish();
                                    Intent intent = new Intent("custom-messages_server_ovpn");
                                    intent.putExtra("ValueId_ovpn", currentItem.getCountry());
                                    intent.putExtra("protocol_value_vpn", "auto");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                                }, 1000);
                            }

                        }
                    }

                }

            });
        }

    }

    /**
     * Returns true only when an active network exists and reports connected; with no active
     * network it returns false. getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
     * Each click handler calls this before closing the activity.
     */
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Each position is its own view type, so RecyclerView reuses a holder only at the position it
     * was created for. A highlighted holder is therefore only rebound to the same row, but a list
     * of N rows may create up to N holders.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Ids are positions, so an item's id changes when items are inserted, removed or reordered
     * before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // mServerList must be non-null; the adapter neither copies nor guards it, so changes to
        // the caller's list show on the next bind.
        return mServerList.size();
    }


    /**
     * Marks a row as the current selection. It tints the radio background gray_mid, colours the
     * radio button and all four texts with text_color, checks the radio and tints the vip icon.
     * The changes stay on the holder after binding.
     */
    public void highlightSelectedItem(@NonNull free_server_adapter_viehholder holder) {
        // Single-entry list mapping state_enabled to text_color, shared by the radio button tint
        // and the four text views.
        ColorStateList newStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled} // Enabled
                },
                new int[]{
                        mContext.getResources().getColor(R.color.text_color)
                }
        );

        // Change the drawable color
        Drawable wrappedDrawable = DrawableCompat.wrap(holder.radioBtn.getBackground());
        // The wrapped background is tinted gray_mid and set back on the radio, so the tint applies
        // through the compat wrapper.
        DrawableCompat.setTint(wrappedDrawable, mContext.getResources().getColor(R.color.gray_mid));
        holder.radioBtn.setBackground(wrappedDrawable);
        holder.radioBtn.setButtonTintList(newStateList);
        // Checks the radio so the matching row shows as selected.
        holder.radioBtn.setChecked(true);

        holder.textViewParent.setTextColor(newStateList);
        holder.textViewCity.setTextColor(newStateList);
        holder.myLatency.setTextColor(newStateList);
        holder.usageValue.setTextColor(newStateList);
        // MULTIPLY multiplies each vip pixel by text_color: white areas take the full colour,
        // while transparent areas stay transparent.
        holder.vip.setColorFilter(ContextCompat.getColor(mContext, R.color.text_color), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Picks a decode sample factor from the bounds stored in options. Example with a 200 by 150
     * flag and a 50 by 50 request: the height ratio is round(150/50)=3, the width ratio is
     * round(200/50)=4, and the result is 3. A zero request divides to infinity, which Math.round
     * turns into Integer.MAX_VALUE.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // If neither side exceeds the request, the factor stays 1. For example, 60 by 40 against
        // 50 by 50 enters the branch because 60 exceeds 50, but round(0.8)=1 and round(1.2)=1, so
        // the result is still 1.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            // Taking the smaller ratio shrinks the image less, so the side closer to its requested
            // size is not reduced far below it. Because of rounding, a side can still end up
            // slightly under the request: 130/50 rounds to 3, giving about 43.
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        return inSampleSize;
    }

    /**
     * Decodes the resource twice. The first pass sets inJustDecodeBounds, so BitmapFactory only
     * fills outWidth and outHeight and returns null. The second pass decodes pixels with the
     * computed inSampleSize.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass allocates no pixels; its return value is not needed.
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset to false, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

}
