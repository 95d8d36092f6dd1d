/*
 * Plain holder for the latitude and longitude of one fix, filled through its setters by
 * LocationHelper.onLocationChanged.
 */
package com.belrero.locmap.model;

/**
 * A location fix as LocationHelper reports it.
 */
public class LocationMDL {
	private double latitude;
	private double longitude;
	private String addrStr;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
