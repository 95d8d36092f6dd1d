/*
 * Starts AMap driving navigation between two coordinates: a single shared instance asks the
 * AMapNavi engine to plan a route, and a static listener, registered when that instance is first
 * created, opens NaviActivity once planning succeeds. Whether the trip is simulated travels
 * through the static mIsEmulatorNavi flag, which the listener copies into the intent when the
 * result arrives. A later call made before then overwrites the flag. The context from the first
 * getInstance call serves every later engine call and activity start.
 */
package com.belrero.locmap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.belrero.locmap.model.LatLngMDL;

import java.util.ArrayList;

public class NaviHelper {
	private static NaviHelper naviHelper;
	/**
	 * Static and set only on first creation; later getInstance calls passing another context leave
	 * it unchanged.
	 */
	private static Context context;
	private NaviLatLng mNaviStart;
	private NaviLatLng mNaviEnd;
	private ArrayList<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
	private ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
	/**
	 * Static so the static listener can read the mode set by the most recent navi or emulatorNavi
	 * call.
	 */
	private static boolean mIsEmulatorNavi=false;
	private NaviHelper(Context con){
		context=con;
	}
	public static NaviHelper getInstance(Context context){
		if(naviHelper==null){
			naviHelper=new NaviHelper(context);
			// The listener is attached only here, once; afterwards every call returns the same
			// object whatever context it passes.
			AMapNavi.getInstance(context).setAMapNaviListener(aMapNaviListener);
		}
		return naviHelper;
	}
	
	/**
	 * 计算驾车路线，成功后打开导航界面
	 * @param strategy 路径规划策略
	 */
	public void navi(double mStartLat, double mStartLng,double mEndLat, double mEndLng,int strategy){
		mNaviStart = new NaviLatLng(mStartLat, mStartLng);
		mNaviEnd = new NaviLatLng(mEndLat, mEndLng);
		// The member lists receive the one new point for this request and are cleared after it, so
		// the next call starts from empty; waypoints are passed as null.
		mStartPoints.add(mNaviStart);
		mEndPoints.add(mNaviEnd);
		mIsEmulatorNavi=false;
		// The outcome is reported through aMapNaviListener, which reads mIsEmulatorNavi at that
		// moment.
		AMapNavi.getInstance(context).calculateDriveRoute(mStartPoints,mEndPoints,null,strategy);
		mStartPoints.clear();
		mEndPoints.clear();
	}
	
	public void navi(ArrayList<LatLngMDL> startList, ArrayList<LatLngMDL> endList,int strategy) {
	}
	
	public void emulatorNavi(double mStartLat, double mStartLng,double mEndLat, double mEndLng,int strategy){
		mNaviStart = new NaviLatLng(mStartLat, mStartLng);
		mNaviEnd = new NaviLatLng(mEndLat, mEndLng);
		mStartPoints.add(mNaviStart);
		mEndPoints.add(mNaviEnd);
		// Same request as navi; only the flag differs, so the opened screen gets the simulated
		// mode.
		mIsEmulatorNavi=true;
		AMapNavi.getInstance(context).calculateDriveRoute(mStartPoints,mEndPoints,null,strategy);
		mStartPoints.clear();
		mEndPoints.clear();
	}

	public void emulatorNavi(ArrayList<LatLngMDL> startList, ArrayList<LatLngMDL> endList,int strategy) {
	}

	/**
	 * Static because getInstance registers it before any instance exists; only
	 * onCalculateRouteSuccess has a body.
	 */
	static AMapNaviListener aMapNaviListener = new AMapNaviListener() {
		@Override
		public void onCalculateRouteSuccess() {
			Intent intent = new Intent(context, NaviActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("mIsEmulatorNavi", mIsEmulatorNavi);
			intent.putExtras(bundle);
			// Needed because context may be an application context, from which starting an
			// activity without this flag fails.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		@Override
		public void onArriveDestination() {
		}

		@Override
		public void onGetNavigationText(int type, String text) {
		}

		@Override
		public void onInitNaviFailure() {
		}

		@Override
		public void onInitNaviSuccess() {
		}

		@Override
		public void onStartNavi(int type) {
		}

		@Override
		@Deprecated
		public void OnUpdateTrafficFacility(
				AMapNaviTrafficFacilityInfo info) {
		}

		@Override
		public void hideCross() {
		}

		@Override
		public void hideLaneInfo() {
		}

		// A failed plan opens nothing and reports nothing to the caller.
		@Override
		public void onCalculateRouteFailure(int errorCode) {
			
		}

		@Override
		public void onEndEmulatorNavi() {
		}

		@Override
		public void onGpsOpenStatus(boolean enabled) {
		}

		@Override
		public void onLocationChange(AMapNaviLocation location) {
		}

		@Override
		public void onNaviInfoUpdate(NaviInfo info) {
		}

		@Override
		@Deprecated
		public void onNaviInfoUpdated(AMapNaviInfo info) {
		}

		@Override
		public void onReCalculateRouteForTrafficJam() {
		}

		@Override
		public void onReCalculateRouteForYaw() {
		}

		@Override
		public void showCross(AMapNaviCross cross) {
		}

		@Override
		public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {
		}

		@Override
		public void onArrivedWayPoint(int wayPointIndex) {
		}

		@Override
		public void updateCameraInfo(AMapNaviCameraInfo[] cameraInfos) {
		}

		@Override
		public void onServiceAreaUpdate(AMapServiceAreaInfo[] serviceAreaInfos) {
		}

		@Override
		public void notifyParallelRoad(int parallelRoadType) {
		}

		@Override
		public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
		}

		@Override
		public void updateAimlessModeCongestionInfo(
				AimLessModeCongestionInfo info) {
		}

		@Override
		public void updateAimlessModeStatistics(AimLessModeStat stat) {
		}

		@Override
		public void onTrafficStatusUpdate() {
		}

		@Override
		@Deprecated
		public void OnUpdateTrafficFacility(TrafficFacilityInfo info) {
		}

		@Override
		public void onPlayRing(int type) {
		}

		@Override
		public void onCalculateMultipleRoutesSuccess(int[] routeIds) {
		}
	};
}
