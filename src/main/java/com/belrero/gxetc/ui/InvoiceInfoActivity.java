/*
 * Collects buyer details for an electronic invoice, prefills them from the user's saved invoice
 * profile and submits an issue request. onCreate binds views and builds the personal/company
 * popup. It then reads customer, card and OBU ids plus money and count from the intent extras and
 * fetches the saved profile. The btn_next handler validates the form according to usertype and
 * calls goNext, which posts the issue request. OnHttpTaskComplete dispatches each response by
 * taskType: a profile fills the form, and an issue result swaps the form for a success or failure
 * panel and then saves the entered details via sendUsrMsg.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.MyInfoMDL;
import com.belrero.gxetc.utils.DialogHelper;
import com.belrero.gxetc.webservice.InvoiceWS;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 开发票
 *
 */
public class InvoiceInfoActivity extends BaseActivity {
    private EditText et_invoice_title, et_identification_no, et_phone, et_address, et_email, et_bank, et_bank_no, et_remark;
    private TextView tv_user_type, tv_number, tv_money, tv_invoice_failed;
    private Button btn_next, btn_view_tip_failed_next, btn_view_tip_success_next;
    private LinearLayout ll_identification,ll_identification_no ,ll_user_type;
    private View view_tip_success, view_tip_failed;
    private ScrollView sv_invoice;
    /**
     * These values match popup positions 0 and 1 and the type code exchanged with the server.
     */
    private final int USER_TYPE_PERSONAL = 0;
    private final int USER_TYPE_COMPANY = 1;
    /**
     * Set by the popup or by the fetched profile; it is sent as a string in both the issue and
     * save requests and decides which fields are validated and sent.
     */
    private int usertype = USER_TYPE_PERSONAL; // 0 代表个人。1 企业

    /**
     * Popup labels; their order must match the position test in initData's callback.
     */
    private List<String> userType = new ArrayList<>();

    private DialogHelper userTypeDialog;
    private MyInfoMDL myInfoMDL;
    /**
     * Id strings from the launching intent, passed unchanged into the issue request.
     */
    private String obuMastIds= null;
    private String cardMastIds= null;
    private String custMastId= null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must bind the views first, because initIntentData writes to them and starts the
        // profile request whose response fills them.
        setBaseContentLayout(R.layout.activity_invoice_info);
        setTitle("开发票");
        initView();
        initData();
        initIntentData();
    }

    private void initView() {
        ll_identification =  (LinearLayout) findViewById(R.id.ll_identification);
        // Both tax-id rows start hidden, matching the default personal type.
        ll_identification.setVisibility(View.GONE);
        ll_identification_no =  (LinearLayout) findViewById(R.id.ll_identification_no);
        ll_identification_no.setVisibility(View.GONE);
        ll_user_type = (LinearLayout)findViewById(R.id.ll_user_type);
        ll_user_type.setOnClickListener(onclickListener);
        sv_invoice = (ScrollView)findViewById(R.id.sv_invoice);
        view_tip_success = findViewById(R.id.view_tips_success);
        view_tip_failed = findViewById(R.id.view_tips_failed);
        // The result panels stay hidden until an issue response arrives.
        view_tip_success.setVisibility(View.GONE);
        view_tip_failed.setVisibility(View.GONE);
        et_invoice_title = (EditText)findViewById(R.id.et_invoice_title);
        et_identification_no = (EditText)findViewById(R.id.et_identification_no);
        et_phone = (EditText)findViewById(R.id.et_phone);
        et_address = (EditText)findViewById(R.id.et_address);
        et_email = (EditText)findViewById(R.id.et_email);
        et_bank = (EditText)findViewById(R.id.et_bank);
        et_bank_no = (EditText)findViewById(R.id.et_bank_no);
        et_remark = (EditText)findViewById(R.id.et_remark);
        tv_user_type = (TextView)findViewById(R.id.tv_user_type);
        tv_invoice_failed = (TextView)findViewById(R.id.tv_invoice_failed);
        tv_number = (TextView)findViewById(R.id.tv_number);
        tv_money = (TextView)findViewById(R.id.tv_money);
        btn_next = (Button)findViewById(R.id.btn_next);
        btn_next.setOnClickListener(onclickListener);
        btn_view_tip_failed_next = (Button)findViewById(R.id.btn_view_tip_failed_next);
        btn_view_tip_failed_next.setOnClickListener(onclickListener);
        btn_view_tip_success_next = (Button)findViewById(R.id.btn_view_tip_success_next);
        btn_view_tip_success_next.setOnClickListener(onclickListener);
    }

    private void initData() {

        userType.add("个人/非企业单位");
        userType.add("企业");
        userTypeDialog = new DialogHelper();
        userTypeDialog.initPopupWindow(this, "发票类别", new DialogHelper.Itemclick() {

            @Override
            public void OnItemClickListener(int position) {
                // A position other than 0 or 1 leaves usertype unchanged, but the labels below are
                // still refreshed for the current value.
                if (position == 0) {
                    usertype = USER_TYPE_PERSONAL;
                } else if (position == 1) {
                    usertype = USER_TYPE_COMPANY;
                }
                if (usertype == USER_TYPE_PERSONAL) {
                    ll_identification.setVisibility(View.GONE);
                    ll_identification_no.setVisibility(View.GONE);
                    tv_user_type.setText("个人/非企业单位");
                }
                // Choosing company shows only the tax-number row and leaves ll_identification as
                // it was; the profile prefill shows it as well.
                if (usertype == USER_TYPE_COMPANY) {
                    tv_user_type.setText("企业");
                    ll_identification_no.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initIntentData(){
        // Expects the launching intent to carry extras; money and number are only displayed.
        Bundle extras = getIntent().getExtras();
        custMastId = extras.getString("custMastId");
        obuMastIds = extras.getString("obuMastIds");
        cardMastIds = extras.getString("cardMastIds");
        tv_money.setText(extras.getString("money"));
        tv_number.setText(extras.getString("number"));
        // The answer arrives in OnHttpTaskComplete tagged getUsrInvoiceInfo.
        getUsrMsg();
    }

    private void goNext(String invoiceTitle,String email,String companyNumber,
                        String phone,String address,String bank,String bankNo,String remark) {
        // With no logged-in user, no request is sent and the login dialog is shown instead.
        if (CurrApplication.user != null) {
            com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "");
            // Address and phone are joined into one field and so are bank and account, so "A" and
            // "B" become "AB"; the goods list is the static goodArrayList from
            // InvoiceListActivity, and the reply is tagged issueElectronicInvoiceNew.
            doAllUrlRequest(InvoiceWS.invoiceNewUrl+"/order/billing/invoice",
                    InvoiceWS.issueElectronicInvoiceNewParams(
                            "",
                            remark,//备注
                            cardMastIds,//保存选中卡的id
                            "",
                            "",
                            "1",
                            "",
                            custMastId,
                            "",
                            getFpqqlsh(),//随机流水号
                            address+phone,//发票地址
                            email,//邮箱
                            invoiceTitle,//发票抬头
                            companyNumber,//购方税号
                            Integer.toString(usertype),//发票类别
                            bank+bankNo,//开户行及账号
                            InvoiceListActivity.goodArrayList,
                            "0",
                            "",
                            obuMastIds,
                            "",
                            "",
                            "",
                            "",
                            "",
                            ""
                    ), InvoiceWS.issueElectronicInvoiceNew);
        } else {
            showLoginDialog();
        }
    }

    private String getFpqqlsh() {
        // (int)(random*9+1) falls in 1..9, so the serial never starts with 0.
        int i = (int) (Math.random()*9 + 1);
        StringBuilder result = new StringBuilder().append(i);
        int ms = UUID.randomUUID().toString().hashCode();
        if (ms < 0) ms = -ms;
        // The absolute hash is zero-padded to 15 digits, and an int has at most 10, so 7 and
        // 123456789 give the 16-character "7000000123456789".
        result.append(String.format("%015d", ms));
        return result.toString();
    }

    /**
     * 保存发票信息
     */
    private void sendUsrMsg() {
        // Reads the fields directly, so for a personal invoice the tax, phone, address and bank
        // fields are saved as typed even though goNext sent blanks for them.
        String type = Integer.toString(usertype);
        String email = et_email.getText().toString();
        String title = et_invoice_title.getText().toString();
        String taxPayerNo = et_identification_no.getText().toString();
        String address = et_address.getText().toString();
        String phone = et_phone.getText().toString();
        String bank = et_bank.getText().toString();
        String bankNo = et_bank_no.getText().toString();
        // Requires CurrApplication.user to be set; the reply, tagged postUsrInvoiceInfo, matches
        // no branch and reaches only the generic result check.
        doRequest(InvoiceWS.url, InvoiceWS.postUsrInvoiceInfoParams(
                CurrApplication.user.getKey(),
                CurrApplication.user.getToken(),type,email,title,taxPayerNo,address,phone,bank,bankNo), InvoiceWS.postUsrInvoiceInfo);
    }

    private void getUsrMsg() {
        com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "");
        // Requires CurrApplication.user to be set, unlike goNext, which checks it.
        doRequest(InvoiceWS.url, InvoiceWS.getUsrInvoiceInfoParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()), InvoiceWS.getUsrInvoiceInfo);
    }

    @Override
    public void OnHttpTaskComplete(String result, String taskType) {
        super.OnHttpTaskComplete(result, taskType);
        // The loading dialog is closed for every response, whichever request it belongs to.
        com.belrero.gstbaselib.util.DialogHelper.endLoading();
        JSONObject JSON_result = JSONObject.parseObject(result);
        // The new issue endpoint reports its outcome in "success" rather than "result".
        if(taskType.equals(InvoiceWS.issueElectronicInvoiceNew)){
            LogUtils.LogError("invoice_dev","开票接口返回："+result);
            if ("true".equals(FastJsonUtils.getString(JSON_result, "success"))) {
                ll_identification.setVisibility(View.GONE);
                sv_invoice.setVisibility(View.GONE);
                view_tip_success.setVisibility(View.VISIBLE);
            } else {
                ll_identification.setVisibility(View.GONE);
                sv_invoice.setVisibility(View.GONE);
                view_tip_failed.setVisibility(View.VISIBLE);
                tv_invoice_failed.setText(JSON_result.getString("stateDesc") + ",请返回重试");
            }

            // Sent after both outcomes, so the form contents become the next prefill.
            sendUsrMsg();
        }
        // Runs for every task type, including the new-issue response above, so any response whose
        // "result" is not "true" toasts its "message".
        if ("true".equals(FastJsonUtils.getString(JSON_result, "result"))) {
            // The older issue response reads its outcome from "state" inside a "result" of "true".
            if(taskType.equals(InvoiceWS.issueElectronicInvoice)){
                if (JSON_result.getString("state").equals("true")) {
                    ll_identification.setVisibility(View.GONE);
                    sv_invoice.setVisibility(View.GONE);
                    view_tip_success.setVisibility(View.VISIBLE);

                } else {
                    ll_identification.setVisibility(View.GONE);
                    sv_invoice.setVisibility(View.GONE);
                    view_tip_failed.setVisibility(View.VISIBLE);
                    tv_invoice_failed.setText(JSON_result.getString("stateDesc") + ",请返回重试");
                }
                sendUsrMsg();
            }
            else if (taskType.equals(InvoiceWS.getUsrInvoiceInfo)) {
                JSONObject jsonObject = JSON_result.getJSONObject("invoiceInfo");
                if (jsonObject != null) {
                    // getIntValue gives 0, personal, when "type" is absent; a value other than 0
                    // or 1 matches neither branch and leaves the labels untouched.
                    usertype = jsonObject.getIntValue("type");
                    if (usertype == USER_TYPE_PERSONAL) {
                        ll_identification.setVisibility(View.GONE);
                        ll_identification_no.setVisibility(View.GONE);
                        tv_user_type.setText("个人/非企业单位");
                    }
                    if (usertype == USER_TYPE_COMPANY) {
                        ll_identification.setVisibility(View.VISIBLE);
                        tv_user_type.setText("企业");
                        ll_identification_no.setVisibility(View.VISIBLE);
                    }
                    et_email.setText(jsonObject.getString("email"));
                    et_invoice_title.setText(jsonObject.getString("title"));
                    et_identification_no.setText(jsonObject.getString("taxPayerNo"));
                    et_phone.setText(jsonObject.getString("phone"));
                    et_bank.setText(jsonObject.getString("bank"));
                    et_bank_no.setText(jsonObject.getString("bankNo"));
                    et_address.setText(jsonObject.getString("address"));
                }
            }
        }else {
            showShortToastCenter(JSON_result.getString("message"));
        }
    }

    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // btn_next checks title, email presence, email format, then for company the tax
            // number's presence and format, stopping with a toast at the first failure.
            switch (v.getId()) {
                case R.id.btn_next:
                    //开票人信息
                    String invoiceTitle = et_invoice_title.getText().toString();//发票抬头
                    String companyNumber = et_identification_no.getText().toString();//纳税人识别号
                    String phone =  et_phone.getText().toString();
                    String address =  et_address.getText().toString();
                    String email = et_email.getText().toString();
                    String bank = et_bank.getText().toString();
                    String bankNo = et_bank_no.getText().toString();
                    String remark = et_remark.getText().toString();
                    if (TextUtils.isEmpty(invoiceTitle)) {
                        showShortToastCenter("请输入发票抬头");
                        return;
                    }
                    if (TextUtils.isEmpty(email)) {
                        showShortToastCenter("请输入推送邮箱");
                        return;
                    }
                    if (!CheckUtil.isEmail(email)) {
                        showShortToastCenter("请输入正确的邮箱格式");
                        return;
                    }
                    if (usertype == USER_TYPE_COMPANY) {
                        if (TextUtils.isEmpty(companyNumber)) {
                            showShortToastCenter("请输入纳税人识别号");
                            return;
                        }
                        if (!CheckUtil.isTaxPayNo(companyNumber)) {
                            showShortToastCenter("请输入15/18/20位纳税人识别号");
                            return;
                        }
                    }
                    // Personal invoices send only title, email and remark; a usertype other than 0
                    // or 1 sends nothing.
                    if(usertype == USER_TYPE_PERSONAL){
                        goNext(invoiceTitle, email,"","","","","",remark);
                    }else if (usertype == USER_TYPE_COMPANY){
                        goNext(invoiceTitle, email,companyNumber,phone,address,bank,bankNo,remark);
                    }
                    break;
                // Both result panels simply close the screen.
                case R.id.btn_view_tip_failed_next:
                    finish();
                    break;
                case R.id.btn_view_tip_success_next:
                    finish();
                    break;
                case R.id.ll_user_type:
                    userTypeDialog.showPopupWindow(userType);
                    break;

            }
        }
    };
}
