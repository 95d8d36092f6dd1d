package com.belrero.locmap.model;

/**
 * Options of a location request: the provider and the least time between fixes.
 */
public class LocOptionMDL {
	public String provider = android.location.LocationManager.GPS_PROVIDER;
	public long interval = 2000;
}
