/*
 * LoadRegister's callbacks: onStart, then onEnd with status and optional fields.
 */
package com.my.fastervpn.interfaces;

public interface SocialLoginListener {
    void onStart();

    void onEnd(String success, String verifyStatus, String message, String verify_msg_dev, String verify_msg, String user_id, String logType);
}
