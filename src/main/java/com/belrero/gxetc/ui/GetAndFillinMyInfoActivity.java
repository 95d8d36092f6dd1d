/*
 * Collects applicant details for a card application, for either a person or a company, and passes
 * them with vehicle data to ApplyCardActivityV2. onCreate reads the mode flags, DTOs and image
 * paths from the intent, binds the views, builds the three pickers, locks the fields in view-only
 * mode and then fills the form from myInfoNewDto. For a new personal applicant it sends the image
 * stored under key 1 to photo recognition with imageTypeFlag 2, and the reply refills the form
 * through formatData and showData. Pressing next validates the form; for a new card it then
 * confirms the address and sends the image under key 3 with flag 4, and the HTTP callbacks copy
 * the form into myInfoNewDto and open the next screen. A FinishEvent closes the page after a
 * successful resubmission.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.dialog_folder.TipModifyDialog;
import com.belrero.gxetc.eventbus.FinishEvent;
import com.belrero.gxetc.model.CarInfo;
import com.belrero.gxetc.model.CarInfoNewDto;
import com.belrero.gxetc.model.IDInfo;
import com.belrero.gxetc.model.MyInfoNewDto;
import com.belrero.gxetc.utils.DialogHelper;
import com.belrero.gxetc.webservice.CardInplyWS;
import com.belrero.lib.net.FastJsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * @描述 识别身份证和行驶证信息，并填写个人信息
 */
public class GetAndFillinMyInfoActivity extends BaseActivity {

    private LinearLayout ll_bg;

    private Button btn_next;

    private EditText et_name;

    private EditText et_id;

    private EditText et_phone;

    private EditText et_invoiceTitle;

    private EditText et_address;

    private EditText et_department;

    private EditText et_agentName;

    private EditText et_agentIdNo;

    /**
     * Each picker dialog is built once in initData. Its callback stores the chosen row as a string
     * index and shows that row's label, while onclickListener only chooses which list to display.
     */
    DialogHelper getInvoiceTypeDialog;

    DialogHelper idtypeDialog;

    DialogHelper agentTypeDialog;

    private LinearLayout ll_invoiceType;

    private LinearLayout ll_fapiao;

    private LinearLayout ll_agent_id_type;

    private LinearLayout ll_id_type;//证件类型

    private LinearLayout ll_show;

    private TextView tv_invoiceType;

    private TextView tv_id_type;//证件类型

    private TextView tv_user_type;

    private TextView tv_nametext;

    private TextView tv_agentType;//证件类型

    /**
     * These numbers are also written into custType by goNextFormatNewMyInfo, so the next screen
     * receives "0" for a person and "1" for a company.
     */
    private final int USER_TYPE_PERSONAL = 0;

    private final int USER_TYPE_COMPANY = 1;

    /**
     * Set from userTypeString in getIntentData and set again in showData from custType. It decides
     * which picker list, which validation messages and which submitted codes apply.
     */
    private int usertype = USER_TYPE_PERSONAL;

    /**
     * Index into getInvoiceTypes as a string, "0" or "1". showData derives it from the stored
     * label, and goNextFormatNewMyInfo sends it as the invoice type.
     */
    private String getInvoiceType = "0";

    /**
     * Picker row as a string, read against idtypesPersonal or idtypesCompany depending on
     * usertype. It is converted to a server code only in goNextFormatNewMyInfo.
     */
    private String idtype = "0";

    /**
     * Row in agentIdTypes as a string, converted through formatIdType when a company applicant is
     * submitted.
     */
    private String agentIdType = "0";

    /**
     * The order of these lists must match the label-to-index chains in showData and the
     * conversions in goNextFormatNewMyInfo, because only indexes are kept.
     */
    List<String> getInvoiceTypes = new ArrayList<>();

    List<String> idtypesPersonal = new ArrayList<>();

    List<String> idtypesCompany = new ArrayList<>();

    List<String> agentIdTypes = new ArrayList<>();

    private String title;//标题

    private MyInfoNewDto myInfoNewDto;//个人信息

    private CarInfoNewDto carInfoNewDto;//车辆信息

    /**
     * Together with isCanEdit this gives three modes. A new application is editable and runs
     * recognition, a rejected application that is not new but editable is resubmitted, and neither
     * flag means a read-only view.
     */
    private boolean isNewCard = true;//true: 首次申请 false：查看已申请信息

    private boolean isCanEdit = false;//true: 驳回的可修改 false：不可编辑

    private boolean isCheckInfoSuccess = false;//默认未通过校验

    /**
     * Paths of images from the previous step. Key 1 feeds the first recognition and key 3 the one
     * after address confirmation, and the map is passed on to the next screen.
     */
    private Map<Integer, String> mImageMap;//用于储存上一步获取到的证照图

    /**
     * Set just before each recognition request and read by every HTTP callback to pick the route,
     * so it keeps the value of the last request sent.
     */
    private int imageTypeFlag = 0;//图片识别时使用0：默认，1：证件正面, 2：证件背面，3：行驶证正面, 4：行驶证背面
    /**
     * Stays empty for a new application; otherwise it is copied from the extras, and
     * jumpToActivity always passes it on.
     */
    private String cardRequestId = "";//修改时使用

    /**
     * Only the exact value "个人" makes the applicant personal; any other value from the extras
     * selects the company layout.
     */
    private String userTypeString = "";

    private String regExAddress = "[^a-zA-Z0-9\u4E00-\u9FA5-、]";

    /**
     * Same idea without the marks, so spaces and punctuation vanish: "张 三!" becomes "张三".
     */
    private String regExName = "[^a-zA-Z0-9\u4E00-\u9FA5]";

    /**
     * Order matters. getIntentData sets the title and the mode flags that setTitle, initView and
     * setEditableAndSelectable read, and initData must put custType into myInfoNewDto before
     * requestData calls showData, which compares it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_get_and_fillin_myinfo);
        getIntentData();
        setTitle(title);
        initView();
        EventBus.getDefault().register(this);
        initData();
        setEditableAndSelectable();
        requestData();
    }

    private void getIntentData(){

        // Fresh defaults keep the page working when no extras arrive; the extras below may replace
        // them.
        mImageMap = new HashMap<>();
        myInfoNewDto = new MyInfoNewDto();
        carInfoNewDto = new CarInfoNewDto();

        userTypeString = "个人";
        usertype = USER_TYPE_PERSONAL;
        //获取上一个页面传递的数据
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            // A missing key reads as false, so a caller that omits it is treated as viewing an
            // existing application.
            isNewCard = bundle.getBoolean("cardInfoNew", false);
            isCanEdit = bundle.getBoolean("cardInfoCanEdit", false);
            mImageMap = (Map<Integer, String>) bundle.getSerializable("mImageMap");

            userTypeString = bundle.getString("userType");

            if (isNewCard){
                //首次申请
                cardRequestId = "";
            }else {
                // For an existing application the DTOs from the previous screen replace the empty
                // ones, so showData displays the stored values.
                cardRequestId = bundle.getString("cardRequestId");
                myInfoNewDto = (MyInfoNewDto) bundle.getSerializable("myInfoNewDto");
                carInfoNewDto = (CarInfoNewDto) bundle.getSerializable("carInfoNewDto");
            }
        }

        // New and rejected-editable applications both get the fill-in title; only pure viewing
        // gets the view title.
        if (isNewCard || isCanEdit){
            title = "填写个人信息";
        }else {
            title = "查看申请人信息";
        }

        if (userTypeString.equals("个人")){
            usertype = USER_TYPE_PERSONAL;
        }else {
            usertype = USER_TYPE_COMPANY;
        }
    }

    /**
     * Fills the form from myInfoNewDto first. Only for a new personal applicant does it then start
     * recognition of the ID image; company applicants and existing applications never trigger it
     * here.
     */
    private void requestData(){
        //展示已有的用户信息
        showData();

        if (isNewCard && usertype == USER_TYPE_PERSONAL) {
            //通过证照识别接口获取用户信息
            cardRequestId = "";//只有使用传递过来的数据修改重新申请时才传cardRequestID
            // Flag 2 makes OnHttpTaskComplete refresh the fields with the recognized data instead
            // of leaving the page.
            imageTypeFlag = 2;
            //获取图片路径
            String mUploadImagePathAddress = mImageMap.get(1);
            LogUtils.LogError("orlin", "mImageMap = " + mImageMap.size() + "," + mUploadImagePathAddress);

            // An empty path shows a toast and leaves the form for manual entry; no request is
            // sent.
            if (!TextUtils.isEmpty(mUploadImagePathAddress)){

                com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "");
                doAllUrlRequest(CardInplyWS.photoOcrUrl,
                        CardInplyWS.postPhotoOcr(mUploadImagePathAddress, ""
                                + imageTypeFlag), CardInplyWS.photoOcrCardInply);
            }else {
                showShortToastCenter("身份证照片错误，请返回上一步重新上传");
            }
        }
    }

    /**
     * Binds the views and attaches the input filters. In view-only mode the three picker rows get
     * no click listener, so they cannot be opened. The next button always listens, and its handler
     * branches on the mode.
     */
    private void initView() {
        et_name = (EditText) findViewById(R.id.et_name);
        et_id = (EditText) findViewById(R.id.et_id);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_address = (EditText) findViewById(R.id.et_address);
        et_invoiceTitle = (EditText) findViewById(R.id.et_invoiceTitle);
        et_address = (EditText) findViewById(R.id.et_address);
        et_agentIdNo = (EditText) findViewById(R.id.et_agentIdNo);
        et_agentName = (EditText) findViewById(R.id.et_agentName);
        et_department = (EditText) findViewById(R.id.et_department);

        //过滤姓名
        et_name.addTextChangedListener(nameTextWatcher);
        //过滤地址
        et_address.addTextChangedListener(addressTextWatcher);
        //过滤经办人姓名
        et_agentName.addTextChangedListener(agentNameTextWatcher);

        tv_id_type = (TextView) findViewById(R.id.tv_type);
        tv_invoiceType = (TextView) findViewById(R.id.tv_invoiceType);
        tv_user_type = (TextView) findViewById(R.id.tv_user_type);
        tv_nametext = (TextView) findViewById(R.id.tv_nametext);
        tv_agentType = (TextView) findViewById(R.id.tv_agentType);
        ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
        ll_fapiao = (LinearLayout) findViewById(R.id.ll_fapiao);
        ll_id_type = (LinearLayout) findViewById(R.id.ll_id_type);
        ll_invoiceType = (LinearLayout) findViewById(R.id.ll_invoiceType);
        ll_show = (LinearLayout) findViewById(R.id.ll_show);
        ll_agent_id_type = (LinearLayout) findViewById(R.id.ll_agent_id_type);
        btn_next = (Button) findViewById(R.id.btn_next);

        // The company block starts hidden; showData makes it visible only when custType is "单位".
        ll_show.setVisibility(View.GONE);

        if (!isNewCard && !isCanEdit){
            btn_next.setText("查看车辆信息");
        }else {
            ll_id_type.setOnClickListener(onclickListener);
            ll_invoiceType.setOnClickListener(onclickListener);
            ll_agent_id_type.setOnClickListener(onclickListener);
            btn_next.setText("下一步");
        }

        btn_next.setOnClickListener(onclickListener);
    }

    /**
     * Fills the picker lists and creates their dialogs, then writes the applicant type and, for a
     * new card, default values into myInfoNewDto.
     */
    private void initData() {

        //个人证件类型
        idtypesPersonal.add("身份证");
        idtypesPersonal.add("军官证");
        idtypesPersonal.add("护照");
        idtypesPersonal.add("港澳居民来往内地通行证");
        idtypesPersonal.add("临时身份证");
        idtypesPersonal.add("台湾居民来往大陆通行证");
        idtypesPersonal.add("武警警察身份证");

        //单位证件类型
        idtypesCompany.add("统一社会信用代码证书");
        idtypesCompany.add("组织机构代码证");
        idtypesCompany.add("营业执照");
        idtypesCompany.add("事业单位法人证书");
        idtypesCompany.add("社会团体法人登记证书");
        idtypesCompany.add("律师事务所执业许可证");

        //证件类型选择
        idtypeDialog = new DialogHelper();
        idtypeDialog.initPopupWindow(this, "请选择证件类型", new DialogHelper.Itemclick() {

            @Override
            public void OnItemClickListener(int index) {
                // One dialog serves both applicant types, and usertype decides which list turns
                // the chosen row into a label. The row must therefore come from the list that
                // onclickListener showed.
                if (usertype == USER_TYPE_PERSONAL){
                    idtype = ""+ index;
                    tv_id_type.setText(idtypesPersonal.get(index));
                    //身份证
                }else if (usertype == USER_TYPE_COMPANY){
                    idtype = ""+ index;
                    tv_id_type.setText(idtypesCompany.get(index));
                    //统一社会信用代码证书
                }
            }
        });

        //发票类型

        getInvoiceTypes.add("消费后领取");
        getInvoiceTypes.add("预存时领取");
        //发票类型选择
        getInvoiceTypeDialog = new DialogHelper();
        getInvoiceTypeDialog.initPopupWindow(this, "请选择获取发票类型", new DialogHelper.Itemclick() {

            @Override
            public void OnItemClickListener(int index) {
                getInvoiceType = ""+ index;
                tv_invoiceType.setText(getInvoiceTypes.get(index));
            }
        });


        //经办人证件类型
        agentIdTypes.add("身份证");
        agentIdTypes.add("军官证");
        agentIdTypes.add("护照");
        agentIdTypes.add("港澳居民来往内地通行证");
        agentIdTypes.add("临时身份证");
        agentIdTypes.add("台湾居民来往大陆通行证");
        agentIdTypes.add("武警警察身份证");

        //经办人证件类型选择
        agentTypeDialog = new DialogHelper();
        agentTypeDialog.initPopupWindow(this, "经办人证件类型", new DialogHelper.Itemclick() {
            @Override
            public void OnItemClickListener(int index) {
                agentIdType = ""+ index;
                tv_agentType.setText(agentIdTypes.get(index));
            }
        });

        //设置用户类型
        myInfoNewDto.setCustType(userTypeString);
        tv_user_type.setText(userTypeString);

        // custType has just been set from userTypeString even for an existing application, so the
        // type from the extras wins over the stored one. For a new card each text field below gets
        // "" and each label gets the first entry of its list, which gives showData non-null
        // strings to compare.
        if (isNewCard){
            myInfoNewDto.setCustName("");
            myInfoNewDto.setCustIdType("身份证");
            myInfoNewDto.setCustIdNo("");
            myInfoNewDto.setCustMobile("");
            myInfoNewDto.setAddress("");
            myInfoNewDto.setInvoiceType("消费后领取");
            myInfoNewDto.setInvoiceTitle("");
            myInfoNewDto.setAgentIdType("身份证");
            myInfoNewDto.setAgentName("");
            myInfoNewDto.setAgentIdNo("");
            myInfoNewDto.setDepartment("");
        }
    }

    /**
     * Text fields take focus only when the application is new or editable; in view mode they still
     * show text but cannot receive input. Picker rows are locked separately in initView.
     */
    private void setEditableAndSelectable(){
        //控制EditText是否可编辑
        et_name.setFocusable(isNewCard || isCanEdit);
        et_name.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_id.setFocusable(isNewCard || isCanEdit);
        et_id.setFocusableInTouchMode(isNewCard || isCanEdit);

        et_phone.setFocusable(isNewCard || isCanEdit);
        et_phone.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_address.setFocusable(isNewCard || isCanEdit);
        et_address.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_invoiceTitle.setFocusable(isNewCard || isCanEdit);
        et_invoiceTitle.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_address.setFocusable(isNewCard || isCanEdit);
        et_address.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_agentIdNo.setFocusable(isNewCard || isCanEdit);
        et_agentIdNo.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_agentName.setFocusable(isNewCard || isCanEdit);
        et_agentName.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_department.setFocusable(isNewCard || isCanEdit);
        et_department.setFocusableInTouchMode(isNewCard || isCanEdit);

    }

    /**
     * Turns the stored labels back into picker indexes and writes every stored value into the
     * views. A label that matches no entry leaves the previous index in place; for example,
     * custIdType "护照" sets idtype to "2". Because the common fields are always written, anything
     * typed before a flag-2 recognition reply is replaced by the DTO values.
     */
    private void showData() {
        //根据后台返回的数据展示相关内容
        //判断填写人的类型
        if (myInfoNewDto.getCustType().equals("个人")){
            usertype = USER_TYPE_PERSONAL;
            if (myInfoNewDto.getCustIdType().equals("身份证")) {
                idtype = "0";
            } else if (myInfoNewDto.getCustIdType().equals("军官证")) {
                idtype = "1";
            } else if (myInfoNewDto.getCustIdType().equals("护照")) {
                idtype = "2";
            } else if (myInfoNewDto.getCustIdType().equals("港澳居民来往内地通行证")) {
                idtype = "3";
            } else if (myInfoNewDto.getCustIdType().equals("临时身份证")) {
                idtype = "4";
            } else if (myInfoNewDto.getCustIdType().equals("台湾居民来往大陆通行证")) {
                idtype = "5";
            } else if (myInfoNewDto.getCustIdType().equals("武警警察身份证")) {
                idtype = "6";
            }
            //隐藏单位信息填写
            ll_show.setVisibility(View.GONE);

            tv_nametext.setText("*  姓名");
            et_name.setHint("请输入姓名");

        }else if (myInfoNewDto.getCustType().equals("单位")){
            // A custType that matches neither label skips both blocks, leaving usertype and the
            // company block as they were.
            usertype = USER_TYPE_COMPANY;
            if (myInfoNewDto.getCustIdType().equals("统一社会信用代码证书")) {
                idtype = "0";
            } else if (myInfoNewDto.getCustIdType().equals("组织机构代码证")) {
                idtype = "1";
            } else if (myInfoNewDto.getCustIdType().equals("营业执照")) {
                idtype = "2";
            } else if (myInfoNewDto.getCustIdType().equals("事业单位法人证书")) {
                idtype = "3";
            } else if (myInfoNewDto.getCustIdType().equals("社会团体法人登记证书")) {
                idtype = "4";
            } else if (myInfoNewDto.getCustIdType().equals("律师事务所执业许可证")) {
                idtype = "5";
            }
            //显示单位信息填写
            ll_show.setVisibility(View.VISIBLE);

            // Agent labels follow the order of agentIdTypes, so each index matches the row the
            // agent picker would give.
            if (myInfoNewDto.getAgentIdType().equals("身份证")) {
                agentIdType = "0";
            } else if (myInfoNewDto.getAgentIdType().equals("军官证")) {
                agentIdType = "1";
            } else if (myInfoNewDto.getAgentIdType().equals("护照")) {
                agentIdType = "2";
            } else if (myInfoNewDto.getAgentIdType().equals("港澳居民来往内地通行证")) {
                agentIdType = "3";
            } else if (myInfoNewDto.getAgentIdType().equals("临时身份证")) {
                agentIdType = "4";
            } else if (myInfoNewDto.getAgentIdType().equals("台湾居民来往大陆通行证")) {
                agentIdType = "5";
            } else if (myInfoNewDto.getAgentIdType().equals("武警警察身份证")) {
                agentIdType = "6";
            }

            tv_nametext.setText("*  单位名称");
            et_name.setHint("请输入单位名称");
            et_department.setText(myInfoNewDto.getDepartment());
            et_agentName.setText(myInfoNewDto.getAgentName());
            tv_agentType.setText(myInfoNewDto.getAgentIdType());
            et_agentIdNo.setText(myInfoNewDto.getAgentIdNo());
        }

        // setText here also runs the text watchers, so stored names and addresses pass through the
        // same filters as typed input.
        et_address.setText(myInfoNewDto.getAddress());
        et_name.setText(myInfoNewDto.getCustName());
        tv_user_type.setText(myInfoNewDto.getCustType());
        tv_id_type.setText(myInfoNewDto.getCustIdType());
        et_id.setText(myInfoNewDto.getCustIdNo());
        et_phone.setText(myInfoNewDto.getCustMobile());
        et_invoiceTitle.setText(myInfoNewDto.getInvoiceTitle());

        // An unmatched invoice label keeps the current text and index.
        if (myInfoNewDto.getInvoiceType().equals("消费后领取")){
            tv_invoiceType.setText("消费后领取");
            getInvoiceType = "0";
        }else if (myInfoNewDto.getInvoiceType().equals("预存时领取")){
            tv_invoiceType.setText("预存时领取");
            getInvoiceType = "1";
        }
    }

    /**
     * Routes taps by view id. Picker rows only get this listener outside view-only mode, so the
     * first three cases never fire there.
     */
    View.OnClickListener onclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.ll_id_type://证件类型

                    if (usertype == USER_TYPE_PERSONAL){
                        idtypeDialog.showPopupWindow(idtypesPersonal);
                    }else if (usertype == USER_TYPE_COMPANY){
                        idtypeDialog.showPopupWindow(idtypesCompany);
                    }
                    break;
                case R.id.ll_invoiceType://发票类型
                    getInvoiceTypeDialog.showPopupWindow(getInvoiceTypes);

                    break;
                // The agent picker shows idtypesPersonal, while its callback reads the label from
                // agentIdTypes, which holds the same entries in the same order.
                case R.id.ll_agent_id_type://经办人证件类型
                    //证件类型
                    agentTypeDialog.showPopupWindow(idtypesPersonal);
                    break;
                case R.id.btn_next://下一步
                    // A new card validates, confirms the address and leaves through the flag-4
                    // recognition reply. An editable resubmission validates and leaves directly
                    // without recognition, and view mode just moves on.
                    if (isNewCard){
                        //首次申请才去校验并修改地址
                        //校验用户信息
                        if (isNewCardCanGoNext()){
                            //获取图片路径
                            String mUploadImagePathAddress = mImageMap.get(3);
                            //弹出信息确认框
                            showTipDialog(mUploadImagePathAddress);
                        }
                    }else {
                        if (isCanEdit){
                            //驳回非首次申请可编辑
                            //校验用户信息
                            if (isNewCardCanGoNext()){
                                // The form must be copied into myInfoNewDto before jumpToActivity,
                                // which puts that object into the bundle.
                                goNextFormatNewMyInfo();
                                jumpToActivity();
                            }
                        }else {
                            //查看非首次申请只需跳转到下一页面
                            jumpToActivity();
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Checks the fields in a fixed order and stops at the first failure with a toast, so the user
     * sees one message at a time. Company applicants also need an agent name, agent type label and
     * agent number. The phone format is checked last, after every emptiness test, and the method
     * returns true only when all checks pass.
     */
    private Boolean isNewCardCanGoNext () {

        // Text is read untrimmed, so an ID number made only of spaces counts as filled, and spaces
        // around a phone number fail isMobileNO.
        String name = et_name.getText().toString();
        String idNo = et_id.getText().toString();
        String phone = et_phone.getText().toString();
        String address = et_address.getText().toString();
        String invoiceTitle = et_invoiceTitle.getText().toString();
        Boolean isNext = false;

        if (TextUtils.isEmpty(name)) {
            if (usertype == USER_TYPE_PERSONAL){
                showShortToastCenter("请输入姓名");
            }else if (usertype == USER_TYPE_COMPANY){
                showShortToastCenter("请输入单位名称");
            }
            return isNext;
        }

        if (TextUtils.isEmpty(idNo)) {
            showShortToastCenter("请输入证件号码");
            return isNext;
        }

        if (TextUtils.isEmpty(phone)) {
            showShortToastCenter("请输入手机号");
            return isNext;
        }

        if (TextUtils.isEmpty(address)) {
            showShortToastCenter("请输入邮寄地址");
            return isNext;
        }

        if (TextUtils.isEmpty(invoiceTitle)) {
            showShortToastCenter("请输入发票抬头");
            return isNext;
        }

        if (usertype == USER_TYPE_COMPANY){
            //用户是单位需要校验经办人信息

            String department = et_department.getText().toString();
            String agentIdTypeString = tv_agentType.getText().toString();
            String agentName = et_agentName.getText().toString();
            String agentIdNo = et_agentIdNo.getText().toString();

            if (TextUtils.isEmpty(agentName)) {
                showShortToastCenter("请输入经办人姓名");
                return isNext;
            }

            // The agent type is judged by the label shown, which showData fills from the stored
            // agent type.
            if (TextUtils.isEmpty(agentIdTypeString)) {
                showShortToastCenter("请选择经办人证件类型");
                return isNext;
            }

            if (TextUtils.isEmpty(agentIdNo)) {
                showShortToastCenter("请输入经办人证件号");
                return isNext;
            }
        }

        // For example, "1381234567" (ten digits) stops here with the format toast.
        if (!isMobileNO(phone)){
            showShortToastCenter("请检查手机号是否输入正确");
            return isNext;
        }

        isNext = true;
        return isNext;
    }

    /**
     * 验证手机格式
     */
    public static boolean isMobileNO(String mobiles) {
        // Eleven digits: 1, then a digit from 3 to 9, then nine digits. Example:
        // 13812345678 and 16612345678 pass, while 1381234567 fails.
        String telRegex = "^1[3-9][0-9]{9}$";
        // The pattern is compiled on every call. matches() needs the whole string to fit, so no
        // extra characters are allowed at either end.
        Pattern ptn = Pattern.compile(telRegex);
        return ptn.matcher(mobiles).matches();
    }

    //和服务器的三方接口返回数据交互
    @Override
    public void OnHttpNetWork(String result) {
        super.OnHttpNetWork(result);
        //正常业务逻辑-网络问题 继续

        if (imageTypeFlag == 4){
            // On a network problem during the flag-4 request, the form typed so far is still
            // submitted; a flag-2 request just leaves the form as it is.
            goNextFormatNewMyInfo();
            jumpToActivity();
        }

    }

    @Override
    public void OnHttpFailure(String result) {
        super.OnHttpFailure(result);
        //正常业务逻辑-访问三方地址失败 继续

        if (imageTypeFlag == 4){
            // Same rule as OnHttpNetWork: a failed flag-4 request does not stop the flow from
            // moving on.
            goNextFormatNewMyInfo();
            jumpToActivity();
        }
    }

    //根据调取方法返回的结果进行相应的处理
    @Override
    public void OnHttpTaskComplete(String result, String action) {
        // Ends the loading dialog before checkX, so it closes even when the reply is rejected.
        com.belrero.gstbaselib.util.DialogHelper.endLoading();
        super.OnHttpTaskComplete(result, action);
        // A rejected reply stops here, before any flag routing, so the flag-4 move-on does not
        // happen on this path.
        if (!checkX(result)) {
            return;
        }
        LogUtils.LogError("orlin", action + ": " +result);

        JSONObject data = JSONObject.parseObject(result);

        // Once the reply passes checkX for the recognition action, every branch with flag 4 ends
        // in goNextFormatNewMyInfo and jumpToActivity. Flag 2 only refreshes the form when a dto
        // came back.
        if(action.equals(CardInplyWS.photoOcrCardInply)) {
            if (FastJsonUtils.getString(data, "result").equals("true")){
                //接口调用成功
                String dtoData = FastJsonUtils.getString(data, "dto");

                // The dto is applied only while a recognition flag is set and the dto is
                // non-empty; otherwise only flag 4 moves on with the data typed so far.
                if (imageTypeFlag > 0 && !TextUtils.isEmpty(dtoData)){

                    //格式化返回数据
                    JSONObject returnDto = JSONObject.parseObject(dtoData);
                    // With flag 4, goNextFormatNewMyInfo then overwrites the name, ID number and
                    // address set by formatData with the form values. Only the recognized plate,
                    // VIN and model from this reply reach the next screen.
                    formatData(returnDto);

                    //根据不同的返回类型做不同的处理
                    switch (imageTypeFlag){
                        case 2:
                            //身份证背面
                            showData();
                            break;

                        case 4:
                            goNextFormatNewMyInfo();
                            jumpToActivity();
                            break;
                        default:
                            break;
                    }
                }else if (imageTypeFlag == 4){
                    goNextFormatNewMyInfo();
                    jumpToActivity();
                }
            }else {
                //接口调用失败
                if (imageTypeFlag > 0){
                    if (imageTypeFlag == 4){
                        goNextFormatNewMyInfo();
                        jumpToActivity();
                    }
                }else {
                    // Reached only while the flag is still 0, that is, when no recognition request
                    // has set it.
                    showShortToastCenter("识别图片信息出差，请手动填写信息");
                }
            }
        }
    }
    /**
     * Reads two nested JSON strings, "idDate" and "carDate", and applies each only when it is
     * non-empty. ID data fills the number, address and name of myInfoNewDto, car data fills the
     * plate, VIN and model of carInfoNewDto, and other fields keep their values. Views are not
     * touched, so the caller must run showData to display the results.
     */
    private void formatData (JSONObject returnDto){

        String idDateString = "";
        String carDateString;

        idDateString = FastJsonUtils.getString(returnDto, "idDate");
        carDateString = FastJsonUtils.getString(returnDto, "carDate");

        if (!TextUtils.isEmpty(idDateString)){
            //身份证信息不为空
            LogUtils.LogError("orlin", "idDate = " + idDateString);
            IDInfo idInfo = JSON.parseObject(idDateString, IDInfo.class);
            myInfoNewDto.setCustIdNo(idInfo.getIdNo());
            myInfoNewDto.setAddress(idInfo.getIdAddress());
            myInfoNewDto.setCustName(idInfo.getIdName());
        }

        if (!TextUtils.isEmpty(carDateString)){
            //行驶证不为空
            CarInfo carInfo = JSON.parseObject(carDateString, CarInfo.class);
            LogUtils.LogError("orlin", "carInfo.getCarVin() = " + carInfo.getCarVin());
            carInfoNewDto.setCarNo(carInfo.getCarNo());
            carInfoNewDto.setCarVin(carInfo.getCarVin());
            carInfoNewDto.setCarModel(carInfo.getCarModel());
        }

    }

    /**
     * Builds the bundle for ApplyCardActivityV2. The mode flags, cardRequestId and carInfoNewDto
     * always go along. myInfoNewDto and the image map go only for new or editable applications, so
     * view mode passes no applicant data.
     */
    private void jumpToActivity () {
        Bundle bundle = new Bundle();
        if (isNewCard){
            //表示用户身份信息验证无误，正常进入下一步
            bundle.putSerializable("myInfoNewDto", myInfoNewDto);//用户信息
            bundle.putSerializable("mImageMap", (Serializable) mImageMap);

            // Fixed vehicle defaults are written on every new-card jump, after recognition.
            // Recognition only sets the plate, VIN and model, so those values survive.
            carInfoNewDto.setIsTrunk("客车");
            carInfoNewDto.setCarColor("蓝");
            carInfoNewDto.setCarSeat(0);
            carInfoNewDto.setCarCarry(0);
        }else {
            if (isCanEdit) {
                bundle.putSerializable("myInfoNewDto", myInfoNewDto);
                bundle.putSerializable("mImageMap", (Serializable) mImageMap);
            }
        }
        LogUtils.LogError("orlin", "cardRequestId = " + cardRequestId);
        bundle.putString("cardRequestId", cardRequestId);
        bundle.putBoolean("cardInfoNew", isNewCard);
        bundle.putBoolean("cardInfoCanEdit", isCanEdit);
        bundle.putSerializable("carInfoNewDto", carInfoNewDto);//车辆信息

        openActivity(ApplyCardActivityV2.class, bundle);
    }

    /**
     * 弹出提示信息
     */
    private TipModifyDialog tipDialog;
    /**
     * Shows the current address in quotes between two string resources and asks for confirmation.
     * The confirm callback starts recognition of the given image with flag 4, whose reply moves
     * the flow on; the dismiss callback does nothing here.
     */
    private void showTipDialog(final String mUploadImagePathAddress) {

        // Each tap builds a fresh dialog, so the address shown is always the current field text.
        if (tipDialog != null) {
            tipDialog = null;
        }

        String oldAddress = et_address.getText().toString();

        String tipContent = getResources().getString(R.string.text_tip_sure_address_front)
                + "“" + oldAddress + "”" + getResources().getString(R.string.text_tip_sure_address_back);
        tipDialog = new TipModifyDialog(this, tipContent, "修改", new TipModifyDialog.Listener() {
            @Override
            public void onSureListener() {
                if (!TextUtils.isEmpty(mUploadImagePathAddress)){
                    //进入图片识别和数据校验步骤

                    com.belrero.gstbaselib.util.DialogHelper.showLoading(GetAndFillinMyInfoActivity.this, "");
                    // Set before the request so that all three HTTP callbacks take the move-on
                    // route.
                    imageTypeFlag = 4;
                    doAllUrlRequest(CardInplyWS.photoOcrUrl,
                            CardInplyWS.postPhotoOcr(mUploadImagePathAddress, ""
                                    + imageTypeFlag), CardInplyWS.photoOcrCardInply);
                }else {
                    // An empty path shows a toast and sends nothing, so the page stays open.
                    showShortToastCenter("行驶证照片错误，请返回上一步重新上传");
                }
            }

            @Override
            public void onDialogDismissListener() {

            }
        });
        tipDialog.show();
    }


    /**
     * 根据请求结果对个人信息类对象赋值，便于传递
     */
    private void goNextFormatNewMyInfo() {

        // Copies trimmed form values into myInfoNewDto and replaces display labels with codes:
        // custType becomes the usertype number and the invoice type becomes its index. After this
        // call the DTO no longer holds the labels that showData compares.
        String name = et_name.getText().toString().trim();
        String idNo = et_id.getText().toString().trim();
        String phone = et_phone.getText().toString().trim();
        String address = et_address.getText().toString().trim();
        String invoiceTitle = et_invoiceTitle.getText().toString().trim();

        myInfoNewDto.setCustType(""+usertype);
        myInfoNewDto.setCustName(name);
        myInfoNewDto.setCustIdNo(idNo);
        myInfoNewDto.setCustMobile(phone);
        myInfoNewDto.setAddress(address);
        myInfoNewDto.setInvoiceType(getInvoiceType);
        myInfoNewDto.setInvoiceTitle(invoiceTitle);

        // Personal ID types go through formatIdType, while company types are shifted by one, so
        // company index 0 (统一社会信用代码证书) is sent as "1" and index 5 as "6". idtype and
        // agentIdType keep the picker indexes, so a second pass sends the same codes. Personal
        // applicants always send agent type "1".
        if (usertype == USER_TYPE_PERSONAL){
            myInfoNewDto.setCustIdType(formatIdType(idtype));
            myInfoNewDto.setAgentIdType("1");
        }else if (usertype == USER_TYPE_COMPANY){
            //修正证件类型传递给服务器的数字
            myInfoNewDto.setCustIdType("" + (Integer.valueOf(idtype) + 1));

            // Department and agent fields are copied only for companies. A personal applicant
            // keeps whatever the DTO already held, which is "" for a new card.
            String department = et_department.getText().toString().trim();
            String agentName = et_agentName.getText().toString().trim();
            String agentIdNo = et_agentIdNo.getText().toString().trim();
            myInfoNewDto.setDepartment(department);
            myInfoNewDto.setAgentName(agentName);
            myInfoNewDto.setAgentIdType(formatIdType(agentIdType));
            myInfoNewDto.setAgentIdNo(agentIdNo);
        }
    }

    //格式化证件类型
    private String formatIdType(String idTypeString){
        // Maps a picker index to the code sent for personal and agent ID types. "0", "1", "2" and
        // "4" stay as they are, "3" becomes "5", "5" becomes "6" and "6" becomes "7", and any
        // other string falls back to "0".
        String newIdTypeString = "";
        switch (idTypeString){
            case "0":
                newIdTypeString = "0";
                break;
            case "1":
                newIdTypeString = "1";
                break;
            case "2":
                newIdTypeString = "2";
                break;
            case "3":
                newIdTypeString = "5";
                break;
            case "4":
                newIdTypeString = "4";
                break;
            case "5":
                newIdTypeString = "6";
                break;
            case "6":
                newIdTypeString = "7";
                break;
            default:
                newIdTypeString = "0";
                break;
        }

        return newIdTypeString;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Only a "newCardSuccess" event with
     * isFinished true closes the page; any other FinishEvent is ignored.
     */
    @Subscribe
    public void onEventMainThread(FinishEvent event) {

        LogUtils.LogError("orlin", "onEventMainThread = " + event.getMsgFlag());
        if(event.getMsgFlag().equals("newCardSuccess") && event.getIsFinished()){
            //用于当重新申请成功后返回该页面直接关闭
            GetAndFillinMyInfoActivity.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the register call in onCreate; without it the bus would keep a
        // reference to this page after it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 姓名输入变化监听
     */
    TextWatcher nameTextWatcher = new TextWatcher(){

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Reads the whole field rather than just the change, filters it with regExName and
            // writes it back only when something was removed. The setText call re-enters this
            // watcher, which then finds nothing to strip and stops. The cursor moves to the end
            // even when the edit was in the middle; for example, "李四@" becomes "李四".
            String keyStr = et_name.getText().toString();

            String filterIdCard = stringFilter(keyStr, regExName);
            if (!keyStr.equals(filterIdCard)) {
                //如果原文改变说明有不合法字符
                et_name.setText(filterIdCard);
                et_name.setSelection(filterIdCard.length());
            }
        }
    };

    /**
     * 经办人姓名输入变化监听
     */
    TextWatcher agentNameTextWatcher = new TextWatcher(){

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Same filter and cursor rule as the name field, applied to the agent's name.
            String keyStr = et_agentName.getText().toString();

            String filterIdCard = stringFilter(keyStr, regExName);
            if (!keyStr.equals(filterIdCard)) {
                //如果原文改变说明有不合法字符
                et_agentName.setText(filterIdCard);
                et_agentName.setSelection(filterIdCard.length());
            }
        }
    };

    /**
     * 地址输入变化监听
     */
    TextWatcher addressTextWatcher = new TextWatcher(){

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Same pattern with regExAddress, so characters allowed by that class survive while
            // other symbols are dropped as they are typed.
            String keyStr = et_address.getText().toString();

            String filterIdCard = stringFilter(keyStr, regExAddress);
            if (!keyStr.equals(filterIdCard)) {
                //如果原文改变说明有不合法字符
                et_address.setText(filterIdCard);
                et_address.setSelection(filterIdCard.length());
            }
        }
    };

    /**
     * @param str 通过正则表达式过滤，只有在正则表达式范围内的字符才会被保存
     * @return 过滤后的结果
     * @throws PatternSyntaxException
     */
    public static String stringFilter(String str,String fHex) throws PatternSyntaxException {

        //要过滤出的字符

        String regEx = fHex;

        // Compiles fHex on every call, deletes every match and then trims. With the negated
        // classes used here, only allowed characters remain. A malformed pattern throws
        // PatternSyntaxException before anything is removed.
        Pattern p = Pattern.compile(regEx);

        Matcher m = p.matcher(str);

        return m.replaceAll("").trim();

    }
}
