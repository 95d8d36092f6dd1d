/*
 * Runs a single-class toll query between two stations. onCreate requests the station list, and
 * OnHttpTaskComplete stores it in GlobalData.stationMDLs with pinyin names. Tapping the entry or
 * exit row sets GlobalData.chooseStart or chooseEnd and opens PassChooseStationActivity, which
 * writes GlobalData.start or end, and onResume then shows them. A bottom popup sets the vehicle
 * letter in carType, and search sends both station codes with that letter, showing the reply's
 * message in tvMoney. onDestroy clears the shared start and end so they do not carry over.
 */
package com.belrero.gxetc.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.liucanwen.citylist.widget.ContactItemInterface;
import com.liucanwen.citylist.widget.pinyin.PinYin;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.StationMDL;
import com.belrero.gxetc.webservice.UtilWS;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

public class PassChargeActivity extends BaseActivity {
    Button btnSearch;
    TextView tvMoney, tvType, tvEnter, tvExit;
    LinearLayout llType, llEnter, llExit;
    private PopupWindow popupWindow;
    private LinearLayout ll_popup;
    private RelativeLayout rl_pop_parent;
    /**
     * Vehicle class letter sent with the charge request; "A" matches the first popup option, and
     * the options set A, B, C or E.
     */
    String carType = "A";
    boolean isOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_pass_charge);
        setTitle("通行费查询");
        loadData();
        initView();
        initPopWindow();
    }

    private void initView() {
        btnSearch = (Button) findViewById(R.id.btnSearch);
        tvMoney = (TextView) findViewById(R.id.tvMoney);
        tvType = (TextView) findViewById(R.id.tvType);
        tvEnter = (TextView) findViewById(R.id.tvEnter);
        tvExit = (TextView) findViewById(R.id.tvExit);
        llType = (LinearLayout) findViewById(R.id.llType);
        llEnter = (LinearLayout) findViewById(R.id.llEnter);
        llExit = (LinearLayout) findViewById(R.id.llExit);

        btnSearch.setOnClickListener(clickListener);
        llType.setOnClickListener(clickListener);
        llEnter.setOnClickListener(clickListener);
        llExit.setOnClickListener(clickListener);
    }

    /**
     * Starts the station request tagged UtilWS.getStation; until its reply fills
     * GlobalData.stationMDLs, taps on the entry and exit rows do nothing.
     */
    private void loadData() {
        DialogHelper.showLoading(this, "");
        doRequest(UtilWS.url, UtilWS.getStationParams(), UtilWS.getStation);
    }

    @Override
    protected void onResume() {
        // Re-reads the shared selection each time the screen returns, which is how a station
        // picked in PassChooseStationActivity reaches these views.
        super.onResume();
        if (GlobalData.start != null) {
            tvEnter.setText(GlobalData.start.getDisplayInfo());
        }
        if (GlobalData.end != null) {
            tvExit.setText(GlobalData.end.getDisplayInfo());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the shared selection keeps a later query screen from starting with these
        // stations.
        GlobalData.start = null;
        GlobalData.end = null;
    }

    /**
     * One listener serves both the main layout and the popup's views, told apart by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSearch:
                    // Both stations must be picked first, since search reads their codes without
                    // null checks.
                    if (GlobalData.start == null) {
                        showShortToastCenter("请选择入站");
                        return;
                    }
                    if (GlobalData.end == null) {
                        showShortToastCenter("请选择出站");
                        return;
                    }
                    search();
                    break;
                case R.id.llType:
                    open();
                    break;
                case R.id.llEnter:
                    if (GlobalData.stationMDLs != null) {
                        // Exactly one flag is set so the chooser knows whether the tapped station
                        // becomes the start or the end.
                        GlobalData.chooseStart = true;
                        GlobalData.chooseEnd = false;
                        openActivity(PassChooseStationActivity.class);
                    }
                    break;
                case R.id.llExit:
                    if (GlobalData.stationMDLs != null) {
                        GlobalData.chooseEnd = true;
                        GlobalData.chooseStart = false;
                        openActivity(PassChooseStationActivity.class);
                    }
                    break;
                // Each vehicle option closes the popup, stores its letter and copies its own label
                // into tvType.
                case R.id.tvType1:
                    popWindowClose();
                    carType = "A";
                    tvType.setText(((TextView) v).getText());
                    break;
                case R.id.tvType2:
                    popWindowClose();
                    carType = "B";
                    tvType.setText(((TextView) v).getText());
                    break;
                case R.id.tvType3:
                    popWindowClose();
                    carType = "C";
                    tvType.setText(((TextView) v).getText());
                    break;
                case R.id.tvType4:
                    popWindowClose();
                    carType = "E";
                    tvType.setText(((TextView) v).getText());
                    break;
                case R.id.iv_close:
                    popWindowClose();
                    break;
            }
        }
    };

    /**
     * The reply carries the UtilWS.getCharge tag, so OnHttpTaskComplete shows its message in
     * tvMoney.
     */
    public void search() {
        DialogHelper.showLoading(this, "");
        doRequest(UtilWS.url,
                UtilWS.getChargeParams(GlobalData.start.getCode(),
                        GlobalData.end.getCode(), carType), UtilWS.getCharge);
    }

    /**
     * Needs initPopWindow to have run; shows the popup at the bottom and slides ll_popup in with
     * pop_push_bottom_in.
     */
    private void open() {
        popupWindow.showAtLocation(rl_pop_parent, Gravity.BOTTOM, 0, 0);
        Animation translateAnimation = AnimationUtils.loadAnimation(this,
                R.anim.pop_push_bottom_in);
        ll_popup.startAnimation(translateAnimation);
    }

    /**
     * Builds the vehicle-class popup once, full width and as tall as its content, and wires its
     * close icon and four options to clickListener.
     */
    public void initPopWindow() {
        popupWindow = new PopupWindow(this);
        View view = getLayoutInflater().inflate(R.layout.pop_choose_cartype,
                null);

        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setContentView(view);

        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        rl_pop_parent = (RelativeLayout) view.findViewById(R.id.rl_pop_parent);

        ImageView ivClose = (ImageView) view.findViewById(R.id.iv_close);
        TextView tvType1 = (TextView) view.findViewById(R.id.tvType1);
        TextView tvType2 = (TextView) view.findViewById(R.id.tvType2);
        TextView tvType3 = (TextView) view.findViewById(R.id.tvType3);
        TextView tvType4 = (TextView) view.findViewById(R.id.tvType4);

        ivClose.setOnClickListener(clickListener);
        tvType1.setOnClickListener(clickListener);
        tvType2.setOnClickListener(clickListener);
        tvType3.setOnClickListener(clickListener);
        tvType4.setOnClickListener(clickListener);
    }

    private void popWindowClose() {
        // Clearing the animation after dismissing leaves ll_popup ready for the slide-in on the
        // next open.
        popupWindow.dismiss();
        ll_popup.clearAnimation();
    }

    @Override
    public void OnHttpTaskComplete(String content, String tag) {
        // The loading dialog is closed for either request before anything else; content rejected
        // by checkX ends handling here.
        DialogHelper.endLoading();
        if (!checkX(content))
            return;

        JSONObject jobj = JSONObject.parseObject(content);
        // Only a "result" field equal to the string "true" counts as success; any other value goes
        // to showMsg.
        if ("true".equals(FastJsonUtils.getString(jobj, "result"))) {
            if (tag.equals(UtilWS.getStation)) {
                List<StationMDL> list = JSON.parseArray(
                        FastJsonUtils.getString(jobj, "list"), StationMDL.class);
                // A null or empty list keeps whatever GlobalData.stationMDLs held before, so after
                // an empty first reply the chooser stays closed.
                if (list != null && list.size() > 0) {
                    GlobalData.stationMDLs = new ArrayList<ContactItemInterface>();
                    for (StationMDL stationMDL : list) {
                        // Storing the pinyin of each name as its full name lets the chooser match
                        // a search on pinyin as well as on the name.
                        stationMDL.setFullName(PinYin.getPinYin(stationMDL
                                .getOrgaName()));
                        GlobalData.stationMDLs.add(stationMDL);
                    }
                }
            } else if (tag.equals(UtilWS.getCharge)) {
                String message = FastJsonUtils.getString(jobj, "message");
                tvMoney.setText(message);
            }
        } else {
            showMsg(jobj);
        }
    }
}
