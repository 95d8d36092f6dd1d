/*
 * Exercises CardListActivity in both modes chosen by its isFromMainActivity extra. With true it
 * lists the account's cards, pages further cards in on scroll, filters by plate on search and
 * opens a card's bill. With false it works as a picker that hands the tapped card back. cardsOf
 * and addCards build the screen's first page and extra server cards from the test server's State.
 * rows, row and rowText read data rows through the adapter, skipping header and footer views.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.model.CardMDL;

import org.junit.Test;

import java.util.ArrayList;

import standin.server.State;

public class CardListTest extends AppTest {

    /** The account's cards as the home screen hands them on: page 1 of getCardList. */
    static ArrayList<CardMDL> cardsOf(String custMastId) {
        // Stops at ten to match the first page. With the three seeded cards plus addCards(10) the
        // screen starts with 10 rows and must page in the other 3.
        ArrayList<CardMDL> list = new ArrayList<>();
        for (State.Card c : server().state().cardsOf(custMastId)) {
            if (list.size() == 10) break;
            CardMDL m = new CardMDL();
            m.setCardMastId(c.cardMastId);
            m.setCardNo(c.cardNo);
            m.setCustName(c.custName);
            m.setCarLicense(c.carLicense);
            m.setCarType(c.carType);
            m.setCardTypeStr(c.typeText());
            m.setCardStopTypeStr(c.stopType);
            // Chip balance is turned into yuan text by State.yuan.
            m.setCardAmount(State.yuan(c.chipBalance));
            list.add(m);
        }
        return list;
    }

    /** Gives account 2001 n more stored-value cards (plates 桂A900..), 13 in all for n = 10. */
    static void addCards(int n) {
        // Runs under the server's lock. %02d gives numbers ending 0900 to 0909, master ids 390 to
        // 399 and plates 桂A900 to 桂A909, so index 9 yields the 桂A909 card the paging test looks
        // for.
        synchronized (server()) {
            for (int i = 0; i < n; i++) {
                State.Card c = new State.Card();
                c.cardNo = String.format("450122012200000009%02d", i);
                c.cardMastId = "39" + i;
                c.custMastId = "2001";
                c.custName = "张伟";
                c.carLicense = "桂A90" + i;
                c.carType = "1";
                server().state().cards.put(c.cardNo, c);
            }
        }
    }

    static Bundle cardExtras(String fromMain, ArrayList<CardMDL> cards) {
        Bundle b = new Bundle();
        b.putString("isFromMainActivity", fromMain);
        b.putSerializable("cardMDLList", cards);
        return b;
    }

    static int rows(ListView l) {
        // Data rows only: adapter count minus header and footer views, or 0 before an adapter is
        // set.
        return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    static View row(ListView l, int i) {
        // Offsets by the header count so i is a data index; each call builds a fresh view with
        // nothing recycled.
        return l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
    }

    static String rowText(ListView l, int i, int id) {
        return ((TextView) row(l, i).findViewById(id)).getText().toString();
    }

    /** Scrolls down to the end, as a user does, until the list holds n rows. */
    static void awaitRows(ListView l, int n) throws Exception {
        // Each poll scrolls down one list height once rows exist, which lets the screen load more.
        // It succeeds only at exactly n rows, so overshooting never matches.
        await(() -> {
            if (rows(l) > 0) l.scrollListBy(l.getHeight());
            return rows(l) == n;
        });
    }


    private static void search(CardListActivity screen, String q) {
        // The screen filters when the search IME action fires, so the action is sent after the
        // text is typed.
        type(screen, R.id.cardInfo_search, q);
        ((TextView) screen.findViewById(R.id.cardInfo_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void myCardsAreListedSearchedByPlateAndOpenTheirBill() throws Exception {
        loginAs("13800138001");
        CardListActivity screen = start(CardListActivity.class, cardExtras("true", cardsOf("2001")));
        ListView list = screen.findViewById(R.id.listview);
        assertEquals(3, rows(list));
        assertEquals("4501 **** **** **** 0011", rowText(list, 0, R.id.tvCardno));
        assertEquals("桂A12345", rowText(list, 0, R.id.tvPlate));
        assertEquals("八桂行卡储值卡", rowText(list, 0, R.id.tvType));
        assertEquals("八桂行卡记账卡", rowText(list, 2, R.id.tvType));

        // Search filters mdlsAll, so the test waits for all three cards to be there. 6B7 matches
        // one plate, 桂B none, and an empty query restores all three.
        await(() -> screen.mdlsAll.size() == 3);
        search(screen, "6B7");
        assertEquals(1, rows(list));
        assertEquals("桂A6B789", rowText(list, 0, R.id.tvPlate));
        search(screen, "桂B");
        assertEquals(0, rows(list));
        search(screen, "");
        assertEquals(3, rows(list));

        // Row 1's detail link opens AccountDetailActivity with the card number under carNo, the
        // plate under name and the card model under mdl.
        row(list, 1).findViewById(R.id.tvDetail).performClick();
        Intent bill = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountDetailActivity.class.getName(), bill.getComponent().getClassName());
        assertEquals("45012201190000000029", bill.getStringExtra("carNo"));
        assertEquals("桂A6B789", bill.getStringExtra("name"));
        assertEquals("45012201190000000029", ((CardMDL) bill.getSerializableExtra("mdl")).getCardNo());
    }

    @Test
    public void cardsPastTheFirstPageLoadOnScrollAndAreFoundBySearch() throws Exception {
        addCards(10);
        loginAs("13800138001");
        CardListActivity screen = start(CardListActivity.class, cardExtras("true", cardsOf("2001")));
        ListView list = screen.findViewById(R.id.listview);
        awaitRows(list, 13);
        assertEquals("桂A909", rowText(list, 12, R.id.tvPlate));

        // The thirteenth card must have reached mdlsAll before search can find it.
        await(() -> screen.mdlsAll.size() == 13);
        search(screen, "A909");
        assertEquals(1, rows(list));
        assertEquals("4501 **** **** **** 0909", rowText(list, 0, R.id.tvCardno));
    }

    @Test
    public void asAPickerATappedCardIsHandedBack() throws Exception {
        loginAs("13800138001");
        // With false the screen is a picker: tapping row 2 finishes with RESULT_OK and returns the
        // card number, plate and holder name in the *_return extras.
        CardListActivity screen = start(CardListActivity.class, cardExtras("false", cardsOf("2001")));
        row(screen.findViewById(R.id.listview), 2).findViewById(R.id.rl_bg).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent back = shadowOf(screen).getResultIntent();
        assertEquals("45012301190000000037", back.getStringExtra("cardNo_return"));
        assertEquals("桂AD2468", back.getStringExtra("carNo_return"));
        assertEquals("张伟", back.getStringExtra("custName_return"));
    }
}
