/*
 * Sends a string body as a JSON POST over HttpURLConnection and returns the HTTP status code,
 * using 0 for no network or any thrown error. The User-Agent carries app flavor, version code,
 * location id and site id from resources, plus an optional device identifier. A bearer token from
 * LoginManager is attached when one exists.
 */
package com.Renrivo.android.slitte.network;

import android.content.Context;
import android.text.TextUtils;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.BuildConfig;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.tobit.javaLogger.Log;
import com.tobit.loggerInterface.LogData;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network helper class with custom post method.
 */
public class NetworkHelper {
    private static final String TAG = NetworkHelper.class.getCanonicalName();

    public static int POST(String urlString, String data, Context context) {
        // Same request without the device identifier in the User-Agent.
        return POST(urlString, data, context, false);
    }

    public static int POST(String urlString, String data, Context context, boolean addDeviceIdentifier) {
        try {
            // Check if we have internet connection
            if (!StaticMethods.hasNetworkConnection(context)) {
                // Returning 0 keeps "no connection" apart from real HTTP codes (100 and up); the
                // catch path returns the same 0.
                return 0;
            }

            Log.v(TAG, "-----> REQUEST", new LogData().add("url", urlString));

            String siteId = SlitteApp.Companion.getAppContext().getString(R.string.site_id1) + "-" + SlitteApp.Companion.getAppContext().getString(R.string.site_id2);
            int locationId = SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.locationid);

            // Example: version code 500, location 1234, site id 11111-22222 gives " chayns/500
            // (App; 1234; 11111-22222)", with the leading space kept.
            String userAgent = SlitteApp.Companion.isChaynsApp()
                    ? " mychayns/" + BuildConfig.VERSION_CODE + " (App; " + locationId + "; " + siteId + ")"
                    : " chayns/" + BuildConfig.VERSION_CODE + " (App; " + locationId + "; " + siteId + ")";

            if (addDeviceIdentifier) {
                userAgent += " " + DeviceIdentifier.getDeviceIdentifier(context);
            }


            // Init connection
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // Set request method and headers
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", userAgent);

            connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Connection", "Keep-Alive");

            // The header is omitted when the token is null or empty.
            if (!TextUtils.isEmpty(LoginManager.Companion.getInstance().getWebToken())) {
                connection.setRequestProperty("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken());
            }

            //timeout
            connection.setConnectTimeout(120000);
            // Connect and read each wait up to 120000 ms, that is two minutes, before throwing
            // into the catch below.
            connection.setReadTimeout(120000);

            // Send data when available
            if (!TextUtils.isEmpty(data)) {
                // The body is written only for non-empty data, UTF-8 encoded to match the JSON
                // content type; otherwise the POST goes out with no body.
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                outputStream.close();
            }

            // Connect with url and return the response code
            connection.connect();
            // Blocks until the status line arrives; the response body is never read.
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            return responseCode;

        } catch (Throwable e) {
            // Catching Throwable means errors as well as exceptions end up returning 0.
            e.printStackTrace();
        }

        return 0;
    }
}
