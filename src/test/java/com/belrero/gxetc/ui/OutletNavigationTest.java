/*
 * Checks that navigation runs from the user's position to the chosen outlet, both from the map and
 * from the detail screen. Each route is read back from the AMapNavi instance's start points, end
 * points and strategy. The started NaviActivity intent is then built into a real screen, whose end
 * line must show the same end coordinates. The detail screen starts navigation only once
 * CurrApplication.mlocation holds a position.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.NetworkMDL;
import com.belrero.locmap.NaviActivity;
import com.belrero.locmap.model.LocationMDL;
import com.belrero.locmap.widget.MyMapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


public class OutletNavigationTest extends AppTest {

    /**
     * Starts the detail screen with an outlet that carries only its id. It returns once the name
     * shows, meaning the screen has filled in the rest of the outlet for that id.
     */
    private static NetworkDetailActivity detailOf(String outletId) throws Exception {
        NetworkMDL outlet = new NetworkMDL();
        outlet.businessPointId = outletId;
        Bundle extras = new Bundle();
        extras.putSerializable("mdl", outlet);
        NetworkDetailActivity screen = start(NetworkDetailActivity.class, extras);
        await(() -> text(screen, R.id.tv_name).length() > 0);
        return screen;
    }

    /** Opens the route screen that the last navigation started and returns its end point line. */
    private static String routeEnd(Intent navi) {
        assertEquals(NaviActivity.class.getName(), navi.getComponent().getClassName());
        // The default of true makes this fail when the extra is absent, so the intent must set it
        // to false explicitly.
        assertFalse(navi.getBooleanExtra("mIsEmulatorNavi", true));
        NaviActivity screen = Robolectric.buildActivity(NaviActivity.class, navi).setup().get();
        return text(screen, R.id.tv_end);
    }

    @Test
    public void theMapDrivesFromTheFixToTheTappedOutlet() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NetworkMapActivity map = start(NetworkMapActivity.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.817);
        here.setLongitude(108.385);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        MyMapView mapView = map.findViewById(R.id.myMapView_new);
        await(() -> mapView.getChildCount() > 0);
        // Child 1 is the marker for map.list index 1; the name check confirms which outlet that
        // is.
        mapView.getChildAt(1).performClick();
        assertEquals("建设银行南宁分行-合作网点", text(map, R.id.tv_name));

        click(map, R.id.rl_navi);
        AMapNavi navi = AMapNavi.getInstance(map);
        NaviLatLng from = navi.getStartPoints().get(0), to = navi.getEndPoints().get(0);
        // The start point equals the fix to within 1e-9, so the position reaches the route
        // unchanged.
        assertEquals(22.817, from.getLatitude(), 1e-9);
        assertEquals(108.385, from.getLongitude(), 1e-9);
        // The end point is the tapped outlet's coordinates, checked to within 1e-5.
        assertEquals(22.81275, to.getLatitude(), 1e-5);
        assertEquals(108.37354, to.getLongitude(), 1e-5);
        assertEquals(0, navi.getStrategy());
        // The end line is built from the same doubles using Java's default double-to-string
        // format, so the route screen must print them character for character.
        assertEquals("终点：" + to.getLatitude() + "," + to.getLongitude(), routeEnd(shadowOf(map).getNextStartedActivity()));
    }

    @Test
    public void theDetailDrivesToItsOutletOnlyWithAFix() throws Exception {
        // No position has been set yet at this point in the test, and clicking navigate must start
        // nothing.
        NetworkDetailActivity blind = detailOf("501");
        click(blind, R.id.btn_navi);
        assertNull(shadowOf(blind).getNextStartedActivity());

        LocationMDL here = new LocationMDL();
        here.setLatitude(22.817);
        here.setLongitude(108.385);
        CurrApplication.mlocation = here;
        NetworkDetailActivity screen = detailOf("501");
        click(screen, R.id.btn_navi);
        // The end point is outlet 501's coordinates, which the second detail screen loaded before
        // the click.
        NaviLatLng to = AMapNavi.getInstance(screen).getEndPoints().get(0);
        assertEquals(22.81649, to.getLatitude(), 1e-5);
        assertEquals(108.38381, to.getLongitude(), 1e-5);
        // The start latitude is the stored position to within 1e-9.
        assertEquals(22.817, AMapNavi.getInstance(screen).getStartPoints().get(0).getLatitude(), 1e-9);
        assertEquals("终点：" + to.getLatitude() + "," + to.getLongitude(), routeEnd(shadowOf(screen).getNextStartedActivity()));
    }
}
