/*
 * Callbacks of LoadForgotPass and its subclasses around one request.
 */
package com.my.fastervpn.interfaces;

public interface SuccessListener {
    void onStart();

    void onEnd(String success, String verifyStatus, String message);

    void onProgressUpdate(String progress);
}
