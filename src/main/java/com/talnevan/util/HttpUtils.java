/*
 * Holds one shared asynchronous HTTP client and a prepared JSON request body for posting
 * certificates to a fixed server URL. init builds the JSON body from certificate fields,
 * configures TLS, retries and headers on the shared client, and stores the body; reinit does the
 * same setup with a body string built earlier. post(Context, handler) then sends whatever body was
 * stored last, so init or reinit must run first. The other get and post helpers send form
 * parameters, either relative to the base URL or to a full URL.
 */
package com.talnevan.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.SSLContexts;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.entity.StringEntity;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * HttpUtils provides http services
 */ 

public class HttpUtils {

    private static final String BASE_URL = "https://cert-server.example:8080/certificate";

    /**
     * Shared by every request helper, so headers and TLS settings set in init or reinit also apply
     * to get, post and the ByUrl calls.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Stays null until init or reinit builds it; post(Context, handler) sends this value.
     */
    private static StringEntity entity = null;

    /*
     * Sets up the client headers and the JSON certificate body; returns the body.
     */
	public static String init(String token, String type, String updatedBy, String date, String vin, String model, String location, String result) {
        // Stays empty if any step before serialization throws, since exceptions are swallowed;
        // otherwise callers get the JSON text, which they can keep for a later reinit.
        String body_str = "";
        try {
            final SSLContext sslContext = SSLContexts.custom().useTLS().build();
            // Restricts connections to TLS 1.1 and 1.2 with the browser-compatible hostname check.
            final SSLSocketFactory ssf = new SSLSocketFactory(sslContext,
                    new String[]{"TLSv1.1","TLSv1.2"}, null,
                    SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            client.setSSLSocketFactory(ssf);
            // Up to 3 retries with a 10000 ms timeout.
            client.setMaxRetriesAndTimeout(3, 10000);
            client.addHeader("cache-control", "no-cache");
            client.addHeader("Content-Type", "Application/json");
            // The token is sent as the raw Authorization header value, with no scheme prefix.
            client.addHeader("Authorization", token); // Authorization
            JSONObject certificate = new JSONObject();
            certificate.put("updatedBy", updatedBy);
            certificate.put("type", type);
            certificate.put("date", date);
            certificate.put("vin", vin);
            certificate.put("model", model);
            certificate.put("location", location);
            certificate.put("result", result);
            certificate.put("comment", "Android-BT");
            body_str = certificate.toString();
            entity = new StringEntity(body_str);
            entity.setContentType("application/json");
        } catch(Exception e){
        }
        return body_str;
	}

    public static void reinit(String token, String body_str){
        try{
            final SSLContext sslContext = SSLContexts.custom().useTLS().build();
            final SSLSocketFactory ssf = new SSLSocketFactory(sslContext,
                    new String[]{"TLSv1.1","TLSv1.2"},
                    null,
                    SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            client.setSSLSocketFactory(ssf);
            client.setMaxRetriesAndTimeout(3, 10000);
            client.addHeader("cache-control", "no-cache");
            client.addHeader("Content-Type", "Application/json");
            client.addHeader("Authorization", token); // Authorization
            entity = new StringEntity(body_str);
            entity.setContentType("application/json");
        } catch(Exception e) {}
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(Context ctx, AsyncHttpResponseHandler responseHandler) {
        client.post(ctx, BASE_URL, entity, "application/json", responseHandler);
    }

    public static void getByUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    public static void postByUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(url, params, responseHandler);
    }

    /**
     * Plain concatenation: a relative URL of /list is appended directly after /certificate.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

}
