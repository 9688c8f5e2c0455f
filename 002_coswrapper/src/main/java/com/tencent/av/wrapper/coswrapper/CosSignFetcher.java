/*
 * Requests a COS signature for one bucket from an HTTP token service on a background thread, and
 * reports it through ICosApiInitDelegate on the main thread. The service base comes from the
 * cos.sign.address system property, falling back to the built-in default. Each doFetch posts
 * exactly one onInit call: (true, sign) when the JSON has ret 0 and a rspbody.sign string, and
 * (false, null) for any other ret or any exception.
 */
package com.tencent.av.wrapper.coswrapper;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class CosSignFetcher {

    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * May be null, in which case the result of a fetch is dropped.
     */
    private ICosApiInitDelegate mInitDelegate;

    public static interface ICosApiInitDelegate {
        abstract void onInit(boolean isSuc, String sign);

    }

    public CosSignFetcher(ICosApiInitDelegate initDelegate) {
        mInitDelegate = initDelegate;
    }

    /**
     * Each call starts a new thread, so a fetcher can be reused, and its delegate then gets one
     * onInit per call.
     */
    public void doFetch(final String bucket) {
        new Thread() {

            @Override
            public void run() {
                try {
                    // Requests version 1 for the shared appid, with expiredtime 24*60*60 = 86400
                    // seconds.
                    String strUrl = String.format(System.getProperty("cos.sign.address", "https://play.mobile.qq.com") + "/cosign/cgi-bin/get_token?version=%d&appid=%s&bucketname=%s&expiredtime=%d", 1, CosApiWrapper.mAppid, bucket, 24 * 60 * 60);
                    Log.i("CosSignFetcher", "doFetch strUrl=" + strUrl);
                    URL url = new URL(strUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    String resultJson = "";
                    // The reader is closed by try-with-resources, and the finally block
                    // disconnects even if reading throws.
                    try (InputStreamReader in = new InputStreamReader(connection.getInputStream())) {
                        BufferedReader buffer = new BufferedReader(in);
                        String inputLine = null;
                        while ((inputLine = buffer.readLine()) != null) {
                            resultJson += inputLine;
                        }
                    } finally {
                        connection.disconnect();
                    }
                    Log.i("CosSignFetcher", "doFetch| result json length = " + resultJson.length());
                    JSONObject restJsonObject = new JSONObject(resultJson);
                    // A missing ret or rspbody.sign throws JSONException, which the catch below
                    // turns into a failure callback.
                    int ret = restJsonObject.getInt("ret");
                    if (ret == 0) {
                        JSONObject rspbodyObj = restJsonObject.getJSONObject("rspbody");
                        final String sign = rspbodyObj.getString("sign");
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != mInitDelegate) {
                                    mInitDelegate.onInit(true, sign);
                                }
                            }
                        });
                        // Returning here skips the failure post below, so only one callback is
                        // sent.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mInitDelegate) {
                            mInitDelegate.onInit(false, null);
                        }
                    }
                });
            }
        }.start();
    }
}
