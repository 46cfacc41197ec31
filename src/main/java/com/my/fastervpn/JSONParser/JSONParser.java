/*
 * Sends POST requests through one shared OkHttp client and returns the reply body as text. The
 * call blocks, so it runs off the main thread, as the loader tasks' doInBackground does.
 */
package com.my.fastervpn.JSONParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class JSONParser {

    /**
     * One client serves every call, so connections are pooled. Connect, read and write each give
     * up after 15 seconds with an IOException.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    // Posts the body and returns the reply's text.
    public static String okhttpPost(String url, RequestBody requestBody) throws IOException {
        Request request = new Request.Builder().url(url).post(requestBody).build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
