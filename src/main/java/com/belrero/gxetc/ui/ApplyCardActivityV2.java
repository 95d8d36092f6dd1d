/*
 * Collects the vehicle details for a card appointment, shows them for editing or read-only
 * viewing, and submits them with the personal details and image map it receives. onCreate reads
 * the launch bundle into the DTOs and flags, binds views, builds the two choice popups, applies
 * the edit permission, and fills the form from the car DTO. The order of these calls matters:
 * initView chooses listeners from the flags, so getIntentData must run first, and showData needs
 * the bound views. Confirming copies validated input into carInfoNewDto and sends it; the response
 * replaces the form with a success tip and posts a FinishEvent.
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
import com.belrero.gxetc.dialog_folder.TipModifyDialog;
import com.belrero.gxetc.eventbus.FinishEvent;
import com.belrero.gxetc.model.CarInfoNewDto;
import com.belrero.gxetc.model.MyInfoNewDto;
import com.belrero.gxetc.utils.DialogHelper;
import com.belrero.gxetc.webservice.CardInplyWS;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ApplyCardActivityV2 extends BaseActivity {

    private ScrollView scrollview;
    private EditText et_plate, et_seat_num, et_carry_num, et_carModel, et_carVin;
    private TextView tv_color, tv_trunk;
    private LinearLayout ll_color, ll_bg, ll_tips, ll_seat_num, ll_carry_num,ll_trunk;
    private Button btn_next, btn_applylist;
    /**
     * Vehicle-type codes as stored in isTrunk: 1 is a truck (the carry-weight row is shown) and 2
     * is a passenger car (the seat row is shown); 0, set only by showData, means no type is bound.
     * The default "2" starts the form in passenger mode.
     */
    private final int IS_TRUNKS_YES = 1, IS_TRUNKS_NO = 2;
    private String isTrunk = "" + IS_TRUNKS_NO;
    /**
     * Plate-colour code, equal to the index in carColors: 0 blue, 1 yellow, 2 white, 3 black. It
     * is sent as the colour value on submit.
     */
    private String carColor = 0 + "";
    private String cardRequestId;
    /**
     * With no extras at all, isNewCard stays true and the form is editable. With extras, both
     * flags default to false when their keys are missing, which makes the form read-only.
     */
    private boolean  isNewCard = true, isCanEdit = false;
    List<String> isTrunks = new ArrayList<>();
    List<String> carColors = new ArrayList<>();
    DialogHelper isTrunkDialog, carColorDialog;
    private TipModifyDialog tipDialog;

    /**
     * 供用户提交信息 接口所使用
     */
    private Bundle bundle;
    /**
     * mImageMap and myInfoNewDto are replaced from the bundle only when the form is editable;
     * otherwise they stay the empty instances created in getIntentData.
     */
    private Map<Integer, String> mImageMap;
    private CarInfoNewDto carInfoNewDto;
    private MyInfoNewDto myInfoNewDto;

    /**
     * methods for life cycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_apply_card_v2);
        setTitle("预约车辆信息");

        // The flags must be read before initView, which uses them to attach the chooser listeners
        // and to show or hide the next button.
        getIntentData();
        initView();
        initData();
        setEditableAndSelectable();
        showData();
    }

    /**
     * Turning off both focus flags keeps each EditText showing its text but blocks typing. This
     * covers plate, VIN, model, seat and carry; the colour and type rows are locked instead by
     * initView not attaching their listeners.
     */
    private void setEditableAndSelectable() {
        et_plate.setFocusable(isNewCard || isCanEdit);
        et_plate.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_carVin.setFocusable(isNewCard || isCanEdit);
        et_carVin.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_carModel.setFocusable(isNewCard || isCanEdit);
        et_carModel.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_seat_num.setFocusable(isNewCard || isCanEdit);
        et_seat_num.setFocusableInTouchMode(isNewCard || isCanEdit);
        et_carry_num.setFocusable(isNewCard || isCanEdit);
        et_carry_num.setFocusableInTouchMode(isNewCard || isCanEdit);
    }

    private void getIntentData() {
        bundle = getIntent().getExtras();
        carInfoNewDto = new CarInfoNewDto();
        myInfoNewDto = new MyInfoNewDto();
        mImageMap = new HashMap<>();
        if (null != bundle) {
            isNewCard = bundle.getBoolean("cardInfoNew", false);
            isCanEdit = bundle.getBoolean("cardInfoCanEdit", false);
            cardRequestId = bundle.getString("cardRequestId");
            // This overwrites the fresh CarInfoNewDto created above, so the form and the later
            // submit both use the DTO passed in by the caller.
            carInfoNewDto = (CarInfoNewDto)bundle.getSerializable("carInfoNewDto");

            if(isNewCard || isCanEdit){
                myInfoNewDto = (MyInfoNewDto) bundle.getSerializable("myInfoNewDto");
                mImageMap = (Map<Integer, String>) bundle.getSerializable("mImageMap");
            }
        }
    }

    /**
     * Fills the form and converts the stored display labels back into codes. Example: isTrunk "货车"
     * sets code "1", which shows the carry row, hides the seat row and fills it only when carCarry
     * is above 0. A label that matches no branch keeps the current code, and code 0 matches
     * neither visibility branch, so both rows keep their layout state.
     */
    private void showData() {

        String carNo = carInfoNewDto.getCarNo();//车牌号
        String carVin = carInfoNewDto.getCarVin();//车架号
        String carModel = carInfoNewDto.getCarModel();//品牌型号
        String carColor = carInfoNewDto.getCarColor();//车牌颜色
        String isTrunk = carInfoNewDto.getIsTrunk();//客车/货车
        int carSeat = carInfoNewDto.getCarSeat();//座位数
        int carCarry = carInfoNewDto.getCarCarry();//载重

        tv_trunk.setText(isTrunk);
        if (isTrunk.equals("不绑定客货类型")) {
            this.isTrunk = 0 + "";
        } else if (isTrunk.equals("货车")) {
            this.isTrunk = 1 + "";
        } else if (isTrunk.equals("客车")) {
            this.isTrunk = 2 + "";
        }
        tv_color.setText(carColor);
        if (carColor.equals("蓝")) {
            this.carColor = 0 + "";
        } else if (carColor.equals("黄")) {
            this.carColor = 1 + "";
        } else if (carColor.equals("白")) {
            this.carColor = 2 + "";
        } else if (carColor.equals("黑")) {
            this.carColor = 3 + "";
        }

        et_plate.setText(carNo);
        et_carVin.setText(carVin);
        et_carModel.setText(carModel);

        if (IS_TRUNKS_NO == Integer.valueOf(this.isTrunk)) {
            ll_seat_num.setVisibility(View.VISIBLE);
            ll_carry_num.setVisibility(View.GONE);
            if(carSeat > 0){
                et_seat_num.setText(carSeat + "");
            }
        } else if (IS_TRUNKS_YES == Integer.valueOf(this.isTrunk)) {
            ll_carry_num.setVisibility(View.VISIBLE);
            ll_seat_num.setVisibility(View.GONE);
            if(carCarry > 0){
                et_carry_num.setText(carCarry + "");
            }
        }
    }

    private void initView() {
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        et_plate = (EditText) findViewById(R.id.et_plate);
        et_seat_num = (EditText) findViewById(R.id.et_seat_num_input);
        et_carry_num = (EditText) findViewById(R.id.et_carry_num_input);
        et_carModel = (EditText) findViewById(R.id.et_carModle);
        et_carVin = (EditText) findViewById(R.id.et_carVin);

        tv_color = (TextView) findViewById(R.id.tv_color);
        tv_trunk = (TextView) findViewById(R.id.tv_trunk);

        ll_color = (LinearLayout) findViewById(R.id.ll_color);
        ll_trunk = (LinearLayout) findViewById(R.id.ll_trunk);

        ll_tips = (LinearLayout) findViewById(R.id.ll_tips);
        ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
        ll_seat_num = (LinearLayout) findViewById(R.id.ll_seat_num);
        ll_carry_num = (LinearLayout) findViewById(R.id.ll_carry_num);

        btn_next = (Button) findViewById(R.id.btn_next);
        btn_applylist = (Button)findViewById(R.id.applylist);
        // In read-only mode the colour and type rows get no click listener, and the next button is
        // hidden. The button still receives the shared listener, whose handler checks the flags
        // again.
        if (isNewCard || isCanEdit) {
            ll_color.setOnClickListener(onclickListener);
            ll_trunk.setOnClickListener(onclickListener);
            btn_next.setVisibility(View.VISIBLE);
        } else {
            btn_next.setVisibility(View.GONE);
        }
        btn_next.setOnClickListener(onclickListener);
        btn_applylist.setOnClickListener(onclickListener);
    }

    /**
     * List order is part of the code mapping. A colour's position becomes its code directly, while
     * a type's position is shifted by one: position 0 "货车" becomes "1" and position 1 "客车" becomes
     * "2". Code 0 therefore cannot be chosen here.
     */
    private void initData() {
        carColors.add("蓝");
        carColors.add("黄");
        carColors.add("白");
        carColors.add("黑");

        carColorDialog = new DialogHelper();
        carColorDialog.initPopupWindow(this, "请选择车牌颜色", new DialogHelper.Itemclick() {
            @Override
            public void OnItemClickListener(int position) {
                carColor = position + "";
                tv_color.setText(carColors.get(position));
            }
        });

        isTrunks.add("货车");
        isTrunks.add("客车");
        isTrunkDialog = new DialogHelper();
        isTrunkDialog.initPopupWindow(this, "请选择客车/货车", new DialogHelper.Itemclick() {
            @Override
            public void OnItemClickListener(int position) {
                // Choosing a type switches the visible input row straight away, so validation and
                // submit read the matching field.
                isTrunk = (position + 1) + "";
                tv_trunk.setText(isTrunks.get(position));
                if (IS_TRUNKS_NO == Integer.valueOf(isTrunk)) {
                    ll_seat_num.setVisibility(View.VISIBLE);
                    ll_carry_num.setVisibility(View.GONE);
                } else if (IS_TRUNKS_YES == Integer.valueOf(isTrunk)) {
                    ll_carry_num.setVisibility(View.VISIBLE);
                    ll_seat_num.setVisibility(View.GONE);
                }
            }
        });
    }

    View.OnClickListener onclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_next:
                    if (isNewCard || isCanEdit) {
                        // Validation runs before the confirmation dialog; a failed check shows a
                        // toast and nothing is sent.
                        if (isNewCardCanGoNext()) {
                            LogUtils.LogError("lenita", "ApplyCardActivity cardRequestId = " + cardRequestId);
                            showTipDialog();
                        }
                    } else {
                        return;
                    }
                    break;
                case R.id.applylist:
                    openActivity(ApplyCardListActivityV2.class);
                    finish();
                    break;
                case R.id.btn_ok:
                    finish();
                    break;
                case R.id.ll_color:
                    carColorDialog.showPopupWindow(carColors);
                    break;
                case R.id.ll_trunk:
                    isTrunkDialog.showPopupWindow(isTrunks);
                    break;
            }
        }
    };

    /**
     * Writes the confirmed values into carInfoNewDto, with a fixed card type of "22". carUpdateOld
     * is "1" when an existing request is being edited and "0" for a new one, and cardRequestId
     * goes along with it. The loading dialog opened here is closed in OnHttpTaskComplete. If no
     * user is logged in, a login dialog is shown and nothing is sent.
     */
    private void goNextFormatNewCarInfo(String carNo, int carSeat, int carCarry, String isTrunk, String carModel, String carColor, String carVin) {
        if (null != CurrApplication.user) {

            carInfoNewDto.setCarNo(carNo);
            carInfoNewDto.setCarSeat(carSeat);
            carInfoNewDto.setCarCarry(carCarry);
            carInfoNewDto.setIsTrunk(isTrunk);
            carInfoNewDto.setCarModel(carModel);
            carInfoNewDto.setCarColor(carColor);
            carInfoNewDto.setCarVin(carVin);
            carInfoNewDto.setCardType("22");


            String carUpdateOld = "0";
            if (!isNewCard) {
                carUpdateOld = "1";
            }

            com.belrero.gstbaselib.util.DialogHelper.showLoading(this, "正在提交...");
            doRequest(CardInplyWS.url, CardInplyWS.applyCardNewParams(CurrApplication.user.getKey(),
                    CurrApplication.user.getToken(), mImageMap, myInfoNewDto, carInfoNewDto, carUpdateOld, cardRequestId),
                    CardInplyWS.applyCardNew);

        } else {
            showLoginDialog();
        }
    }

    /**
     * Checks run in a fixed order: plate, then model, then VIN, then one count. Only the first
     * failure produces a toast. Seats are required and must be above 0 only for type 2, and carry
     * weight only for type 1; type 0 skips both checks.
     */
    private Boolean isNewCardCanGoNext() {
        String plate = et_plate.getText().toString().trim();
        String seat_num = et_seat_num.getText().toString().trim();
        String carry_num = et_carry_num.getText().toString().trim();
        String carmodle = et_carModel.getText().toString().trim();
        String carVin = et_carVin.getText().toString().trim();
        if (TextUtils.isEmpty(plate)) {
            showShortToastCenter("请输入车牌号码");
            return false;
        } else if (TextUtils.isEmpty(carmodle)) {
            showShortToastCenter("请输入车辆品牌型号");
            return false;
        } else if (TextUtils.isEmpty(carVin)) {
            showShortToastCenter("请输入车辆识别号");
            return false;
        } else if (Integer.valueOf(isTrunk).intValue() == 2) {
            if (TextUtils.isEmpty(seat_num)) {
                showShortToastCenter("请输入车座数量");
                return false;
            } else if (Integer.valueOf(seat_num).intValue() <= 0) {
                showShortToastCenter("车座数量应该大于0");
                return false;
            }
        } else if (Integer.valueOf(isTrunk).intValue() == 1) {
            if (TextUtils.isEmpty(carry_num)) {
                showShortToastCenter("请输入载重量");
                return false;
            } else if (Integer.valueOf(carry_num).intValue() <= 0) {
                showShortToastCenter("载重量应该大于0");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new dialog on every call. Its confirm handler reads the fields again and parses
     * only the count that fits the current type, leaving the other count at 0. Example: for type 1
     * with carry "5", it submits seat 0 and carry 5.
     */
    private void showTipDialog() {
        if (tipDialog != null) {
            tipDialog = null;
        }
        String content = getResources().getString(R.string.text_tip_sure_commit_all_info);
        tipDialog = new TipModifyDialog(this, content, "修改", new TipModifyDialog.Listener() {
            @Override
            public void onSureListener() {
                String plate = et_plate.getText().toString().trim();
                String carModel = et_carModel.getText().toString().trim();
                String carVin = et_carVin.getText().toString().trim();
                int seat_num = 0;
                int carry_num = 0;
                if (Integer.valueOf(isTrunk).intValue() == 2) {
                    seat_num = Integer.valueOf(et_seat_num.getText().toString().trim()).intValue();
                } else if (Integer.valueOf(isTrunk).intValue() == 1) {
                    carry_num = Integer.valueOf(et_carry_num.getText().toString().trim()).intValue();
                }

                goNextFormatNewCarInfo(plate, seat_num, carry_num, isTrunk, carModel, carColor, carVin);
            }

            @Override
            public void onDialogDismissListener() {
            }
        });
        tipDialog.show();
    }

    /**
     * The loading dialog is closed before any other step, so it also goes away when checkX rejects
     * the response. On success the scroll form is hidden, the tip layout is shown, the title
     * changes, and a FinishEvent tagged "newCardSuccess" is posted; on failure the server's
     * message is shown as a toast.
     */
    @Override
    public void OnHttpTaskComplete(final String jsonTxt, String url) {
        com.belrero.gstbaselib.util.DialogHelper.endLoading();
        super.OnHttpTaskComplete(jsonTxt, url);
        LogUtils.i(jsonTxt);

        if (!checkX(jsonTxt)) {
            return;
        }
        JSONObject result = JSONObject.parseObject(jsonTxt);
        if (url.equals(CardInplyWS.applyCardNew)) {
            LogUtils.LogError("lenita", "type.equals(CardInplyWS.applyCardNew)");
            if (FastJsonUtils.getString(result, "result").equals("true")) {
                scrollview.setVisibility(View.GONE);
                ll_tips.setVisibility(View.VISIBLE);
                setTitle("预约成功");
                EventBus.getDefault().post(new FinishEvent("newCardSuccess", true));
            } else {
                showShortToastCenter(FastJsonUtils.getString(result, "message"));
            }
        }
    }

}
