/*
 * Checks the outlet search screen, which needs a position before it searches. With
 * CurrApplication.mlocation set, it shows a list filtered by outlet type. Clicking a type tab or
 * the search icon reloads the list, and the test learns that the reply has arrived by counting
 * adapter change notifications. Without a position, it shows a toast, hides the list and sends no
 * query to the server.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.locmap.model.LocationMDL;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OutletSearchTest extends AppTest {

    /**
     * Sets the shared position, then starts the screen. The list becoming visible marks the first
     * load, which shows the first type.
     */
    private static NetworkSearchActivity searchAroundHere() throws Exception {
        LocationMDL here = new LocationMDL();
        here.setLatitude(22.817);
        here.setLongitude(108.385);
        CurrApplication.mlocation = here;
        NetworkSearchActivity screen = start(NetworkSearchActivity.class);
        await(() -> shown(screen, R.id.listview));
        return screen;
    }

    private static List<String> names(NetworkSearchActivity screen) {
        ListView list = screen.findViewById(R.id.listview);
        List<String> names = new ArrayList<>();
        // Footer views are excluded, so only outlet rows are named.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    /** Clicks the view and returns the rows once the reply has been shown. */
    private static List<String> namesAfterClick(NetworkSearchActivity screen, int id) throws Exception {
        ListView list = screen.findViewById(R.id.listview);
        // A one-element array lets the anonymous observer increment a counter; a plain local int
        // cannot be changed from inside it.
        int[] changes = {0};
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        };
        // The observer is registered before the click, so a reply that arrives quickly is not
        // missed.
        list.getAdapter().registerDataSetObserver(observer);
        click(screen, id);
        // Any change notification after the click counts as the reply having been applied to the
        // adapter.
        await(() -> changes[0] > 0);
        // Unregistering keeps later calls counting from zero, and leaves no observer on the
        // adapter.
        list.getAdapter().unregisterDataSetObserver(observer);
        return names(screen);
    }

    @Test
    public void eachTypeFilterListsOnlyItsOutletsNearestFirst() throws Exception {
        NetworkSearchActivity screen = searchAroundHere();
        assertEquals(Arrays.asList("南宁民族大道营业厅-自营网点", "南宁琅东营业厅-自营网点", "南宁安吉营业厅-自营网点",
                "南宁北收费站服务点-自营网点", "柳州东环营业厅-自营网点", "桂林七星营业厅-自营网点"), names(screen));
        assertEquals(Arrays.asList("建设银行南宁分行-合作网点", "工商银行南宁朝阳支行-合作网点", "邮储银行南宁良庆支行-合作网点",
                "农业银行南宁江南支行-合作网点"), namesAfterClick(screen, R.id.ll_item2));
        assertEquals(Arrays.asList("三塘服务区网点", "五合服务区网点"), namesAfterClick(screen, R.id.ll_item4));
        // The third type holds no outlets near here, so its list is empty.
        assertTrue(namesAfterClick(screen, R.id.ll_item3).isEmpty());
    }

    @Test
    public void aKeywordSearchesNamesAndAddressesOfAllTypesAndNoMatchLeavesTheListEmpty() throws Exception {
        NetworkSearchActivity screen = searchAroundHere();
        type(screen, R.id.tv_search, "青秀区");
        // The keyword matches outlets of two types, in nearest-first order.
        assertEquals(Arrays.asList("南宁民族大道营业厅-自营网点", "建设银行南宁分行-合作网点", "南宁琅东营业厅-自营网点"),
                namesAfterClick(screen, R.id.iv_search));
        type(screen, R.id.tv_search, "北京");
        assertTrue(namesAfterClick(screen, R.id.iv_search).isEmpty());
        // A search with no match still leaves the list shown, just empty.
        assertTrue(shown(screen, R.id.listview));
        type(screen, R.id.tv_search, "");
        // An empty keyword is rejected with a toast before any request, so no wait is needed.
        click(screen, R.id.iv_search);
        assertEquals("请输入搜索内容", toast());
    }

    @Test
    public void withoutAFixNothingIsSearched() {
        NetworkSearchActivity screen = start(NetworkSearchActivity.class);
        assertEquals("正在定位，请稍后再试...", toast());
        assertFalse(shown(screen, R.id.listview));
        assertNull(server().state().lastSpot);
    }
}
