/*
 * Wraps the system location service. It picks a provider once, seeds the position from the last
 * known fix, and registers itself for updates, forwarding every callback to the listener given to
 * StartWithListener. Start and Stop can be called again to resume or pause updates with the same
 * listener. GetAddress turns any coordinates into address text through the platform Geocoder,
 * independent of the stored fix.
 */
package com.fendaren.utility;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Keeps the last fix in latitude and longitude and hands every fix on to the listener, after
 * the fields are set.
 */
public class osLocationManager implements LocationListener {
	/**
	 * Both stay 0 when no fix is known at construction.
	 */
	public double latitude = 0;
	public double longitude = 0;

	private final LocationManager locationManager;
	private final Geocoder geocoder;
	private final String provider;
	private LocationListener listener;

	public osLocationManager(Context context, Criteria criteria) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context);
		// true limits the choice to enabled providers. null means none fits, and GPS is then used
		// even if it is off.
		String bestProvider = locationManager.getBestProvider(criteria, true);
		provider = bestProvider != null ? bestProvider : LocationManager.GPS_PROVIDER;
		// This is null when the provider has never had a fix.
		Location last = locationManager.getLastKnownLocation(provider);
		if (last != null) {
			latitude = last.getLatitude();
			longitude = last.getLongitude();
		}
	}

	public void StartWithListener(LocationListener listener, int minTime, int minDistance) {
		this.listener = listener;
		// The listener is stored before registering, because the update callbacks use it.
		Start(minTime, minDistance);
	}

	public void Start(int minTime, int minDistance) {
		// minTime is in milliseconds and minDistance in metres, as requestLocationUpdates takes
		// them. Registering this object again replaces its earlier request.
		locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
	}

	public void Stop() {
		locationManager.removeUpdates(this);
	}

	// The address lines of the geocoder's first result, one a line; empty where there is none.
	public String GetAddress(double latitude, double longitude) {
		String address = "";
		try {
			// Only one result is asked for. A geocoder that throws, for example with no backend
			// available, leaves the text empty.
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			// getMaxAddressLineIndex is -1 when the address has no lines, and then nothing is
			// added.
			if (addresses != null && !addresses.isEmpty())
				for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
					address += addresses.get(0).getAddressLine(i) + "\n";
		} catch (Exception e) {
		}
		// trim drops the newline after the last line, giving for example "Marienplatz 1\nMunich".
		return address.trim();
	}

	@Override
	public void onLocationChanged(Location location) {
		// The fields are set before forwarding, so the listener can read the new position from
		// them.
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		listener.onLocationChanged(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// These callbacks use the listener without a check, so one must have been set through
		// StartWithListener before updates arrive.
		listener.onProviderDisabled(provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		listener.onProviderEnabled(provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		listener.onStatusChanged(provider, status, extras);
	}
}
