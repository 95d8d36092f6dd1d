/*
 * Collects a vehicle's details for a card reservation: plate, seat count, model, plate colour and
 * passenger/truck binding. Intent extras can fill these in beforehand, along with an existing
 * cardRequestId. The two pickers store the chosen item's position as a string code, and Next
 * checks the text fields before sending the applyCard request. When that succeeds, a coupon
 * request follows, and its answer replaces the form with a tips panel. A separate button fetches
 * the user's profile and opens either an edit screen or a display screen. Every response comes
 * back through OnHttpTaskComplete, which picks its branch by method name.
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
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.MyInfoMDL;
import com.belrero.gxetc.webservice.ApplyCardWS;
import com.belrero.gxetc.webservice.CouponWS;
import com.belrero.gxetc.webservice.UserInfoWS;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

public class ApplyCardActivity extends BaseActivity {

    private EditText et_plate, et_num, et_carModel;
    private TextView tv_color, tv_trunk, tv_tips;
    private LinearLayout ll_color, ll_trunk, ll_tips, ll_bg;
    private Button btn_next, btn_applylist, btn_userinfo;
    private Button btn_ok;
    com.belrero.gxetc.utils.DialogHelper carColorDialog, isTrunkDialog;
    /**
     * isTrunk and carColor hold the index of the chosen entry in isTrunks and carColors as a
     * string. The defaults "2" and "0" point to the third trunk option and the first colour.
     */
    private String isTrunk = "2", carColor = "0", cardRequestId;
    List<String> isTrunks = new ArrayList<>();
    List<String> carColors = new ArrayList<>();
    private ScrollView scrollview;
    /**
     * canEdit guards both pickers, their item callbacks and Next. firstApply decides whether the
     * list button opens ApplyCardListActivity before the screen closes.
     */
    boolean canEdit = true,firstApply = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_apply_card);
        setTitle("预约车辆信息");
        initView();
        initIntentData();
        initData();
    }

    /**
     * Runs after initView because it writes into the views found there.
     */
    private void initIntentData() {
        Bundle bd = getIntent().getExtras();
        if (bd != null) {
            cardRequestId = bd.getString("cardRequestId");
            cardRequestId = bd.getString("cardRequestId");
            String carColor = bd.getString("carColor");
            String carNo = bd.getString("carNo");
            String carSeat = bd.getString("carSeat");
            String carModel = bd.getString("carModel");
            String isTrunk = bd.getString("isTrunk");

            tv_color.setText(carColor);
            // Turns the shown label back into its code by its place in carColors; "黄" becomes "1".
            // A label that is not in the list is still shown, but the code stays as it was.
            if (carColor.equals("蓝")) {
                this.carColor = "0";
            } else if (carColor.equals("黄")) {
                this.carColor = "1";
            } else if (carColor.equals("白")) {
                this.carColor = "2";
            } else if (carColor.equals("黑")) {
                this.carColor = "3";
            }

            tv_trunk.setText(isTrunk);
            // Uses the same mapping by position as isTrunks, so "货车" becomes "1".
            if (isTrunk.equals("不绑定客货类型")) {
                this.isTrunk = "0";
            } else if (isTrunk.equals("货车")) {
                this.isTrunk = "1";
            } else if (isTrunk.equals("客车")) {
                this.isTrunk = "2";
            }

            et_plate.setText(carNo);
            et_num.setText(carSeat);
            et_carModel.setText(carModel);

        }
    }

    private void initView() {
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        et_plate = (EditText) findViewById(R.id.et_plate);
        et_num = (EditText) findViewById(R.id.et_num);
        et_carModel = (EditText) findViewById(R.id.et_carModle);
        tv_color = (TextView) findViewById(R.id.tv_color);
        tv_trunk = (TextView) findViewById(R.id.tv_trunk);
        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_trunk = (LinearLayout) findViewById(R.id.ll_trunk);
        ll_tips = (LinearLayout) findViewById(R.id.ll_tips);
        ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_applylist = (Button) findViewById(R.id.applylist);
        btn_userinfo = (Button) findViewById(R.id.user_info);

        ll_color.setOnClickListener(onclickListener);
        ll_trunk.setOnClickListener(onclickListener);
        btn_next.setOnClickListener(onclickListener);
        btn_applylist.setOnClickListener(onclickListener);
        btn_userinfo.setOnClickListener(onclickListener);
    }

    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_color:
                    if (!canEdit)
                        return;
                    carColorDialog.showPopupWindow(carColors);
                    break;
                case R.id.ll_trunk:
                    if (!canEdit)
                        return;
                    isTrunkDialog.showPopupWindow(isTrunks);
                    break;
                // The fields are checked in order, and only the first empty one gets a toast; the
                // request is sent only when all three are filled.
                case R.id.btn_next:
                    if (!canEdit)
                        return;
                    String carNo = et_plate.getText().toString();
                    String carSeat = et_num.getText().toString();
                    String carModel = et_carModel.getText().toString();
                    if (TextUtils.isEmpty(carNo)) {
                        showShortToastCenter("请输入车牌号码");
                        return;
                    }
                    if (TextUtils.isEmpty(carSeat)) {
                        showShortToastCenter("请输入车座数量");
                        return;
                    }
                    if (TextUtils.isEmpty(carModel)) {
                        showShortToastCenter("请输入车辆品牌型号");
                        return;
                    }
                    // This plain loading dialog is opened before goNext, which opens one again
                    // with a submitting message.
                    DialogHelper.showLoading(ApplyCardActivity.this, "");
                    goNext(carNo, carSeat, isTrunk, carModel, carColor);
                    break;
                case R.id.applylist:
                    // The screen always finishes; the request list opens first only when
                    // firstApply is set.
                    if(firstApply)
                    	openActivity(ApplyCardListActivity.class);
                    finish();
                    break;
                case R.id.btn_ok:
                    finish();

                    break;
                case R.id.user_info:
                    // Requests the profile here; the myInfo branch of OnHttpTaskComplete then
                    // picks which screen to open.
                    if (CurrApplication.user != null) {
                        DialogHelper.showLoading(ApplyCardActivity.this, "");
                        doRequest(UserInfoWS.url, UserInfoWS.myInfoParams(CurrApplication.user.getKey(),
                                CurrApplication.user.getToken()), UserInfoWS.myInfo);
                    } else {
                        showLoginDialog();
                    }
                    break;
            }
        }
    };

    /**
     * The order of these entries sets the codes, because a picker's position becomes the code sent
     * to the server.
     */
    private void initData() {
        carColors.add("蓝");
        carColors.add("黄");
        carColors.add("白");
        carColors.add("黑");
        carColorDialog = new com.belrero.gxetc.utils.DialogHelper();
        carColorDialog.initPopupWindow(this, "请选择车牌颜色",
                new com.belrero.gxetc.utils.DialogHelper.Itemclick() {
                    @Override
                    public void OnItemClickListener(int position) {
                        if (!canEdit)
                            return;

                        // For example, position 3 stores "3" and shows "黑".
                        carColor = position + "";
                        tv_color.setText(carColors.get(position));
                    }
                });

        isTrunks.add("不绑定客货类型");
        isTrunks.add("货车");
        isTrunks.add("客车");
        isTrunkDialog = new com.belrero.gxetc.utils.DialogHelper();
        isTrunkDialog.initPopupWindow(this, "请选择是否货车", new com.belrero.gxetc.utils.DialogHelper.Itemclick() {
            @Override
            public void OnItemClickListener(int position) {
                if (!canEdit)
                    return;

                // Position 1 stores "1" and shows "货车".
                isTrunk = position + "";
                tv_trunk.setText(isTrunks.get(position));
            }
        });
    }


    private void goNext(String carNo, String carSeat, String isTrunk, String carModel, String carColor) {
        // A missing or empty cardRequestId is always sent as "".
        if(TextUtils.isEmpty(cardRequestId))
            cardRequestId = "";

        if(CurrApplication.user != null) {
            DialogHelper.showLoading(ApplyCardActivity.this, "正在提交...");
            doRequest(ApplyCardWS.url, ApplyCardWS.
                    applyCardParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(),
                            carNo, carSeat, isTrunk, carModel, carColor, cardRequestId), ApplyCardWS.applyCard);
        }else{
            // Closes the dialog the caller opened, since no request will follow to close it.
            DialogHelper.endLoading();
            showLoginDialog();
        }
    }

    @Override
    public void OnHttpTaskComplete(String result, String mothedName) {
        // The dialog is closed before any check, so a response that fails checkX returns with
        // nothing left on screen.
        DialogHelper.endLoading();
        super.OnHttpTaskComplete(result, mothedName);
        LogUtils.i(result);
        if (!checkX(result))
            return;
        if (mothedName.equals(UserInfoWS.myInfo)) {
            JSONObject json = JSONObject.parseObject(result);
            String status = FastJsonUtils.getString(json, "result");
            if (status.equals("true")) {
                String dto = FastJsonUtils.getString(json, "dto");
                MyInfoMDL infoMDL = FastJsonUtils.parseObjectJSON(dto, MyInfoMDL.class);
                boolean isCheckSuccess = false;
                // The canUpdate flag from the same response is passed on to ShowMyInfoActivity.
                boolean canUpdate = FastJsonUtils.getString(json, "canUpdate").equals("true");
                if (infoMDL != null) {
                    // An empty user name sends the user to the edit screen; otherwise the display
                    // screen gets the profile and the flag. Either way this screen closes.
                    if (infoMDL.getEtcUserName().equals("")) {
                        openActivity(UpdateMyInfoActivity.class);
                        finish();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("canPersonalInfoUpdate", canUpdate);
                        bundle.putSerializable("MyInfoMDL", infoMDL);
                        openActivity(ShowMyInfoActivity.class, bundle);
                        finish();
                    }
                } else {
                    showShortToastCenter("获取用户信息异常");
                }
            } else {
                showShortToastCenter(FastJsonUtils.getString(json, "message"));
            }
        } else if (mothedName.equals(ApplyCardWS.applyCard)) {
            JSONObject json = JSONObject.parseObject(result);
            String status = FastJsonUtils.getString(json, "result");
            if ("true".equals(status)) {
                // A successful application leads straight into the coupon request, using the same
                // user credentials that sent applyCard.
                DialogHelper.showLoading(ApplyCardActivity.this, "");
                doRequest(CouponWS.url, CouponWS.
                        fillUserInfoCoupon(CurrApplication.user.getKey(), CurrApplication.user.getToken()), CouponWS.fillUserInfoCoupon);
            } else {
                showShortToastCenter(FastJsonUtils.getString(json, "message"));
            }
        } else if (mothedName.equals(CouponWS.fillUserInfoCoupon)) {
            JSONObject json = JSONObject.parseObject(result);
            if (FastJsonUtils.getString(json, "result").equals("true")) {
                // Both outcomes hide the form, show the tips panel and set the success title. Only
                // the button text depends on whether the coupon was received.
                if (FastJsonUtils.getString(json, "received").equals("true")) {
                    scrollview.setVisibility(View.GONE);
                    ll_tips.setVisibility(View.VISIBLE);
                    setTitle("预约成功");
                    btn_userinfo.setText("查看个人信息");
                } else {
                    scrollview.setVisibility(View.GONE);
                    ll_tips.setVisibility(View.VISIBLE);
                    setTitle("预约成功");
                    btn_userinfo.setText("完善个人信息有奖");
                }
            } else {
                showShortToastCenter(FastJsonUtils.getString(json, "message"));
            }
        }
    }


}
