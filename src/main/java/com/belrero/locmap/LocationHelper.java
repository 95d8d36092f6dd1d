/*
 * Wraps LocationManager as a process-wide singleton. openLocation checks that the provider is on,
 * reports the last known fix at once if there is one, then registers for updates on the main
 * looper; closeLocation unregisters. Fixes and failures go to the listener set last, and nothing
 * is reported while it is null.
 */
package com.belrero.locmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.belrero.locmap.model.LocOptionMDL;
import com.belrero.locmap.model.LocationMDL;

/**
 * Delivers location fixes from Android's LocationManager to one listener; each
 * setLocationListener replaces the one before.
 */
public class LocationHelper implements LocationListener {
	private static LocationHelper instance;
	private final LocationManager manager;
	private Locationlistener listener;

	public interface Locationlistener {
		void locationComplete(LocationMDL mlocation);

		void locationFail(String msg);
	}

	private LocationHelper(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized LocationHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so that the singleton does not hold an activity.
			instance = new LocationHelper(context.getApplicationContext());
		}
		return instance;
	}

	public void setLocationListener(Locationlistener listener) {
		this.listener = listener;
	}

	public void openLocation() {
		openLocation(new LocOptionMDL());
	}

	@SuppressLint("MissingPermission")
	public void openLocation(LocOptionMDL option) {
		try {
			if (!manager.isProviderEnabled(option.provider)) {
				fail("location provider " + option.provider + " is off");
				return;
			}
			Location last = manager.getLastKnownLocation(option.provider);
			if (last != null) {
				// Delivered by a direct call before updates start, so the listener may get a fix
				// immediately.
				onLocationChanged(last);
			}
			// The minimum distance is 0, so only option.interval spaces the updates (2000 ms by
			// default), and callbacks arrive on the main thread.
			manager.requestLocationUpdates(option.provider, option.interval, 0, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			// A missing location permission lands here and is reported as a failure.
			fail(e.getMessage());
		}
	}

	public void closeLocation() {
		manager.removeUpdates(this);
	}

	private void fail(String msg) {
		if (listener != null) {
			listener.locationFail(msg);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LocationMDL mdl = new LocationMDL();
		mdl.setLatitude(location.getLatitude());
		mdl.setLongitude(location.getLongitude());
		if (listener != null) {
			listener.locationComplete(mdl);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		fail("location provider " + provider + " is off");
	}
}
