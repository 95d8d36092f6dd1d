/*
 * Checks the nearby-outlet list. Rows arrive ten to a page, sorted by distance, and selecting the
 * last row loads the next page. Tapping a row opens the detail screen with the outlet serialized
 * under "mdl". Distances are compared as meters after the row text is parsed, since a row may show
 * them in m or km.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.NetworkMDL;
import com.belrero.locmap.model.LocationMDL;

import org.junit.Test;

public class OutletListTest extends AppTest {

    /**
     * Uses a freshly inflated row for the position; the id must be a TextView in the row layout.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Converts the row's distance text to meters: "1.5km" gives 1.5 * 1000 = 1500.0, and "320m"
     * gives 320.0. Text with any other unit or extra characters makes parseDouble throw.
     */
    private static double meters(String distance) {
        return distance.endsWith("km") ? Double.parseDouble(distance.replace("km", "")) * 1000 : Double.parseDouble(distance.replace("m", ""));
    }

    @Test
    public void nearbyOutletsComeNearestFirstTenAPageAndARowOpensItsDetail() throws Exception {
        LocationMDL here = new LocationMDL();
        here.setLatitude(22.817);
        here.setLongitude(108.385);
        CurrApplication.mlocation = here;
        NetwordNearListActivity screen = start(NetwordNearListActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        // Exactly ten real rows, footers excluded, mark a complete first page.
        await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 10);

        assertEquals("南宁民族大道营业厅-自营网点", row(list, 0, R.id.tv_name));
        assertEquals("南宁市青秀区民族大道136号", row(list, 0, R.id.tv_address));
        assertEquals("建设银行南宁分行-合作网点", row(list, 1, R.id.tv_name));
        // Selecting the last row of the first page is what triggers the next load. The wait
        // expects 12 rows, so the second page adds only two.
        list.setSelection(9);
        await(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);
        ListAdapter rows = list.getAdapter();
        for (int i = 1; i < 12; i++) {
            // Each distance must be no smaller than the one above it, including across the page
            // boundary at rows 9 and 10. On failure, the message is the offending row's text.
            assertTrue(row(list, i, R.id.tv_dis), meters(row(list, i - 1, R.id.tv_dis)) <= meters(row(list, i, R.id.tv_dis)));
        }
        assertEquals("桂林七星营业厅-自营网点", row(list, 11, R.id.tv_name));

        // Position 1 is the second-nearest outlet, which the assertions below expect to carry id
        // 503.
        list.performItemClick(rows.getView(1, null, list), 1, 1);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(NetworkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("503", ((NetworkMDL) detail.getSerializableExtra("mdl")).businessPointId);
    }
}
