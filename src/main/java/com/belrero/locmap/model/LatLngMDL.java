package com.belrero.locmap.model;

/**
 * A point. The first constructor argument is kept as the latitude, the second as the longitude.
 */
public class LatLngMDL {
	private double latitude;
	private double longitude;

	public LatLngMDL(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
