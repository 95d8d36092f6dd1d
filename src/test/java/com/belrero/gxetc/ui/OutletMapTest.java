/*
 * Drives the outlet map screen with a simulated location fix. With permission granted and GPS on,
 * the fix makes the screen query the server around a spot, add one marker child per outlet in the
 * order of map.list, and show the nearest outlet in its info panel. Tapping a marker selects that
 * outlet, and the panel then opens its detail. With GPS off the screen offers the location
 * settings; with permission denied it loads nothing and refuses navigation. The helpers read the
 * activity's markers and list fields directly, so they only work after outlets have loaded.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.model.NetworkMDL;
import com.belrero.locmap.widget.MyMapView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


public class OutletMapTest extends AppTest {

    /**
     * Robolectric's shadow of this service is used both to enable providers and to deliver
     * simulated fixes.
     */
    private static LocationManager locations() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    /**
     * Grants both fine and coarse location on the application shadow; the tests call this before
     * starting the screen.
     */
    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Android counts a Location as complete only with a nonzero time among other fields, so the
     * fix is stamped with the current time.
     */
    private static Location fix() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.817);
        here.setLongitude(108.385);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    /**
     * Finds the outlet's index in map.list and returns the drawable resource id of the marker at
     * that index. An unknown id throws from indexOf.
     */
    private static int iconOf(NetworkMapActivity map, String outletId) {
        return map.markers.get(indexOf(map, outletId)).getIcon();
    }

    /** Markers are the map's children in the order of the outlets they show. */
    private static int indexOf(NetworkMapActivity map, String outletId) {
        // A linear scan that returns the first match; an outlet with a null businessPointId would
        // throw here.
        for (int i = 0; i < map.list.size(); i++) {
            if (map.list.get(i).businessPointId.equals(outletId)) return i;
        }
        throw new AssertionError("no marker for outlet " + outletId);
    }

    @Test
    public void outletsAroundTheFixAreMarkedByTypeAndATappedMarkerOpensItsDetail() throws Exception {
        grantLocation();
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NetworkMapActivity map = start(NetworkMapActivity.class);
        // The fix is delivered only after the screen has started, so it reaches whatever listener
        // the screen registered.
        shadowOf(locations()).simulateLocation(fix());
        MyMapView mapView = map.findViewById(R.id.myMapView_new);
        await(() -> mapView.getChildCount() > 0);

        // lastSpot holds longitude first, then latitude. The queried spot lies 108.3915 − 108.385
        // = 0.0065 east and 22.823 − 22.817 = 0.006 north of the fix, within a tolerance of
        // 0.0005.
        assertEquals(108.3915, server().state().lastSpot[0], 0.0005);
        assertEquals(22.823, server().state().lastSpot[1], 0.0005);
        // Ten markers, matching the ten-per-page count the list screen uses.
        assertEquals(10, mapView.getChildCount());
        assertEquals("南宁民族大道营业厅-自营网点", text(map, R.id.tv_name));
        assertEquals("南宁市青秀区民族大道136号", text(map, R.id.tv_address));
        assertTrue(text(map, R.id.tv_dis), text(map, R.id.tv_dis).matches("距离您约 \\d+m"));
        // Icons follow outlet type: 501 gets the self icon, 503 the bank icon and 507 the other
        // icon.
        assertEquals(R.drawable.ic_network_marker_self, iconOf(map, "501"));
        assertEquals(R.drawable.ic_network_marker_bank, iconOf(map, "503"));
        assertEquals(R.drawable.ic_network_marker_other, iconOf(map, "507"));

        mapView.getChildAt(indexOf(map, "503")).performClick();
        assertEquals("建设银行南宁分行-合作网点", text(map, R.id.tv_name));
        assertEquals("南宁市青秀区金浦路22号", text(map, R.id.tv_address));
        // Once tapped, the marker swaps its type icon for the chosen one.
        assertEquals(R.drawable.ic_network_marker_choose, iconOf(map, "503"));
        click(map, R.id.rl_detail);
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(NetworkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("503", ((NetworkMDL) detail.getSerializableExtra("mdl")).businessPointId);

        // Each click queues one intent, and getNextStartedActivity consumes them in order, so each
        // assertion reads the intent its own click started.
        click(map, R.id.btn_list);
        assertEquals(NetwordNearListActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        click(map, R.id.tv_search);
        assertEquals(NetworkSearchActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withGpsOffTheMapOffersTheLocationSettings() {
        grantLocation();
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        NetworkMapActivity map = start(NetworkMapActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // With GPS off, a toast appears alongside the dialog.
        assertEquals("若打开GPS功能，可以精准定位", toast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the button click posted, so the settings intent
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The settings screen is started for a result under request code 10.
        assertEquals(10, settings.requestCode);
    }

    @Test
    public void withoutLocationPermissionNothingLoadsAndNavigationIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NetworkMapActivity map = start(NetworkMapActivity.class);
        // The permission fragment is found by its tag and answered by hand with two denials,
        // standing in for the system dialog.
        RxPermissions.PermissionFragment asked = (RxPermissions.PermissionFragment) map.getFragmentManager().findFragmentByTag("RxPermissionsStandIn");
        asked.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("请到设置开启应用权限", toast());
        // A fix that arrives after the refusal must still add no markers and send no query to the
        // server.
        shadowOf(locations()).simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((MyMapView) map.findViewById(R.id.myMapView_new)).getChildCount());
        assertNull(server().state().lastSpot);
        // Without a fix, navigation is refused with a toast rather than starting a route.
        click(map, R.id.rl_navi);
        assertEquals("定位失败，无法导航", toast());
    }
}
