/*
 * Checks the NFC-capable phone list screen. With a logged-in user it fills a list, and its confirm
 * button shows a dialog with this device's brand, model and release. Without a login it shows a
 * login prompt and leaves the list empty. The cell helper builds each row fresh from the adapter,
 * so a read does not depend on which rows the ListView has laid out.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;

import org.junit.Test;

public class NfcPhoneListTest extends AppTest {

    /**
     * Passing null as convertView makes the adapter inflate a new row for position i, so any
     * position can be read, even one off screen. The id must name a TextView in the row layout, or
     * the cast throws.
     */
    private static String cell(NFCAcceptActivity screen, int i, int id) {
        ListView list = (ListView) screen.findViewById(R.id.listView);
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void thePhonesThatReadAndTopUpCardsAreListed() throws Exception {
        loginAs("13800138001");
        NFCAcceptActivity screen = start(NFCAcceptActivity.class);
        // The total line is the wait condition because the rows only fill in after the screen
        // starts; reading cells before it would find an empty adapter.
        await(() -> text(screen, R.id.tv_total).equals("总计支持手机：3种"));
        assertEquals("支持NFC的机型", text(screen, R.id.tvBaseTitle));
        assertEquals("华为", cell(screen, 0, R.id.tv_brand));
        assertEquals("Mate 30", cell(screen, 0, R.id.tv_model));
        assertEquals("Android 10", cell(screen, 0, R.id.tv_androidVersion));
        assertEquals("是", cell(screen, 2, R.id.tv_readCard));
        // Row 2 is expected to leave the recharge column as an empty string rather than showing a
        // negative word.
        assertEquals("", cell(screen, 2, R.id.tv_recharge));

        click(screen, R.id.btn_ok);
        assertTrue(DialogHelper.comfirmDialog.isShowing());
        TextView msg = (TextView) DialogHelper.comfirmDialog.findViewById(R.id.tv_comfirm_msg);
        assertEquals("手机品牌: " + Build.BRAND + "\n手机型号: " + Build.MODEL + "\n系统版本: " + Build.VERSION.RELEASE, msg.getText().toString());
    }

    @Test
    public void withoutLoginTheListAsksToLogInFirst() throws Exception {
        // Clearing the static dialog first means the assertion below can only pass if starting the
        // screen creates a new dialog, not one left over from an earlier test.
        DialogHelper.comfirmDialog = null;
        NFCAcceptActivity screen = start(NFCAcceptActivity.class);
        assertTrue(DialogHelper.comfirmDialog.isShowing());
        assertEquals("请先登录账号", ((TextView) DialogHelper.comfirmDialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        assertEquals(0, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
