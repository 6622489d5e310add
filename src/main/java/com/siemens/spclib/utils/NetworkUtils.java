/*
 * Checks for Wi-Fi or Ethernet connectivity and runs blocking HTTP requests through
 * AndroidHttpClient. getResult registers each request in the static activeRequests list while it
 * runs, and closeAllConnections aborts whatever is in that list from a background thread. Both
 * methods lock on the list object itself.
 */
package com.siemens.spclib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {
    /**
     * Requests currently executing in getResult; additions, removals and the abort loop all
     * synchronize on this list.
     */
    public static ArrayList<HttpUriRequest> activeRequests = new ArrayList<>();

    public static ArrayList getActiveRequests() { return activeRequests; }

    public static boolean checkConnection(Context context) {
        // Mobile data is not considered, only Wi-Fi or Ethernet.
        return checkWiFiConnection(context) || checkEthernetConnection(context);
    }

    public static boolean checkWiFiConnection(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return (info != null && info.isConnected());
        }
        return false;
    }

    public static boolean checkEthernetConnection(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            return (info != null && info.isConnected());
        }
        return false;
    }

    /**
     * Sends a POST with data as the body when data is non-null, otherwise a GET; a non-zero
     * timeout in milliseconds is applied to both connecting and socket reads, and 0 leaves the
     * client defaults.
     */
    public static byte[] getResult(String url, byte[] data, int timeout, boolean mobile) throws IOException {
        byte[] responseBytes = null;
        AndroidHttpClient client = null;
        HttpUriRequest tempRequest = null;

        try {
            client = AndroidHttpClient.newInstance("Android");

            if (timeout != 0) {
                HttpParams httpParameters = client.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
                HttpConnectionParams.setSoTimeout(httpParameters, timeout);
            }

            if (data != null) {
                HttpPost request = new HttpPost(url);
                request.setEntity(new ByteArrayEntity(data));
                tempRequest = request;
            } else {
                tempRequest = new HttpGet(url);
            }

            synchronized (activeRequests) {
                activeRequests.add(tempRequest);
            }

            HttpResponse response = client.execute(tempRequest);
            // The status code is read but not checked, so an error response's body is returned
            // just like a successful one.
            response.getStatusLine().getStatusCode();
            responseBytes = EntityUtils.toByteArray(response.getEntity());
        } catch (Exception ex) {
            // Rethrown unchanged; the finally block still closes the client and unregisters the
            // request.
            throw ex;
        } finally {
            if (client != null) {
                client.close();
            }

            // Remove this request from the array of active requests
            synchronized (activeRequests) {
                // If client creation failed, tempRequest is still null and removing it leaves the
                // list unchanged.
                activeRequests.remove(tempRequest);
            }
        }

        return responseBytes;
    }

    public static void closeAllConnections() {
        // Aborting makes each pending execute call fail, and its finally block then waits for this
        // lock before removing its request, so the list is not changed while it is being iterated.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (getActiveRequests()) {
                    for (HttpUriRequest request : (ArrayList<HttpUriRequest>) getActiveRequests()) {
                        request.abort();
                    }
                }
            }
        }).start();
    }
}
