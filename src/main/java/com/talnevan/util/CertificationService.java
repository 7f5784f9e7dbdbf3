package com.talnevan.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.talnevan.services.GlobalInstance;

import cz.msebera.android.httpclient.Header;

public class CertificationService {
    private static Activity m_activity;
    private static String m_token, m_strPayload;

    /*
     * Sends a certificate with the fields:
     * "updatedBy", "type", "date", "vin", "model", "location", "result", "comment".
     * If the request fails, token and payload are kept in the preferences for a later repost.
     */
    public static void post(GlobalInstance globalInstance, Activity activity, String type, long date, String result) {
        String vin = globalInstance.getVIN();
        if (vin.isEmpty())
            vin = "NO VIN NUMBER";
        String date_str = StringUtils.getDate(date, "yyyy-MM-dd HH:mm:ss");
        m_token = Integer.toString(GlobalInstance.userAccount.length() * vin.length())
                + Integer.toString(611 + result.length() * 226 + 300);

        m_activity = activity;
        m_strPayload = HttpUtils.init(m_token, type, GlobalInstance.userAccount, date_str, vin,
                GlobalInstance.modelAndEngineCode, "", result);
        HttpUtils.post(activity.getApplicationContext(), new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                SharedPreferences prefs = m_activity.getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("certToken", m_token);
                editor.putString("certResult", m_strPayload);
                editor.apply();
            }
        });
    }

    public static void repost(Activity activity, String token, String payload) {
        m_activity = activity;
        HttpUtils.reinit(token, payload);
        HttpUtils.post(activity.getApplicationContext(), new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // if we are successful, we don't need to record the result locally.
                SharedPreferences prefs = m_activity.getSharedPreferences("Dr.Prius", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("certToken");
                editor.remove("certResult");
                editor.apply();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // if we fail again, we should keep the record locally.

            }
        });
    }
}
