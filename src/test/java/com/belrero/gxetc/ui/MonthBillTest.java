/*
 * Checks the monthly bill screen of card 0011, opened from a card row. The screen shows the
 * month's tolls, loads and counts and pages through its passages. assertBill takes the expected
 * totals from BILLS, indexed by how many months back, and finds the newest passage of that month
 * in the server's state to check the first row. Other cases switch months through a popup, and
 * show a card the server refuses and a session ended on the server.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.CardListTest.awaitRows;
import static com.belrero.gxetc.ui.CardListTest.cardExtras;
import static com.belrero.gxetc.ui.CardListTest.cardsOf;
import static com.belrero.gxetc.ui.CardListTest.row;
import static com.belrero.gxetc.ui.CardListTest.rowText;
import static com.belrero.gxetc.ui.CardListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.CardMDL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.YearMonth;

import standin.server.State;

public class MonthBillTest extends AppTest {
    /**
     * The full number of card 0011, used to pick its passages out of the server's state.
     */
    private static final String CARD = "45012201190000000011";

    /** Card 0011's bill by months back (seed): tolls, passages, loads, load count; newest passage's stations and fee. */
    private static final String[][] BILLS = {null,
            {"851.00", "11", "200.00", "1", "南宁北", "柳州", "99.00元"},
            {"342.00", "2", "100.00", "1", "桂林", "南宁北", "171.00元"},
            {"0.00", "0", "0.00", "0"}};

    private static AccountDetailActivity openBill() {
        // The card list of account 2001; tapping the detail of its first row opens that card's
        // bill.
        CardListActivity cards = start(CardListActivity.class, cardExtras("true", cardsOf("2001")));
        row(cards.findViewById(R.id.listview), 0).findViewById(R.id.tvDetail).performClick();
        return follow(cards, AccountDetailActivity.class);
    }

    /** The bill screen as a card row opens it. */
    private static AccountDetailActivity billOf(CardMDL card) {
        // The same card number, licence and card model that a card row passes.
        Bundle extras = new Bundle();
        extras.putString("carNo", card.getCardNo());
        extras.putString("name", card.getCarLicense());
        extras.putSerializable("mdl", card);
        return start(AccountDetailActivity.class, extras);
    }

    private static void assertBill(AccountDetailActivity bill, int monthsBack) throws Exception {
        String[] b = BILLS[monthsBack];
        // YearMonth prints as year-month, so the string works as a prefix of the passages' exit
        // times.
        String month = YearMonth.now().minusMonths(monthsBack).toString();
        ListView list = bill.findViewById(R.id.listview);
        int n = Integer.parseInt(b[1]);
        // Waits for the passage-count text and, in a month with passages, for a first row whose
        // exit lies in that month, so rows from the previous month can't pass. In an empty month
        // it waits for an empty list.
        await(() -> text(bill, R.id.tv_cost_number).equals("通行次数：" + b[1] + "次")
                && (n == 0 ? rows(list) == 0 : rows(list) > 0 && rowText(list, 0, R.id.tvExit).contains(month)));
        // Then waits until all n passages of the month have been paged in.
        awaitRows(list, n);
        assertEquals(YearMonth.now().minusMonths(monthsBack).getMonthValue() + "月账单", text(bill, R.id.tvTitle));
        assertEquals(b[0], text(bill, R.id.tv_cost_money));
        assertEquals(b[2], text(bill, R.id.tv_charge_money));
        assertEquals("充值次数：" + b[3] + "次", text(bill, R.id.tv_charge_number));
        if (n == 0) return;
        State.Passage newest = null;
        // The newest passage is the card's passage in that month with the greatest exit time,
        // compared as strings.
        for (State.Passage p : server().state().passages) {
            if (p.cardNo.equals(CARD) && p.exTime.startsWith(month) && (newest == null || p.exTime.compareTo(newest.exTime) > 0)) newest = p;
        }
        assertEquals("入站：" + b[4] + "   " + newest.enTime, rowText(list, 0, R.id.tvEnter));
        assertEquals("出站：" + b[5] + "   " + newest.exTime, rowText(list, 0, R.id.tvExit));
        assertEquals("结算时间：" + newest.clearDate, rowText(list, 0, R.id.tvClearDate));
        assertEquals(b[6], rowText(list, 0, R.id.tvMoney));
    }

    @Test
    public void aCardsBillShowsTheMonthsTollsAndLoadsAndPagesItsPassages() throws Exception {
        loginAs("13800138001");
        AccountDetailActivity bill = openBill();
        assertEquals("4501 **** **** **** 0011", text(bill, R.id.tv_card_number));
        assertEquals("桂A12345", text(bill, R.id.tv_car_number));
        // On the first two days of a month the bill is checked two months back, otherwise one; on
        // the 2nd back is 2, on the 15th it is 1.
        int back = LocalDate.now().getDayOfMonth() <= 2 ? 2 : 1;
        assertBill(bill, back);

        click(bill, R.id.tvTitle);
        PopupWindow months = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(months.isShowing());
        ListView choices = months.getContentView().findViewById(R.id.listview);
        // Picking choice 1 in the month popup must load the bill one month further back.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        assertBill(bill, back + 1);
    }

    @Test
    public void aRefusedBillShowsDashesAndAnEndedSessionAsksToLogIn() throws Exception {
        loginAs("13800138001");
        // The server refuses account 2002's card, so the totals show dashes, the count text is
        // empty and no rows are listed.
        AccountDetailActivity bill = billOf(cardsOf("2002").get(0));
        await(() -> "卡号不存在".equals(toast()));
        assertEquals("--", text(bill, R.id.tv_cost_money));
        assertEquals("--", text(bill, R.id.tv_charge_money));
        assertEquals("", text(bill, R.id.tv_cost_number));
        assertEquals(0, rows(bill.findViewById(R.id.listview)));

        // Starting a new session on the server leaves the app's token stale. Opening a bill then
        // clears the user, shows the expired toast and the confirm dialog, and loads no count.
        server().state().newSession(server().state().userByMobile("13800138001"));
        AccountDetailActivity stale = billOf(cardsOf("2001").get(0));
        await(() -> CurrApplication.user == null);
        assertEquals("账号已过期，请重新登录", toast());
        assertTrue(com.belrero.gstbaselib.util.DialogHelper.comfirmDialog.isShowing());
        assertEquals("", text(stale, R.id.tv_cost_number));
    }
}
