package com.my.fastervpn.utils;

import com.my.fastervpn.pojo.api_response_pojo;

import java.net.InetAddress;

public class PingUtil {

    private static final int TIMEOUT_MS = 3000;
    // Above any measured value and not below the service's starting lowest ping, so such a
    // server is never the best one.
    private static final float NO_REPLY = 10000;

    // Round trip to the server's address in milliseconds.
    public static float ping(api_response_pojo server) {
        try {
            InetAddress address = InetAddress.getByName(server.getServer_ip());
            long start = System.nanoTime();
            if (address.isReachable(TIMEOUT_MS)) {
                return (System.nanoTime() - start) / 1000000f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NO_REPLY;
    }
}
