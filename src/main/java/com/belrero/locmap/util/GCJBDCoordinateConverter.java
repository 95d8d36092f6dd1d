/*
 * Converts longitude/latitude pairs between the coordinate systems the method names use: the
 * gcj02/bd09 pair shifts the point and nudges it in polar form, while the wgs84/gcj02 pair adds or
 * subtracts a latitude-scaled offset computed relative to (105, 35). Every method takes longitude
 * first and returns a LatLngMDL built as (lng, lat). The fields are read-only in practice and
 * shared by all methods, so one instance can serve any number of calls.
 */
package com.belrero.locmap.util;

import com.belrero.locmap.model.LatLngMDL;

/**
 * 高德地图和百度地图相互转换的工具类
 */
public class GCJBDCoordinateConverter {
	
	/**
	 * Scales a degree value into the argument of the small sin/cos perturbations used only by the
	 * bd09 pair.
	 */
	double x_PI=Math.PI * 3000.0 / 180.0;//常量
	double PI = 3.14159265358979324;
	double a = 6378245.0;
	double ee = 0.00669342162296594323;
	/**
	 * 高德地图转百度地图格式
	 */
	public  LatLngMDL  gcj02tobd09(double lng, double lat){// 高德坐标
		
		// Converts to polar form, then perturbs the radius and angle slightly before adding the
		// fixed shift. Example: (0, 0) gives z = 0 and theta = 0.000003, so the result is (0.0065,
		// 0.006).
		double z =Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * x_PI); 
		double theta =Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * x_PI); 
		 double bd_lng = z * Math.cos(theta) + 0.0065; 
		 double bd_lat = z * Math.sin(theta) + 0.006; 
		 return new  LatLngMDL(bd_lng, bd_lat);
		}
	 
	/**
	 * 百度地图转高德地图格式
	 */
	public  LatLngMDL  bd09togcj02(double bd_lng, double bd_lat){//百度坐标
		
		// The shift is removed first, and the perturbations are evaluated at the de-shifted point
		// and subtracted.
		double x = bd_lng - 0.0065; 
		double y = bd_lat-0.006; 
		double z =Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_PI); 
		double theta =Math.atan2(y, x) - 0.000003 * Math.cos(x * x_PI); 
		double gg_lng = z * Math.cos(theta);
		double gg_lat = z * Math.sin(theta);
		return new  LatLngMDL(gg_lng, gg_lat);
		}
	public LatLngMDL wgs84togcj02(double lng,double lat) {
		// Both offsets are evaluated relative to (105, 35) and are scaled into degrees below.
		double dLat = transformlat(lng - 105.0, lat - 35.0);
		double dLon = transformlng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		// magic = 1 - ee*sin²(lat). Its powers, the constant a and cos(lat) turn the raw offsets
		// into degree offsets that depend on latitude.
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * PI);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * PI);
		double mgLat = lat + dLat;
		double mgLon = lng + dLon;
		return new LatLngMDL(mgLon, mgLat);
		}
	/**
	 * The offset is computed exactly as in wgs84togcj02, but at the GCJ-02 input point, and then
	 * subtracted.
	 */
	public LatLngMDL gcj02towgs84(double lng,double lat){
		double dLat = transformlat(lng - 105.0, lat - 35.0);
		double dLon = transformlng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * PI);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * PI);
		// 反向偏移，近似还原 WGS84 坐标
		double mgLat = lat - dLat;
		double mgLon = lng - dLon;
		return new LatLngMDL(mgLon, mgLat);
		}

	/**
	 * Takes coordinates already shifted by (105, 35) and returns a polynomial plus three weighted
	 * sine pairs. Using sqrt(abs(x)) keeps the result defined when x is negative.
	 */
	private double transformlat(double x, double y) {
		double x2 = x * 2.0;
		return -100.0 + x2 + y * 3.0 + y * 0.2 * y + 0.1 * x * y + Math.sqrt(Math.abs(x)) * 0.2
				+ (Math.sin(6.0 * x * PI) * 20.0 + Math.sin(x2 * PI) * 20.0) * 2.0 / 3.0
				+ (Math.sin(PI * y) * 20.0 + Math.sin(y / 3.0 * PI) * 40.0) * 2.0 / 3.0
				+ (Math.sin(y / 12.0 * PI) * 160.0 + Math.sin(PI * y / 30.0) * 320.0) * 2.0 / 3.0;
	}

	private double transformlng(double x, double y) {
		double tenth = x * 0.1;
		return x + 300.0 + y * 2.0 + tenth * x + tenth * y + Math.sqrt(Math.abs(x)) * 0.1
				+ (Math.sin(6.0 * x * PI) * 20.0 + Math.sin(x * 2.0 * PI) * 20.0) * 2.0 / 3.0
				+ (Math.sin(PI * x) * 20.0 + Math.sin(x / 3.0 * PI) * 40.0) * 2.0 / 3.0
				+ (Math.sin(x / 12.0 * PI) * 150.0 + Math.sin(x / 30.0 * PI) * 300.0) * 2.0 / 3.0;
	}
}
