// Stand-in for AMap's AMapNavi: records each drive-route request and reports success (or failure without start/end) to its listener; no routing, no network.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMapNavi {
    private static AMapNavi instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapNaviListener listener;
    private List<NaviLatLng> startPoints = Collections.emptyList();
    private List<NaviLatLng> endPoints = Collections.emptyList();
    private List<NaviLatLng> wayPoints = Collections.emptyList();
    private int strategy;

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) instance = new AMapNavi();
        return instance;
    }

    public void setAMapNaviListener(AMapNaviListener listener) {
        this.listener = listener;
    }

    /** Keeps copies of the points; the listener hears the outcome on the main thread. Returns whether the request was taken. */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        this.startPoints = copy(from);
        this.endPoints = copy(to);
        this.wayPoints = copy(wayPoints);
        this.strategy = strategy;
        final boolean ok = !startPoints.isEmpty() && !endPoints.isEmpty();
        main.post(() -> {
            if (listener == null) return;
            if (ok) listener.onCalculateRouteSuccess();
            else listener.onCalculateRouteFailure(-1); // -1: start or end point missing
        });
        return ok;
    }

    private static List<NaviLatLng> copy(List<NaviLatLng> points) {
        return points == null ? Collections.<NaviLatLng>emptyList() : Collections.unmodifiableList(new ArrayList<>(points));
    }

    public List<NaviLatLng> getStartPoints() {
        return startPoints;
    }

    public List<NaviLatLng> getEndPoints() {
        return endPoints;
    }

    public List<NaviLatLng> getWayPoints() {
        return wayPoints;
    }

    public int getStrategy() {
        return strategy;
    }
}
