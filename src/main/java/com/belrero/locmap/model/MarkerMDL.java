/*
 * Holds a marker's position, fixed at construction, and its icon, which MyMapView.setIcon changes
 * before redrawing. Since equals is not overridden, MyMapView finds a marker in its list by
 * identity.
 */
package com.belrero.locmap.model;

/**
 * 地图上的一个标点。MyMapView.addOverlay 返回它，点击回调交回同一个实例。
 */
public class MarkerMDL {
	private double latitude;
	private double longitude;
	private int icon;	//图标资源ID
	private String title;	//标题，addOverlay 不设置，为 null

	public MarkerMDL(double latitude, double longitude, int icon) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.icon = icon;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}
}
