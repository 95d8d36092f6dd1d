/*
 * Robolectric tests of invoicing, run against the simulated server. InvoiceListActivity lists the
 * user's five purchases. Tapping an issued one downloads and shows its PDF, and tapping an
 * uninvoiced one opens InvoiceInfoActivity for the buyer's details. A successful submit changes
 * the server's State.InvoiceItem records and stores the buyer profile, which later forms read
 * back. Helpers open the list and wait for its rows, tap a row and let the main looper run, look
 * up items on the server, read the saved profile, and choose the company buyer type.
 */
package com.belrero.gxetc.ui;

import static com.belrero.gxetc.ui.CardListTest.row;
import static com.belrero.gxetc.ui.CardListTest.rowText;
import static com.belrero.gxetc.ui.CardListTest.rows;
import static com.belrero.gxetc.ui.TransactionHistoryTest.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.liulishuo.okdownload.OkDownloadProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.State;

public class InvoiceTest extends AppTest {

    private static InvoiceListActivity openList() throws Exception {
        InvoiceListActivity screen = start(InvoiceListActivity.class);
        pause(300);
        await(() -> rows(screen.findViewById(R.id.listView)) == 5);
        return screen;
    }

    private static void tap(ListView list, int i) {
        // The row view, the position and the id are all passed as i, and idling the looper runs
        // whatever the click posted.
        list.performItemClick(row(list, i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static State.InvoiceItem item(String billid) {
        for (State.InvoiceItem i : server().state().invoiceItems) if (i.billid.equals(billid)) return i;
        return null;
    }

    /** The buyer profile the server keeps for the user, as JSON text ("" while none is saved). */
    private static String savedProfile() throws Exception {
        // The user's invoiceInfo field is read by name through reflection. When nothing is saved
        // yet, "" is returned, so a contains check fails and an await keeps polling instead of
        // throwing.
        Object info = State.User.class.getField("invoiceInfo").get(server().state().users.get("1001"));
        return info == null ? "" : info.toString();
    }

    private static void chooseCompany(InvoiceInfoActivity form) {
        click(form, R.id.ll_user_type);
        ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        // Item 1 of the buyer-type popup is the company type, which the form then shows as "企业".
        // The row view is built from the adapter because performItemClick needs one.
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
    }

    @Test
    public void purchasesAreListedAndAnIssuedInvoiceDownloadsAndShows() throws Exception {
        loginAs("13800138001");
        InvoiceListActivity screen = openList();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals("八桂行卡", rowText(list, 0, R.id.tv_title));
        assertEquals("桂A12345", rowText(list, 0, R.id.tv_car_no));
        assertEquals("¥50元", rowText(list, 0, R.id.tv_money));
        assertEquals("电子标签", rowText(list, 1, R.id.tv_title));
        assertEquals("¥198元", rowText(list, 1, R.id.tv_money));

        // Row 3's invoice is still being issued, so tapping it shows only a toast. Row 2 is
        // issued, and tapping it starts the detail page with a URL that ends in its invoice id.
        tap(list, 3);
        await(() -> "发票开具中,请稍后重试".equals(toast()));
        tap(list, 2);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).peekNextStartedActivity();
        assertTrue(next.getStringExtra("url").endsWith("order/invoice/pdf?id=0450021000123"));

        Robolectric.setupContentProvider(OkDownloadProvider.class); // Android starts the download library's provider with the app
        InvoiceDetailActivity pdf = follow(screen, InvoiceDetailActivity.class);
        PDFView view = pdf.findViewById(R.id.pdfView);
        await(() -> view.getFile() != null);
        assertEquals("0450021000123.pdf", view.getFile().getName());
        // ISO_8859_1 maps every byte to one character, so the PDF bytes become a string without
        // decoding errors and can be searched for the header and the text.
        String content = new String(Files.readAllBytes(view.getFile().toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF") && content.contains("Electronic invoice 0450021000123"));
        assertEquals("发票保存路径：\n" + view.getFile().getAbsolutePath(), text(pdf, R.id.savePath));
        assertFalse(pdf.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void checkedPurchasesAreInvoicedTogether() throws Exception {
        loginAs("13800138001");
        InvoiceListActivity screen = openList();
        ListView list = screen.findViewById(R.id.listView);
        // Step one switches the list to multiple selection, and only uninvoiced rows show a
        // checkbox. Row 0 shows one and the issued row 2 does not. Going on with nothing checked
        // is refused.
        click(screen, R.id.ll_step_one);
        assertTrue(shown(screen, R.id.ll_step_two));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.checkBox).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.checkBox).getVisibility());
        click(screen, R.id.btn_step_2);
        assertEquals("请选择需要开票的商品", toast());

        View stepTwo = screen.findViewById(R.id.ll_step_two);
        ((CheckBox) stepTwo.findViewById(R.id.checkBox)).performClick();
        assertEquals("248.0元", ((TextView) stepTwo.findViewById(R.id.tv_money)).getText().toString());
        click(screen, R.id.btn_step_2);
        Intent next = shadowOf(screen).peekNextStartedActivity();
        assertEquals("2001", next.getStringExtra("custMastId"));
        assertEquals("O3001", next.getStringExtra("obuMastIds"));
        assertEquals("3001", next.getStringExtra("cardMastIds"));
        InvoiceInfoActivity form = follow(screen, InvoiceInfoActivity.class);
        assertEquals("248.0元", text(form, R.id.tv_money));
        assertEquals("电子标签 * 1; 八桂行卡 * 1;", text(form, R.id.tv_number));
        assertEquals("个人/非企业单位", text(form, R.id.tv_user_type));
        type(form, R.id.et_invoice_title, "张伟");
        type(form, R.id.et_email, "zhangwei@example.com");
        click(form, R.id.btn_next);
        await(() -> shown(form, R.id.view_tips_success));
        assertFalse(shown(form, R.id.sv_invoice));
        // After a joint submit both items move from state "2" to "1" and carry the title and a
        // non-empty invoice number.
        for (String billid : new String[]{"B9001", "B9002"}) {
            assertEquals("1", item(billid).state);
            assertEquals("张伟", item(billid).title);
            assertFalse(item(billid).invoiceNo.isEmpty());
        }
        click(form, R.id.btn_view_tip_success_next);
        assertTrue(form.isFinishing());
    }

    @Test
    public void companyBuyerDetailsAreSavedAndReadBackForTheNextInvoice() throws Exception {
        loginAs("13800138001");
        InvoiceListActivity screen = openList();
        ListView list = screen.findViewById(R.id.listView);
        tap(list, 0);
        InvoiceInfoActivity form = follow(screen, InvoiceInfoActivity.class);
        assertEquals("50元", text(form, R.id.tv_money));
        assertEquals("八桂行卡 * 1", text(form, R.id.tv_number));
        chooseCompany(form);
        assertEquals("企业", text(form, R.id.tv_user_type));
        assertTrue(shown(form, R.id.ll_identification_no));
        type(form, R.id.et_invoice_title, "南宁顺风科技有限公司");
        type(form, R.id.et_identification_no, "91450100MA5K12345X");
        type(form, R.id.et_email, "fp@shunfeng.com");
        click(form, R.id.btn_next);
        await(() -> shown(form, R.id.view_tips_success));
        assertEquals("91450100MA5K12345X", item("B9001").taxNo);
        // The profile is stored after the success view appears, so the test waits for it rather
        // than reading it right away.
        await(() -> savedProfile().contains("南宁顺风科技有限公司"));

        tap(list, 1);
        // The extras for the second item are kept so that a third form can be opened later with
        // the same input.
        Bundle forB9002 = shadowOf(screen).peekNextStartedActivity().getExtras();
        InvoiceInfoActivity second = follow(screen, InvoiceInfoActivity.class);
        // The second form fills itself from the saved company profile, so it shows the title,
        // type, tax number and email without any typing.
        await(() -> "南宁顺风科技有限公司".equals(text(second, R.id.et_invoice_title)));
        assertEquals("企业", text(second, R.id.tv_user_type));
        assertEquals("91450100MA5K12345X", text(second, R.id.et_identification_no));
        assertEquals("fp@shunfeng.com", text(second, R.id.et_email));
        assertTrue(shown(second, R.id.ll_identification));
        type(second, R.id.et_phone, "0771-5561111");
        type(second, R.id.et_address, "南宁市青秀区民族大道100号");
        type(second, R.id.et_bank, "建设银行南宁分行");
        type(second, R.id.et_bank_no, "45001604251050001234");
        click(second, R.id.btn_next);
        await(() -> shown(second, R.id.view_tips_success));
        assertEquals("1", item("B9002").state);
        await(() -> savedProfile().contains("\"bankno\":\"45001604251050001234\""));
        assertTrue(savedProfile().contains("\"mobile\":\"0771-5561111\""));

        // A new form for the same item reads back the bank, phone and address fields saved by the
        // second submit.
        InvoiceInfoActivity third = start(InvoiceInfoActivity.class, forB9002);
        await(() -> "0771-5561111".equals(text(third, R.id.et_phone)));
        assertEquals("45001604251050001234", text(third, R.id.et_bank_no));
        assertEquals("建设银行南宁分行", text(third, R.id.et_bank));
        assertEquals("南宁市青秀区民族大道100号", text(third, R.id.et_address));
    }

    @Test
    public void theFormChecksTheBuyerAndTheServerRefusesGoodsAlreadyInvoiced() throws Exception {
        loginAs("13800138001");
        InvoiceListActivity screen = openList();
        ListView list = screen.findViewById(R.id.listView);
        tap(list, 0);
        InvoiceInfoActivity form = follow(screen, InvoiceInfoActivity.class);
        // Two forms are opened for the same item. The second one is submitted after the first has
        // invoiced the item, and the server refuses it.
        tap(list, 0);
        InvoiceInfoActivity stale = follow(screen, InvoiceInfoActivity.class);

        click(form, R.id.btn_next);
        assertEquals("请输入发票抬头", toast());
        type(form, R.id.et_invoice_title, "张伟");
        click(form, R.id.btn_next);
        assertEquals("请输入推送邮箱", toast());
        type(form, R.id.et_email, "zhangwei@example");
        click(form, R.id.btn_next);
        assertEquals("请输入正确的邮箱格式", toast());
        type(form, R.id.et_email, "zhangwei@example.com");
        chooseCompany(form);
        click(form, R.id.btn_next);
        assertEquals("请输入纳税人识别号", toast());
        // This number has 13 characters, so the length rule refuses it, while the 15-character
        // number below is accepted.
        type(form, R.id.et_identification_no, "9145010012345");
        click(form, R.id.btn_next);
        assertEquals("请输入15/18/20位纳税人识别号", toast());
        assertFalse(shown(form, R.id.view_tips_success) || shown(form, R.id.view_tips_failed));
        // Failed checks never reach the server, so the item still has state "2" and no result view
        // is shown.
        assertEquals("2", item("B9001").state);

        type(form, R.id.et_identification_no, "914501001234567");
        click(form, R.id.btn_next);
        await(() -> shown(form, R.id.view_tips_success));
        type(stale, R.id.et_invoice_title, "张伟");
        type(stale, R.id.et_email, "zhangwei@example.com");
        click(stale, R.id.btn_next);
        await(() -> shown(stale, R.id.view_tips_failed));
        assertEquals("没有可开票的商品,请返回重试", text(stale, R.id.tv_invoice_failed));
        // The refused submit leaves the tax number from the first, successful submit unchanged.
        assertEquals("914501001234567", item("B9001").taxNo);
    }
}
