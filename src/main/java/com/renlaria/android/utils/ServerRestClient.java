package com.renlaria.android.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Every request to the backend goes through here. The device UUID travels as a header, by which
 * the server knows the device.
 */
public class ServerRestClient {

    /**
     * The backend's address; the "api.url" system property points runs and tests at another
     * server.
     */
    public static String getBaseUrl() {
        return System.getProperty("api.url", "https://api.service.example");
    }

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, String uuid) {
        client.addHeader("UUID", uuid);
        client.get(getBaseUrl() + url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, String uuid) {
        client.addHeader("UUID", uuid);
        client.post(getBaseUrl() + url, params, responseHandler);
    }

    public static void getAds(AsyncHttpResponseHandler responseHandler) {
        client.get(getBaseUrl() + "/ads", responseHandler);
    }
}
