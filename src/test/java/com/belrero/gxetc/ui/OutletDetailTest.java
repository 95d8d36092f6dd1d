/*
 * Checks the outlet detail screen in two ways. Opened from the first row of the nearby list, it
 * must show the server's fields with their labels, plus the same distance the row showed, and
 * tapping the phone starts a dial intent. Opened with a serialized outlet the server does not
 * know, it reports that the outlet is gone and refuses to dial. The shared static
 * CurrApplication.mlocation is set before the list starts, giving it a position to measure from.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.NetworkMDL;
import com.belrero.locmap.model.LocationMDL;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OutletDetailTest extends AppTest {

    @Test
    public void theNearestOutletShowsItsNameAddressHoursPhoneAndDistanceAndDialsItsPhone() throws Exception {
        LocationMDL here = new LocationMDL();
        here.setLatitude(22.817);
        here.setLongitude(108.385);
        CurrApplication.mlocation = here;
        NetwordNearListActivity nearby = start(NetwordNearListActivity.class);
        ListView list = nearby.findViewById(R.id.listView);
        // Footer views count toward getCount, so the list holds real rows only once the count
        // exceeds the footer count.
        await(() -> list.getAdapter().getCount() > list.getFooterViewsCount());
        // The row's distance text is kept so the detail screen can be checked against exactly what
        // the list showed.
        String distance = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_dis)).getText().toString();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // The intent the list started is replayed into a real activity build, so the detail screen
        // receives the same extras the list put in it.
        NetworkDetailActivity screen = Robolectric.buildActivity(NetworkDetailActivity.class, shadowOf(nearby).getNextStartedActivity()).setup().get();
        await(() -> text(screen, R.id.tv_name).length() > 0);
        assertEquals("南宁民族大道营业厅", text(screen, R.id.tv_name));
        assertEquals("联系地址：南宁市青秀区民族大道136号", text(screen, R.id.tv_address));
        assertEquals("营业时间：08:30-17:30", text(screen, R.id.tv_time));
        assertEquals("联系电话：0771-5561234", text(screen, R.id.tv_phone));
        assertEquals("网点类型：自营网点", text(screen, R.id.tv_type));
        // The detail screen is expected to prefix the row's own distance text, so both screens
        // must measure from the same stored location.
        assertEquals("距离您约 " + distance, text(screen, R.id.tv_dis));

        click(screen, R.id.tv_phone);
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0771-5561234", dial.getDataString());
    }

    @Test
    public void anOutletTheServerNoLongerHasIsReportedAndHasNoPhone() throws Exception {
        NetworkMDL gone = new NetworkMDL();
        // Only the id and name are set; the server holds no outlet 599, so the screen's lookup of
        // the rest fails.
        gone.businessPointId = "599";
        gone.businessPointName = "已撤销网点";
        Bundle extras = new Bundle();
        extras.putSerializable("mdl", gone);
        NetworkDetailActivity screen = start(NetworkDetailActivity.class, extras);
        await(() -> "网点不存在".equals(toast()));
        click(screen, R.id.tv_phone);
        assertEquals("暂无联系方式", toast());
        // A null here means the phone tap started no activity at all.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
