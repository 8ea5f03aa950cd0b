/*
 * Central HTTP gateway for the screens. get and post take an endpoint name, resolve it with
 * getAbsoluteUrl, and forward the request to the shared client with a wrapper around the caller's
 * handler. Success passes through unchanged. Failure replaces the body with "Connection Fail"
 * bytes, so callers can always build a String from it. Each call also re-reads the proxy system
 * properties and applies them to the shared client.
 */
package com.solvimex.android.e_pay;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Static wrapper over one shared AsyncHttpClient. Each endpoint name is appended to BASE_URL,
 * which the system property epay.base_url can point at another server.
 */
public class EPayAPI {
    private static final String BASE_URL = System.getProperty("epay.base_url", "https://api.epay.example/api/v1/epayslip/");

    /**
     * The library constructor arguments are: no fix for NoHttpResponseException, HTTP port 80 and
     * HTTPS port 443. All requests share this one instance and its proxy setting.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false,80,443);

    public static void get(String url, RequestParams params, final AsyncHttpResponseHandler AsyncResponse) {
        client.get(getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                AsyncResponse.onSuccess(statusCode, headers, responseBody);
            }

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The server's own error body and status are not passed on as text; only the fixed
                // message is.
                AsyncResponse.onFailure(statusCode, headers, "Connection Fail".getBytes(), error);
            }
        });
    }

    public static void post(String url, RequestParams params, final AsyncHttpResponseHandler AsyncResponse) {
        client.post(getAbsoluteUrl(url), params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                AsyncResponse.onSuccess(statusCode, headers, responseBody);
            }

            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AsyncResponse.onFailure(statusCode, headers, "Connection Fail".getBytes(), error);
            }
        });
    }

    /**
     * Builds the URL by simple concatenation, so endpoint "change_pwd" becomes BASE_URL followed
     * by "change_pwd". As a side effect, if http.proxyHost is set, the proxy is applied to the
     * shared client, using port -1 when http.proxyPort is absent. With host "proxy" and port
     * "8080", setProxy("proxy", 8080) is called. A non-numeric port throws NumberFormatException
     * out of get or post before any request is made. The proxy is never unset here, so it persists
     * on the client.
     */
    private static String getAbsoluteUrl(String url) {
        String prox = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        int ports = -1;
        if (null != port) {
            ports = Integer.parseInt(port);
        }
        if (null != prox) {
            client.setProxy(prox, ports);
        }
        Log.d("EPayActivity", "getAbsoluteUrl: "+BASE_URL + url);
        return BASE_URL + url;
    }
}
