/*
 * Runs a toll query between two stations that returns the fee for every vehicle class at once. The
 * station flow matches PassChargeActivity: onCreate requests the station list, the entry and exit
 * labels open PassChooseStationActivity through GlobalData.chooseStart or chooseEnd, and onResume
 * shows GlobalData.start and end. ivChange swaps the two picks, search sends only the two station
 * codes, and the reply fills one view per class. onDestroy clears start and end.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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

public class PassChargeActivity_1 extends BaseActivity {
    Button btnSearch;
    /**
     * tvCar1 to tvCar4 show the fees the charge reply carries under keys A, B, C and E.
     */
    TextView tvEnter, tvExit, tvCar1, tvCar2, tvCar3, tvCar4;
    ImageView ivChange;

    private PopupWindow popupWindow;
    private LinearLayout ll_popup;
    private RelativeLayout rl_pop_parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_pass_charge_1);
        setTitle("通行费查询");
        loadData();
        initView();
    }

    private void initView() {
        btnSearch = (Button) findViewById(R.id.btnSearch);
        tvEnter = (TextView) findViewById(R.id.tvEnter);
        tvExit = (TextView) findViewById(R.id.tvExit);
        tvCar1 = (TextView) findViewById(R.id.tvCar1);
        tvCar2 = (TextView) findViewById(R.id.tvCar2);
        tvCar3 = (TextView) findViewById(R.id.tvCar3);
        tvCar4 = (TextView) findViewById(R.id.tvCar4);
        ivChange = (ImageView) findViewById(R.id.ivChange);

        btnSearch.setOnClickListener(clickListener);
        tvEnter.setOnClickListener(clickListener);
        tvExit.setOnClickListener(clickListener);
        ivChange.setOnClickListener(clickListener);
    }

    private void loadData() {
        DialogHelper.showLoading(this, "");
        doRequest(UtilWS.url, UtilWS.getStationParams(), UtilWS.getStation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (GlobalData.start != null) {
            // Shows picks made in the chooser when this screen comes back to the front.
            tvEnter.setText(GlobalData.start.getDisplayInfo());
        }
        if (GlobalData.end != null) {
            tvExit.setText(GlobalData.end.getDisplayInfo());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the shared picks so a later query screen starts empty.
        GlobalData.start = null;
        GlobalData.end = null;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSearch:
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
                case R.id.ivChange:
                    // Swaps entry and exit. When only one is set, it moves to the other side and
                    // the emptied side shows its placeholder: for example, a start with no end
                    // becomes an end with no start. With neither set, nothing changes.
                    if (GlobalData.start != null && GlobalData.end != null) {
                        ContactItemInterface temp = GlobalData.start;
                        GlobalData.start = GlobalData.end;
                        GlobalData.end = temp;
                        tvEnter.setText(GlobalData.start.getDisplayInfo());
                        tvExit.setText(GlobalData.end.getDisplayInfo());
                    } else if (GlobalData.start != null) {
                        GlobalData.end = GlobalData.start;
                        GlobalData.start = null;
                        tvEnter.setText("起始站");
                        tvExit.setText(GlobalData.end.getDisplayInfo());
                    } else if (GlobalData.end != null) {
                        GlobalData.start = GlobalData.end;
                        GlobalData.end = null;
                        tvExit.setText("终点站");
                        tvEnter.setText(GlobalData.start.getDisplayInfo());
                    }
                    break;
                case R.id.tvEnter:
                    if (GlobalData.stationMDLs != null) {
                        // Taps work only once the station list has loaded; exactly one flag is set
                        // to tell the chooser which side to fill.
                        GlobalData.chooseStart = true;
                        GlobalData.chooseEnd = false;
                        openActivity(PassChooseStationActivity.class);
                    }
                    break;
                case R.id.tvExit:
                    if (GlobalData.stationMDLs != null) {
                        GlobalData.chooseEnd = true;
                        GlobalData.chooseStart = false;
                        openActivity(PassChooseStationActivity.class);
                    }
                    break;
            }
        }
    };

    /**
     * No vehicle class is sent; the reply holds a fee per class.
     */
    public void search() {
        DialogHelper.showLoading(this, "");
        doRequest(UtilWS.url,
                UtilWS.getChargeParams(GlobalData.start.getCode(),
                        GlobalData.end.getCode()), UtilWS.getCharge);
    }

    @Override
    public void OnHttpTaskComplete(String content, String tag) {
        DialogHelper.endLoading();
        // Content rejected by checkX ends handling after the loading dialog is closed.
        if (!checkX(content))
            return;

        JSONObject jobj = JSONObject.parseObject(content);
        if ("true".equals(FastJsonUtils.getString(jobj, "result"))) {
            if (tag.equals(UtilWS.getStation)) {
                List<StationMDL> list = JSON.parseArray(
                        FastJsonUtils.getString(jobj, "list"), StationMDL.class);
                // A null or empty list leaves GlobalData.stationMDLs unchanged; each kept station
                // gets the pinyin of its name as full name for the chooser's search.
                if (list != null && list.size() > 0) {
                    GlobalData.stationMDLs = new ArrayList<ContactItemInterface>();
                    for (StationMDL stationMDL : list) {
                        stationMDL.setFullName(PinYin.getPinYin(stationMDL
                                .getOrgaName()));
                        GlobalData.stationMDLs.add(stationMDL);
                    }
                }
            } else if (tag.equals(UtilWS.getCharge)) {
                // Keys A, B, C and E are the same letters PassChargeActivity sends as carType.
                String car1 = FastJsonUtils.getString(jobj, "A");
                String car2 = FastJsonUtils.getString(jobj, "B");
                String car3 = FastJsonUtils.getString(jobj, "C");
                String car4 = FastJsonUtils.getString(jobj, "E");
                // An empty or missing fee leaves its view unchanged, so it can still show the fee
                // from an earlier query.
                if (!TextUtils.isEmpty(car1)) {
                    tvCar1.setText(car1);
                }
                if (!TextUtils.isEmpty(car2)) {
                    tvCar2.setText(car2);
                }
                if (!TextUtils.isEmpty(car3)) {
                    tvCar3.setText(car3);
                }
                if (!TextUtils.isEmpty(car4)) {
                    tvCar4.setText(car4);
                }
            }
        } else {
            // Any "result" other than the string "true" is passed to showMsg.
            showMsg(jobj);
        }
    }
}
