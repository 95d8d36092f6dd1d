/*
 * Seeds extra cards, logs in and opens the card list, checking that scrolling pages in every card.
 * It then opens the first card's passage details and checks this month's passages and total.
 * Finally it switches to the previous month through the title popup. Expected rows are read from
 * the server's own passages, so the checks follow whatever times the seed gave them.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.CardListTest.addCards;
import static com.belrero.gxetc.ui.CardListTest.awaitRows;
import static com.belrero.gxetc.ui.CardListTest.cardExtras;
import static com.belrero.gxetc.ui.CardListTest.cardsOf;
import static com.belrero.gxetc.ui.CardListTest.row;
import static com.belrero.gxetc.ui.CardListTest.rowText;
import static com.belrero.gxetc.ui.CardListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.YearMonth;

import standin.server.State;

public class TollPassagesTest extends AppTest {

    @Test
    public void moreCardsLoadOnScrollAndACardListsItsPassagesMonthByMonth() throws Exception {
        // Thirteen rows means the account's three cards plus these ten. The list only reaches that
        // count once paging has loaded them all.
        addCards(10);
        loginAs("13800138001");
        PassListActivity cards = start(PassListActivity.class, cardExtras("true", cardsOf("2001")));
        ListView cardList = cards.findViewById(R.id.listview);
        awaitRows(cardList, 13);
        assertEquals("桂A909", rowText(cardList, 12, R.id.tvPlate));

        row(cardList, 0).findViewById(R.id.tvDetail).performClick();
        PassDetailActivity passages = follow(cards, PassDetailActivity.class);
        ListView list = passages.findViewById(R.id.listview);
        YearMonth now = YearMonth.now();
        assertEquals(now.getMonthValue() + "月通行明细", text(passages, R.id.tvTitle));
        assertEquals("4501 **** **** **** 0011", text(passages, R.id.tvCardno));
        assertEquals("桂A12345", text(passages, R.id.tvPlate));
        await(() -> "113.00".equals(text(passages, R.id.tvTotal)));
        assertEquals(3, rows(list));
        // Picks the passage of that card with exit G72003 and an exit time in this month; the last
        // match wins. If none matches, p stays null and the next line throws.
        State.Passage p = null;
        for (State.Passage x : server().state().passages) {
            if (x.cardNo.equals("45012201190000000011") && x.ex.equals("G72003") && x.exTime.startsWith(now.toString())) p = x;
        }
        assertEquals("入站：南宁北   " + p.enTime, rowText(list, 0, R.id.tvEnter));
        assertEquals("出站：黎塘   " + p.exTime, rowText(list, 0, R.id.tvExit));
        assertEquals("结算时间：" + p.clearDate, rowText(list, 0, R.id.tvClearDate));
        assertEquals("45.00元", rowText(list, 0, R.id.tvMoney));

        click(passages, R.id.tvTitle);
        ListView months = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        // Popup position 1 is the month before this one, as the title check below shows; position
        // 0 is the current month.
        months.performItemClick(months.getAdapter().getView(1, null, months), 1, 1);
        assertEquals(now.minusMonths(1).getMonthValue() + "月通行明细", text(passages, R.id.tvTitle));
        await(() -> "851.00".equals(text(passages, R.id.tvTotal)));
        // Eleven passages total 851.00 for last month. Row 10, the last one, is the oldest,
        // entered on the 3rd.
        awaitRows(list, 11);
        assertEquals("99.00元", rowText(list, 0, R.id.tvMoney));
        assertEquals("入站：南宁北   " + now.minusMonths(1) + "-03 08:10:00", rowText(list, 10, R.id.tvEnter));
    }
}
