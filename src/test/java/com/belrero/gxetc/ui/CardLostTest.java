/*
 * Checks the lost-card report started from a MyCardAdapter row. The row's tvLost button opens
 * CardLostActivity, and a correct pay password marks the server card 挂失中. After that, both the row
 * and a reopened report screen show the pending state. myCardRow builds the adapter row inside a
 * bare host Activity, and reportFromRow follows the intent its button starts.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.CardListTest.cardsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.MyCardAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CardLostTest extends AppTest {
    private static final String CARD = "45012201190000000011";

    /** Row i of the account's cards as MyCardAdapter shows them in a host screen. */
    private static View myCardRow(Activity host, int i) {
        // A new adapter is built on each call from the current server cards, so after a report the
        // row shows the changed stop type.
        return new MyCardAdapter(host, cardsOf("2001")).getView(i, null, new FrameLayout(host));
    }

    private static Dialog tips() {
        // Picks the shown dialog that has a tvMsg view, skipping any other dialog, and returns
        // null while there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.tvMsg) != null) return d;
        return null;
    }

    private static CardLostActivity reportFromRow(int i) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        myCardRow(host, i).findViewById(R.id.tvLost).performClick();
        return follow(host, CardLostActivity.class);
    }

    @Test
    public void aCardReportedLostFromItsRowIsStopped() throws Exception {
        loginAs("13800138001");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("挂失", ((TextView) myCardRow(host, 0).findViewById(R.id.tvLost)).getText().toString());
        CardLostActivity screen = reportFromRow(0);
        assertEquals("4501 **** **** **** 0011", text(screen, R.id.tvCardNo));
        assertEquals("50.00元", text(screen, R.id.tvMoney));
        assertEquals("储值卡", text(screen, R.id.tvType));
        assertEquals("桂A12345", text(screen, R.id.tvPlate));
        // Before a report the status block is hidden; once reported, the reopened screen shows it
        // and hides the send button and password field.
        assertFalse(shown(screen, R.id.llStatus));

        type(screen, R.id.etPass, "123456");
        type(screen, R.id.etRemark, "卡片遗失");
        click(screen, R.id.btnSend);
        await(() -> tips() != null);
        Dialog tips = tips();
        assertEquals("已申请挂失！\n 客服人员会尽快为您办理。", ((TextView) tips.findViewById(R.id.tvMsg)).getText().toString());
        assertEquals("挂失中", server().state().cards.get(CARD).stopType);
        tips.findViewById(R.id.yes).performClick();
        assertTrue(screen.isFinishing());

        assertEquals("挂失中", ((TextView) myCardRow(host, 0).findViewById(R.id.tvLost)).getText().toString());
        CardLostActivity again = reportFromRow(0);
        assertTrue(shown(again, R.id.llStatus));
        assertFalse(shown(again, R.id.btnSend));
        assertFalse(shown(again, R.id.llPass));
    }

    @Test
    public void theReportNeedsTheRightPayPassword() throws Exception {
        loginAs("13800138001");
        CardLostActivity screen = reportFromRow(0);
        // An empty password is refused with a toast before anything is sent.
        click(screen, R.id.btnSend);
        assertEquals("请输入支付密码", toast());
        // A wrong password reaches the server, which leaves the card 未挂失 and the screen open.
        type(screen, R.id.etPass, "654321");
        click(screen, R.id.btnSend);
        await(() -> "支付密码错误".equals(toast()));
        assertEquals("未挂失", server().state().cards.get(CARD).stopType);
        assertFalse(screen.isFinishing());
    }
}
