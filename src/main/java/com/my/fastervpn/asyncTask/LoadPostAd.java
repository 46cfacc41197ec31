package com.my.fastervpn.asyncTask;

import com.my.fastervpn.interfaces.SuccessListener;

import okhttp3.RequestBody;

/*
 * Posts a request whose reply is a status only (e.g. account_delete).
 */

public class LoadPostAd extends LoadForgotPass {

    public LoadPostAd(SuccessListener successListener, RequestBody requestBody) {
        super(successListener, requestBody);
    }

}
