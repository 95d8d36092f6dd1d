/*
 * Drives the two toll-fee screens end to end. Each test opens a screen and waits until the station
 * list has loaded into GlobalData. It then picks the entry and exit stations through the station
 * chooser screen, taps search and checks the fees shown. Station choice lives in static GlobalData
 * fields, so the reset before each test must run before open. The tests also cover the swap
 * button, the refusal of a missing or repeated station, and the class popup of the one-class
 * screen.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.GlobalData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class TollFeeTest extends AppTest {

    @Before
    public void noStationsYet() {
        // These fields are static and can keep an earlier test's stations. Without clearing them,
        // the wait in open would pass at once and an old entry or exit would already be filled in.
        GlobalData.stationMDLs = null;
        GlobalData.start = null;
        GlobalData.end = null;
        GlobalData.chooseStart = false;
        GlobalData.chooseEnd = false;
    }

    /**
     * setup runs the screen through create, start and resume. The method then blocks until the
     * station list is loaded, so a pick never searches an empty chooser.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        ActivityController<T> charge = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
        await(() -> GlobalData.stationMDLs != null);
        return charge;
    }

    /** Taps the station field, searches the chooser for the query, takes the only match and comes back. */
    private static void pick(ActivityController<? extends Activity> charge, int field, String query) throws Exception {
        click(charge.get(), field);
        // getNextStartedActivity removes the intent from the shadow's queue, so the next pick sees
        // only the start its own click makes.
        Intent next = shadowOf(charge.get()).getNextStartedActivity();
        assertEquals(PassChooseStationActivity.class.getName(), next.getComponent().getClassName());
        // The chooser is built from the very intent the tapped field sent, so it gets the same
        // extras that tell it which field it fills.
        PassChooseStationActivity chooser = Robolectric.buildActivity(PassChooseStationActivity.class, next).setup().get();
        ListView list = chooser.findViewById(R.id.listview);
        type(chooser, R.id.input_search_query, query);
        // The search filter must narrow the list to exactly one row. A query matching several
        // stations keeps this wait from ending.
        await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(chooser.isFinishing());
        // The chooser hands back no result here. A pause and resume gives the fee screen its
        // onResume pass, after which the tests expect the picked name in the field.
        charge.pause().resume();
    }

    /**
     * The wait ends on any change of the result text, with no fixed sleep. A second search whose
     * fee equals the old text would keep waiting; at 117 the text changes from 171元 to 342元, so it
     * ends.
     */
    private static void search(Activity charge, int result) throws Exception {
        String before = text(charge, result);
        click(charge, R.id.btnSearch);
        await(() -> !text(charge, result).equals(before));
    }

    @Test
    public void feesOfEveryClassBetweenStationsPickedByPinyinAndName() throws Exception {
        ActivityController<PassChargeActivity_1> controller = open(PassChargeActivity_1.class);
        PassChargeActivity_1 charge = controller.get();
        // The pinyin query and the name query each leave a single station, so both spellings reach
        // the same chooser path.
        pick(controller, R.id.tvEnter, "nanning");
        pick(controller, R.id.tvExit, "柳州");
        assertEquals("南宁北", text(charge, R.id.tvEnter));
        assertEquals("柳州", text(charge, R.id.tvExit));

        search(charge, R.id.tvCar1);
        assertEquals("99元", text(charge, R.id.tvCar1));
        assertEquals("150元", text(charge, R.id.tvCar2));
        assertEquals("198元", text(charge, R.id.tvCar3));
        assertEquals("297元", text(charge, R.id.tvCar4));

        // The swap exchanges both fields and GlobalData.start together, so start now holds the
        // former exit's station and its code.
        click(charge, R.id.ivChange);
        assertEquals("柳州", text(charge, R.id.tvEnter));
        assertEquals("南宁北", text(charge, R.id.tvExit));
        assertEquals("G72005", GlobalData.start.getCode());
    }

    @Test
    public void aMissingOrRepeatedStationGivesNoFee() throws Exception {
        ActivityController<PassChargeActivity_1> controller = open(PassChargeActivity_1.class);
        PassChargeActivity_1 charge = controller.get();
        // With nothing picked, the search stops at the entry check before any request.
        click(charge, R.id.btnSearch);
        assertEquals("请选择入站", toast());
        pick(controller, R.id.tvEnter, "宾阳");
        click(charge, R.id.btnSearch);
        assertEquals("请选择出站", toast());
        // Swapping with only an entry moves it to the exit and leaves the entry at its
        // placeholder, so the next search again asks for an entry.
        click(charge, R.id.ivChange);
        assertEquals("起始站", text(charge, R.id.tvEnter));
        assertEquals("宾阳", text(charge, R.id.tvExit));
        click(charge, R.id.btnSearch);
        assertEquals("请选择入站", toast());

        // Entry and exit are now the same station, picked once by name and once by pinyin. The
        // refusal arrives asynchronously, hence the wait, and the fee cells stay at "--".
        pick(controller, R.id.tvEnter, "binyang");
        click(charge, R.id.btnSearch);
        await(() -> "入站与出站不能相同".equals(toast()));
        assertEquals("--", text(charge, R.id.tvCar1));
    }

    @Test
    public void theOneClassScreenGivesTheFeeOfTheChosenClass() throws Exception {
        ActivityController<PassChargeActivity> controller = open(PassChargeActivity.class);
        PassChargeActivity charge = controller.get();
        pick(controller, R.id.llEnter, "nanning");
        pick(controller, R.id.llExit, "guilin");
        // The default class gives 171元. Choosing class three at 114 doubles it to 342元 on the next
        // search.
        search(charge, R.id.tvMoney);
        assertEquals("171元", text(charge, R.id.tvMoney));

        click(charge, R.id.llType);
        // Reads the popup the class row just opened from the application shadow, since the screen
        // keeps no reference the test can reach.
        PopupWindow classes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        classes.getContentView().findViewById(R.id.tvType3).performClick();
        assertFalse(classes.isShowing());
        assertEquals("三类车", text(charge, R.id.tvType));
        search(charge, R.id.tvMoney);
        assertEquals("342元", text(charge, R.id.tvMoney));
    }
}
