/*
 * Shows a personal-info record, received as a serialized MyInfoMDL in the intent extras, as
 * read-only text. onCreate must call initView first, because initIntentData fills the views that
 * initView looks up. A boolean extra decides whether editing is allowed. When it is, the button
 * passes the same record and flag on to UpdateMyInfoActivity and then closes this screen.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.model.MyInfoMDL;

public class ShowMyInfoActivity extends BaseActivity {
    private Button btn_next;
    private LinearLayout ll_bg, ll_fapiao, ll_type, ll_invoiceType, ll_flag, ll_show, ll_people,ll_user_type,ll_usr_brief_name;
    private TextView et_name, et_shortname, et_contact, et_tel, tv_type, et_id, et_phone, et_address, et_email, tv_invoiceType, et_invoiceTitle, tv_flag,
            et_vatInvoiceName, et_vatInvoiceNo, et_vatAddress, et_bank,tv_user_type;

    Bundle bundle;
    MyInfoMDL personalMDL;

    /**
     * Starts as true but is always overwritten from the extras when a bundle is present.
     */
    boolean canPersonalInfoUpdate = true;//个人信息是否可修改

    private final int MSG_GET_PERSONAL_SUCCESS = 1;
    private final int MSG_GET_PERSONAL_EMPTY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.show_usr_info);
        setTitle("个人信息");
        initView();
        initIntentData();
    }

    /**
     * 初始化页面
     */
    private void initView() {
        tv_user_type = (TextView) findViewById(R.id.tv_user_type);//用户类型

        et_name = (TextView) findViewById(R.id.et_name);//持卡人姓名/单位名称
        et_shortname = (TextView) findViewById(R.id.et_shortname);
        et_contact = (TextView) findViewById(R.id.et_people);
        tv_type = (TextView) findViewById(R.id.tv_type);//证件类型
        et_id = (TextView) findViewById(R.id.et_id);//证件号码
        et_phone = (TextView) findViewById(R.id.et_phone);//手机号码
        et_tel = (TextView) findViewById(R.id.et_tel);//固定电话
        et_address = (TextView) findViewById(R.id.et_address);//联系地址
        et_email = (TextView) findViewById(R.id.et_email);//电子邮箱
        tv_invoiceType = (TextView) findViewById(R.id.tv_invoiceType);//发票领取方式
        et_invoiceTitle = (TextView) findViewById(R.id.et_invoiceTitle);//发票抬头
        tv_flag = (TextView) findViewById(R.id.tv_flag);//是否需要增值税专用发票
        et_vatInvoiceName = (TextView) findViewById(R.id.et_vatInvoiceName);
        et_vatInvoiceNo = (TextView) findViewById(R.id.et_vatInvoiceNo);
        et_vatAddress = (TextView) findViewById(R.id.et_vatAddress);
        et_bank = (TextView) findViewById(R.id.et_bank);

        ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
        ll_fapiao = (LinearLayout) findViewById(R.id.ll_fapiao);
        ll_type = (LinearLayout) findViewById(R.id.ll_type);
        ll_invoiceType = (LinearLayout) findViewById(R.id.ll_invoiceType);
        ll_flag = (LinearLayout) findViewById(R.id.ll_flag);
        ll_show = (LinearLayout) findViewById(R.id.ll_show);
        ll_people = (LinearLayout) findViewById(R.id.ll_people);
        ll_user_type = (LinearLayout) findViewById(R.id.ll_user_type);
        ll_usr_brief_name = (LinearLayout) findViewById(R.id.ll_usr_brief_name);
    }

    /**
     * 接收传过来的参数
     */
    private void initIntentData() {
        bundle = this.getIntent().getExtras();
        // Without extras the views keep their layout defaults, and btn_next is never looked up or
        // given a listener.
        if (bundle == null)
            return;
        personalMDL = (MyInfoMDL) bundle.getSerializable("MyInfoMDL");
        tv_user_type.setText(personalMDL.getEtcUserType());
        // The user type is compared with the literal "单位". On a match, the brief-name and contact
        // rows are shown and filled. Any other type hides both rows and leaves their text unset.
        if (personalMDL.getEtcUserType().equals("单位")){
            ll_usr_brief_name.setVisibility(View.VISIBLE);
            ll_people.setVisibility(View.VISIBLE);
            et_shortname.setText(personalMDL.getEtcUserBriefName());
            et_contact.setText(personalMDL.getEtcUserContact());
        }else{
            ll_usr_brief_name.setVisibility(View.GONE);
            ll_people.setVisibility(View.GONE);
        }
        tv_type.setText(personalMDL.getCertificateType());
        et_name.setText(personalMDL.getEtcUserName());
        tv_type.setText(personalMDL.getCertificateType());
        et_id.setText(personalMDL.getCertificateId());
        et_phone.setText(personalMDL.getEtcUserMobile());
        et_tel.setText(personalMDL.getEtcUserTel());
        et_email.setText(personalMDL.getEtcUserEmail());
        et_address.setText(personalMDL.getMailAddress());
        // Codes "0" and "1" map to the two pickup labels. Any other code leaves the label at its
        // layout default.
        if (personalMDL.getGetInvoiceType().equals("0")) {
            tv_invoiceType.setText("消费后领取");
        } else if (personalMDL.getGetInvoiceType().equals("1")) {
            tv_invoiceType.setText("预存时领取");
        }
        et_invoiceTitle.setText(personalMDL.getInvoiceName());

        // "0" hides the VAT block and "1" shows it and fills its four fields. Any other value
        // changes neither the label nor the block's visibility.
        if (personalMDL.getTakeVatInvoiceFlag().equals("0")) {
            tv_flag.setText("否");
            ll_show.setVisibility(View.GONE);
        } else if (personalMDL.getTakeVatInvoiceFlag().equals("1")) {
            tv_flag.setText("是");
            ll_show.setVisibility(View.VISIBLE);
            et_vatInvoiceName.setText(personalMDL.getVatInvoiceName());
            et_vatInvoiceNo.setText(personalMDL.getVatInvoiceNo());
            et_vatAddress.setText(personalMDL.getVatInvoiceAddressAndTel());
            et_bank.setText(personalMDL.getVatInvoiceBankNo());
        }

        //个人信息是否可以修改
        canPersonalInfoUpdate = bundle.getBoolean("canPersonalInfoUpdate");
        if (canPersonalInfoUpdate) {
            btn_next = (Button) findViewById(R.id.btn_next);
            btn_next.setOnClickListener(onclickListener);
        } else {
            btn_next = (Button) findViewById(R.id.btn_next);
            // INVISIBLE hides the button but keeps its space in the layout.
            btn_next.setVisibility(View.INVISIBLE);
        }
    }

    View.OnClickListener onclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_next:
                    if (canPersonalInfoUpdate) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("canPersonalInfoUpdate", canPersonalInfoUpdate);
                        bundle.putSerializable("MyInfoMDL", personalMDL);
                        // The editor gets the same record and flag. This screen is then finished,
                        // so it does not stay on the back stack beneath the editor.
                        openActivity(UpdateMyInfoActivity.class, bundle);
                        finish();
                    } else
                        showShortToastCenter("您的信息已生成，不可修改");
                    break;
            }
        }
    };

}
