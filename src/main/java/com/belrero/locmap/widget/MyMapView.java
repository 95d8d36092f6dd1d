/*
 * Places marker icons on a blank FrameLayout by projecting each marker's coordinates against the
 * centre point at the current zoom. addOverlay fills markers and markerViews as parallel lists, so
 * a shared index ties a tapped view to its MarkerMDL. The centre and zoom setters call
 * requestLayout, and onLayout then re-places every marker and the info window. onDestroy drops all
 * views and state; the other lifecycle methods do nothing.
 */
package com.belrero.locmap.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.belrero.locmap.model.MarkerMDL;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图控件（高德地图替身）：不画底图，只按中心点和缩放级别把标点摆成可点击的图标，
 * 点击标点时回调 OnMarkerClickListener，返回的 View 作为信息窗显示在标点上方。
 */
public class MyMapView extends FrameLayout {
	private double centerLat = 22.817;	//默认中心：南宁
	private double centerLng = 108.366;
	private float zoom = 15;
	private final List<MarkerMDL> markers = new ArrayList<MarkerMDL>();
	private final List<ImageView> markerViews = new ArrayList<ImageView>();	//与 markers 下标一一对应
	private OnMarkerClickListener markerClickListener;
	private OnClickListener markerViewClick;	//initListener 之后标点才响应点击
	private View infoWindow;
	private MarkerMDL infoMarker;

	public interface OnMarkerClickListener {
		/**
		 * @return 信息窗内容，null 表示不显示
		 */
		View onMarkerClick(MarkerMDL markerInfo, int index, String title);
	}

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void initListener() {
		markerViewClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ImageView keeps View's identity equals, so this finds the tapped view itself.
				int index = markerViews.indexOf(v);
				if (markerClickListener != null) {
					MarkerMDL marker = markers.get(index);
					// A null view from the listener just removes any shown info window.
					showInfoWindow(marker, markerClickListener.onMarkerClick(marker, index, marker.getTitle()));
				}
			}
		};
		// Markers added earlier get the listener here; later ones get it in addOverlay.
		for (ImageView view : markerViews) {
			view.setOnClickListener(markerViewClick);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		removeAllViews();
		markers.clear();
		markerViews.clear();
		infoWindow = null;
		infoMarker = null;
	}

	/**
	 * 移动地图中心到该点
	 */
	public void animateMapStatusNew(double lat, double lng) {
		centerLat = lat;
		centerLng = lng;
		requestLayout();
	}

	/**
	 * 添加标点
	 */
	public MarkerMDL addOverlay(double lat, double lng, int icon) {
		MarkerMDL marker = new MarkerMDL(lat, lng, icon);
		ImageView view = new ImageView(getContext());
		view.setImageBitmap(markerOptions(marker).getIcon().getBitmap());
		// This is null before initListener runs, so until then a tap does nothing.
		view.setOnClickListener(markerViewClick);
		markers.add(marker);
		markerViews.add(view);
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return marker;
	}

	public void setIcon(MarkerMDL marker, int icon) {
		marker.setIcon(icon);
		markerViews.get(markers.indexOf(marker)).setImageBitmap(markerOptions(marker).getIcon().getBitmap());
	}

	public void zoomUp(float delta) {
		zoom = Math.min(zoom + delta, 19);
		requestLayout();
	}

	public void zoomDown(float delta) {
		zoom = Math.max(zoom - delta, 3);
		requestLayout();
	}

	private MarkerOptions markerOptions(MarkerMDL marker) {
		return new TestMarker.MyMarkerBuilder(getContext()).addIcon(marker.getIcon())
				.addPoint(new LatLng(marker.getLatitude(), marker.getLongitude())).build().getMyMarkerOption();
	}

	private void showInfoWindow(MarkerMDL marker, View view) {
		if (infoWindow != null) {
			removeView(infoWindow);
		}
		infoWindow = view;
		infoMarker = marker;
		if (view != null) {
			addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < markers.size(); i++) {
			place(markerViews.get(i), markers.get(i), 0);
		}
		if (infoWindow != null) {
			// Lifted by the icon's measured height so that the window sits above the icon rather
			// than on it.
			place(infoWindow, infoMarker, markerViews.get(markers.indexOf(infoMarker)).getMeasuredHeight());
		}
	}

	/**
	 * 墨卡托投影：视图底边中点落在坐标处，above 为再向上让出的像素
	 */
	private void place(View view, MarkerMDL marker, int above) {
		// At zoom 15 this is 256*32768/360, about 23302 px per degree; zoomUp and zoomDown keep
		// zoom between 3 and 19.
		double scale = 256 * Math.pow(2, zoom) / 360;	//每经度像素数
		int w = view.getMeasuredWidth();
		int h = view.getMeasuredHeight();
		// A marker 0.001° east of centre at zoom 15 lands about 23 px right of the middle, less
		// half its width so that it is centred.
		int x = (int) (getWidth() / 2 + (marker.getLongitude() - centerLng) * scale) - w / 2;
		// Screen y grows downward, so northward offsets are subtracted, and the view's bottom edge
		// ends on the point.
		int y = (int) (getHeight() / 2 - (mercator(marker.getLatitude()) - mercator(centerLat)) * scale) - h - above;
		view.layout(x, y, x + w, y + h);
	}

	private static double mercator(double lat) {
		// Computes ln(tan(π/4 + φ/2)) in degrees, which is 0 at the equator and close to the
		// latitude near it, so x and y share one scale.
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
	}
}
