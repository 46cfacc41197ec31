/*
 * Fetches a VPN server list by HTTP POST to Constant.serverUrl, parses each entry into an
 * api_response_pojo, pings all servers in parallel and keeps the one with the lowest latency. When
 * all pings finish, it caches the best server and the full list, broadcasts both locally under
 * "free_servers" and stops itself. Work starts only from onStartCommand when the intent carries
 * "user_case". Scenario 1 runs hit_api, but only when no VPN is detected; any other value runs
 * refreshServersRequest. On a failed request or an empty body, the server list is loaded from
 * cache and no ping or broadcast follows. startWork must create the static lists before hit_api,
 * because the parsers clear them without null checks.
 */
package com.my.fastervpn.Background_Service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.my.fastervpn.Constant.Constant;
import com.my.fastervpn.cache.shared_prefrence;
import com.my.fastervpn.ikev2_connect.VpnProfileControlActivity;
import com.my.fastervpn.pojo.api_response_pojo;
import com.my.fastervpn.utils.PingUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

public class Api_Response_Service extends JobIntentService implements VpnStateService.VpnStateListener {
    /**
     * Static list of fully parsed servers; it is pinged, broadcast and cached, and it outlives any
     * single service instance.
     */
    public static ArrayList<api_response_pojo> responseModelFromApi;
    public static String certValue;
    String ipName;
    SharedPreferences sharedPreferences;
    JSONObject currentServer;
    api_response_pojo responseModel;
    /**
     * Static list filled by decrypt_response with only id, names, type, category and load; it is
     * neither pinged nor broadcast here.
     */
    public static ArrayList<api_response_pojo> responseArray;
    /**
     * Static loop index, shared by decryption_again and decrypt_servers_again.
     */
    public static int i;
    api_response_pojo bestServer;
    ServiceConnection serviceConnection;
    /**
     * Chooses the path in startWork: 1 means a full fetch guarded by the VPN check, anything else
     * means refreshServersRequest.
     */
    static Integer intentScenario;
    /**
     * Incremented on each startWork call; nothing in this class reads it.
     */
    public static int retryCounter;
    int count = 0;
    /**
     * Sentinel start value for the best ping: only a server answering below 10000 can become
     * bestServer.
     */
    float lowestPing = 10000;
    String currentDate;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void refreshServersRequest(Context context, String url) {
        // Reads the stored public IP, defaulting to an empty string here but to null in startWork.
        sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
        if (sharedPreferences != null) {
            ipName = sharedPreferences.getString("ip", "");
        }
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        // Each queue serves one request and is stopped with its answer, so its threads end.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            requestQueue.stop();
            count = 0;
            if (responseModelFromApi != null)
                responseModelFromApi.clear();
            // The list is cleared rather than replaced, and decrypt_servers_again appends to it,
            // creating it first if it is null.
            decrypt_servers_again(response);
        }, error -> {
            requestQueue.stop();
            // The failure path only restores cached servers and stamps currentDate, so no ping,
            // broadcast or stopService happens.
            if (shared_prefrence.getAllServers() != null) {
                responseModelFromApi = shared_prefrence.getAllServers();
            }
            currentDate = Constant.millisToDateString(System.currentTimeMillis(), "dd-MM-yyyy HH:mm:ss");
        }) {
            @Override
            protected Map<String, String> getParams() {
                // An empty map sends the POST with no form fields.
                return new HashMap<>();
            }
        };
        requestQueue.add(stringRequest);
        // 3000 ms initial timeout, up to 3 retries; Volley adds timeout × 1.0 per retry, so 3000,
        // 6000, 12000 and 24000 ms.
        stringRequest.setRetryPolicy(new
                DefaultRetryPolicy(3000, 3, 1.0f));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().get("user_case") != null) {
            // The extra is cast to Integer, so a value of another type throws ClassCastException
            // here.
            intentScenario = (Integer) intent.getExtras().get("user_case");
            startWork();
        } else {
            intentScenario = 1;
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Only records the scenario; all fetching is started from onStartCommand.
        if (intent.getExtras() != null && intent.getExtras().get("user_case") != null) {
            intentScenario = (Integer) intent.getExtras().get("user_case");
        } else {
            intentScenario = 1;
        }
    }

    private void startWork() {
        retryCounter++;
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The scenario-1 check requires both detectors to report a connection before skipping
            // the fetch.
            ipName = sharedPreferences.getString("ip", null);
            if (intentScenario.equals(1)) {
                if (!Check_if_vpn_connected() || !VpnProfileControlActivity.isConnected()) {
                    // Fresh lists are needed because decrypt_response, decryption_again and
                    // check_cache_data call clear() on them without null checks.
                    responseModelFromApi = new ArrayList<>();
                    responseArray = new ArrayList<>();
                    hit_api(this);
                }
            } else {
                refreshServersRequest(this, Constant.serverUrl);

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    // A VPN tunnel shows up as an active tun/ppp/pptp network interface
    public static boolean Check_if_vpn_connected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String interfaceName = "";
                if (networkInterface.isUp()) {
                    interfaceName = networkInterface.getName();
                }
                if (interfaceName.contains("tun") || interfaceName.contains("ppp") || interfaceName.contains("pptp")) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    public Api_Response_Service() {
    }

    public void hit_api(Context context) {
        // The IP lookup runs in parallel with the server request, and nothing waits for it.
        get_ip();
            if (context != null) {
                RequestQueue requestQueue = Volley.newRequestQueue(context);
                String url = Constant.serverUrl;
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        response -> {
                            requestQueue.stop();
                            // An empty body falls back to the cache, just like a network error.
                            if (response.isEmpty()) {
                                check_cache_data();
                            } else {
                                // decrypt_response fills the reduced responseArray.
                                // decryption_again then rebuilds the full list and starts pinging.
                                decrypt_response(response);
                                decryption_again(response);
                            }
                        },
                        error -> {
                            requestQueue.stop();
                            check_cache_data();
                        });
                // 5000 ms initial timeout, 3 retries, backoff multiplier 3: the timeout grows by
                // three times its value each retry, so 5000, 20000, 80000 and 320000 ms.
                stringRequest.setRetryPolicy(new
                        DefaultRetryPolicy(5000, 3, 3));
                requestQueue.add(stringRequest);
            }
    }

    private void check_cache_data() {
        if (shared_prefrence.getAllServers() != null) {
            // Replaces the list object with the cached one, so the list that was cleared is no
            // longer referenced.
            responseModelFromApi.clear();
            responseModelFromApi = shared_prefrence.getAllServers();
        }
    }

    /**
     * Looks up the device's public IP with a plain GET and stores the body under "ip". This
     * happens only if sharedPreferences was assigned before the response arrives.
     */
    public void get_ip() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://checkip.amazonaws.com/", response -> {
            requestQueue.stop();
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // Removes and then rewrites "ip", so the new body replaces any older value.
                    editor.remove("ip").apply();
                    editor.putString("ip", response);
                    editor.apply();
                }
            }

        }, error -> requestQueue.stop());
        requestQueue.add(stringRequest);
        stringRequest.setRetryPolicy(new
                DefaultRetryPolicy(3000, 3, 1.0f));
    }

    /**
     * Unlike decrypt_response, there is no per-entry catch. A missing key in any entry aborts the
     * whole parse, keeps the servers added so far, and skips pinging and the broadcast.
     */
    private void decryption_again(String response) {
        try {
            responseArray.clear();
            responseModelFromApi.clear();
            JSONObject jsonObject = new JSONObject(response);
            JSONArray server_list = jsonObject.getJSONArray("servers");
            if (server_list.length() > 0) {
                for (i = 0; i < server_list.length(); i++) {
                    currentServer = server_list.getJSONObject(i);
                    api_response_pojo responseModel = new api_response_pojo();
                    responseModel.setId(currentServer.getInt("server_id"));

                    // HostName fills both name fields; category 0 and load 20 are fixed values,
                    // not taken from the response.
                    responseModel.setCountryName(currentServer.getString("HostName"));
                    responseModel.setCountry(currentServer.getString("HostName"));
                    responseModel.setCity(currentServer.getString("city"));
                    responseModel.setServer_ip(currentServer.getString("IP"));
                    responseModel.setServer_type(currentServer.getString("type"));
                    responseModel.setCategory(0);
                    responseModel.setLoad(20);
                    responseModel.setIkev2_ip(currentServer.getString("IP"));
                    responseModel.setIkev2_cert(currentServer.getString("certificate"));
                    responseModel.setRemote_ip("");
                    responseModel.setUsername(currentServer.getString("username"));
                    responseModel.setPassword(currentServer.getString("password"));
                    responseModelFromApi.add(responseModel);
                }
            }
            if (responseModelFromApi != null) {
                if (responseModelFromApi.size() > 0) {
                    multiThreadingPingAll();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Each entry is parsed inside its own try, so a malformed entry is skipped and the others are
     * still added to responseArray.
     */
    private void decrypt_response(String myMessage) {

        if (myMessage != null) {
            responseArray.clear();
            sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
            if (sharedPreferences != null) {
                try {
                    JSONObject jsonObject = new JSONObject(myMessage);
                    JSONArray server_list = jsonObject.getJSONArray("servers");
                    if (server_list.length() != 0) {
                        for (int i = 0; i < server_list.length(); i++) {
                            currentServer = server_list.getJSONObject(i);
                            try {
                                responseModel = new api_response_pojo();
                                responseModel.setId(currentServer.getInt("server_id"));
                                responseModel.setCountryName(currentServer.getString("HostName"));
                                responseModel.setCountry(currentServer.getString("HostName"));
                                responseModel.setServer_type(currentServer.getString("type"));
                                responseModel.setCategory(0);
                                responseModel.setLoad(20);
                                responseArray.add(responseModel);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Used by the refresh path; like decryption_again, a bad entry stops the loop and pinging
     * never starts.
     */
    private void decrypt_servers_again(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray server_list = jsonObject.getJSONArray("servers");
            for (i = 0; i < server_list.length(); i++) {
                JSONObject currentServer = server_list.getJSONObject(i);
                api_response_pojo responseModel = new api_response_pojo();
                responseModel.setId(currentServer.getInt("server_id"));
                responseModel.setCountryName(currentServer.getString("HostName"));
                responseModel.setCity(currentServer.getString("city"));
                responseModel.setServer_ip(currentServer.getString("IP"));
                responseModel.setCategory(0);
                responseModel.setLoad(20);
                responseModel.setCountry(currentServer.getString("HostName"));
                responseModel.setIkev2_ip(currentServer.getString("IP"));
                responseModel.setIkev2_cert(currentServer.getString("certificate"));
                responseModel.setRemote_ip("");
                responseModel.setUsername(currentServer.getString("username"));
                responseModel.setPassword(currentServer.getString("password"));
                responseModel.setServer_type(currentServer.getString("type"));
                if (responseModelFromApi == null) {
                    responseModelFromApi = new ArrayList<>();
                }
                responseModelFromApi.add(responseModel);
            }
            if (responseModelFromApi != null) {
                if (responseModelFromApi.size() > 0) {
                    multiThreadingPingAll();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Accepts text that parses either as a JSON object or as a JSON array. The Gson output of a
     * list is an array.
     */
    public boolean isJSONValid(String jsonInString) {
        try {
            new JSONObject(jsonInString);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonInString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void stateChanged() {
    }

    void multiThreadingPingAll() {
        // One thread per two servers, at least 2 and at most 100
        int threadCount = 2;
        if (responseModelFromApi.size() > threadCount)
            threadCount = responseModelFromApi.size() / 2;
        if (threadCount >= 100) {
            threadCount = 100;
        }

        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        // flatMap subscribes to every server's ping at once on the pool, so results arrive in
        // completion order. observeOn moves onNext and onComplete to the Android main thread.
        Observable<api_response_pojo> observable = Observable.fromIterable(responseModelFromApi)
                .flatMap(server -> {

                            Observable<api_response_pojo> pingObservable = Observable.fromCallable(() -> {
                                float pingValue = PingUtil.ping(server);
                                // Stores the rounded ping as text, e.g. 42.7 becomes "42 ms".
                                server.latencyValue = (String.valueOf((int) pingValue).concat(" ms"));
                                // lowestPing starts at 10000, so a server is picked only if it
                                // answers below that. If none does, bestServer stays unchanged and
                                // may be null in the broadcast. Pings finish on several threads, so
                                // the check and the update go together.
                                synchronized (Api_Response_Service.this) {
                                    if (pingValue < lowestPing) {
                                        lowestPing = pingValue;
                                        bestServer = server;
                                    }
                                }
                                return server;
                            }).subscribeOn(Schedulers.from(executor));
                            // The 15-second timeout is applied only when a global RxJava error
                            // handler is installed. A timeout then ends the stream through
                            // onError.
                            if (RxJavaPlugins.getErrorHandler() == null) {
                                return (pingObservable);
                            } else {
                                return (pingObservable.timeout(15, TimeUnit.SECONDS));
                            }

                        }
                ).observeOn(AndroidSchedulers.mainThread());

        observable.subscribe(new Observer<api_response_pojo>() {
            // Set in onSubscribe so onComplete can log the total time for all pings.
            long start;

            @Override
            public void onSubscribe(Disposable d) {
                start = System.currentTimeMillis();

            }

            @Override
            public void onNext(api_response_pojo s) {

            }

            @Override
            public void onError(Throwable e) {
                // The error path only shuts down the pool: nothing is saved, broadcast or stopped.
                if (executor != null) {
                    executor.shutdown();
                }
            }

            @Override
            public void onComplete() {
                Log.d("PingSpeed", "onComplete: " + (System.currentTimeMillis() - start));
                if (executor != null) {
                    executor.shutdown();
                }
                // Saving comes before the broadcast, so receivers can read the cache. The service
                // stops only after the broadcast is sent.
                saveBestServerInPreferences();
                saveServersListInPreferences();

                Intent intent = new Intent("free_servers");
                // bestServer may be null if no server answered below 10000.
                intent.putExtra("bestServer", bestServer);
                intent.putParcelableArrayListExtra("allServers", responseModelFromApi);
                LocalBroadcastManager.getInstance(Api_Response_Service.this).sendBroadcast(intent);

                stopService(new Intent(Api_Response_Service.this, Api_Response_Service.class));


            }
        });
    }

    private void saveBestServerInPreferences() {
        // Nothing is stored when no server beat the sentinel, so any previously stored best server
        // stays.
        if (bestServer != null) {
            shared_prefrence.storeValueToPreference(shared_prefrence.bestServerAfterCalculation, bestServer);
        }
    }

    private void saveServersListInPreferences() {
        Gson gson = new Gson();
        // The list is stored as a JSON string under "My_Cache_List" only if it is non-empty and
        // parses.
        String json = gson.toJson(responseModelFromApi);
        if (json != null && !json.equals("") && !json.isEmpty() && isJSONValid(json)) {
            shared_prefrence.storeValueToPreference("My_Cache_List", json);
        }
    }
}
