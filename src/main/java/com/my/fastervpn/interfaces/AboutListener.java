/*
 * LoadUpdate's callbacks around its request for the latest version.
 */
package com.my.fastervpn.interfaces;

public interface AboutListener {
    void onStart();

    void onEnd(String success, String verifyStatus, String message);
}
