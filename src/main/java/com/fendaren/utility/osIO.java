/*
 * GPS can only be checked here, since its settings page has to be opened for the user, whereas
 * WiFi is switched on in code. CallBGURL sends one request off the main thread and discards the
 * answer.
 */
package com.fendaren.utility;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.fendaren.gpsarea_free.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Turns on what the app needs at start and calls the background address.
 */
public class osIO {
	// An app cannot switch GPS on itself, so the user is sent to the location settings.
	public static void TurnOnGPS(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public static void TurnOnWiFi(Context context) {
		// Asking for the WiFi service through the application context keeps the manager from
		// holding on to the passed activity.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(true);
	}

	// Requests the bg_url setting with the app code appended, on a background thread. Any failure
	// is ignored.
	public static void CallBGURL(Context context, final String appCode) {
		// The address is read on the caller's thread before the worker starts. The code is
		// URL-encoded so that any character fits into the address.
		final String url = context.getString(R.string.bg_url);
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url + URLEncoder.encode(appCode, "UTF-8"))
						.openConnection();
					// Asking for the response code is what sends the request; the body is never
					// read.
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
				}
			}
		}).start();
	}
}
