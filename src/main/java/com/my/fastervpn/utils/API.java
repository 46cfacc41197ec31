package com.my.fastervpn.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/*
 * Base of every request object (Methods.getAPIRequest adds the method's fields to it).
 */

public class API {

    public static String toBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
