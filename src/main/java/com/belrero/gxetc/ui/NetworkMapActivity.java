/*
 * Shows nearby service outlets as markers on a map, with a bottom card for the selected outlet.
 * onCreate prompts about GPS, binds the views and creates the map, then requests location
 * permission. Once permission is granted, a location is taken from CurrApplication.mlocation, or a
 * fresh one arrives in afterLocation; either way the map is centered on it and loadData runs.
 * OnHttpTaskComplete converts each outlet's coordinates, adds markers through addMarkers and
 * selects the first outlet, and tapping a marker changes the selection through markListener. The
 * list and markers fields stay index-aligned so that a tapped marker can be mapped back to its
 * outlet.
 */
package com.belrero.gxetc.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.NetworkMDL;
import com.belrero.gxetc.webservice.BusinessWS;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.lib.string.StringUtils;
import com.belrero.locmap.NaviHelper;
import com.belrero.locmap.model.DriveModeEnum;
import com.belrero.locmap.model.LatLngMDL;
import com.belrero.locmap.model.LocationMDL;
import com.belrero.locmap.model.MarkerMDL;
import com.belrero.locmap.util.GCJBDCoordinateConverter;
import com.belrero.locmap.widget.MyMapView;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class NetworkMapActivity extends BaseActivity {

    Button btn_location;
    Button btn_list;
    ImageView iv_back;
    ImageView iv_up;
    ImageView iv_down;
    TextView tv_search;
    LinearLayout llBottom;
    RelativeLayout rl_detail;
    RelativeLayout rl_navi;

    TextView tv_name;
    TextView tv_address;
    TextView tv_dis;

    MyMapView myMapView;

    NetworkMDL item;//当前选择网点信息
    /**
     * Outlets that received a marker; entry i belongs to entry i of markers, and addMarkers
     * rebuilds both together.
     */
    List<NetworkMDL> list;
    List<MarkerMDL> markers;
    /**
     * Request code for the location settings screen; onActivityResult only logs when that screen
     * returns.
     */
    private  int GPS_REQUEST_CODE=10;
    LocationMDL mLocation; //当前所在位置信息
    /**
     * Set by the permission callback: true when location permission is granted, false when it is
     * refused.
     */
    public boolean openLocation=true;
    /**
     * Looks up the tapped marker in markers and, because list is index-aligned with it, selects
     * the outlet at the same index, refreshes the bottom card and switches that marker to the
     * chosen icon. A marker not found in markers leaves the selection unchanged.
     */
    MyMapView.OnMarkerClickListener markListener = new MyMapView.OnMarkerClickListener() {

        @Override
        public View onMarkerClick(MarkerMDL markerInfo, int index, String title) {
            // The returned view is created hidden and empty in every case.
            final TextView text = new TextView(NetworkMapActivity.this);
            text.setVisibility(View.GONE);
            if (markers.contains(markerInfo)) {
                item =  list.get(markers.indexOf(markerInfo));
                loadMenu();
                myMapView.setIcon(markerInfo, R.drawable.ic_network_marker_choose);
            }
            return text;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_network_map);
        // The GPS prompt is shown without waiting for an answer, so setup continues below at once.
        openGPSSettings();
        // initView assigns myMapView, which initMapView and the location path use later, so it
        // must run first.
        initView();
        initMapView(savedInstanceState);
        locationPermissionRequest();
    }

    /**
     * When the GPS provider is off, shows a dialog that cannot be cancelled; its positive button
     * opens the system location settings with GPS_REQUEST_CODE, and its negative button only
     * closes it.
     */
    private void openGPSSettings() {
        if (!checkGPSIsOpen()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notifyTitle)
                    .setMessage(R.string.gpsNotifyMsg)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setPositiveButton(R.string.setting,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, GPS_REQUEST_CODE);
                                }
                            }).setCancelable(false).show();
        }
    }


    /**
     * Checks only the GPS provider, so location from other providers being on still counts as off
     * here.
     */
    private boolean checkGPSIsOpen() {
        boolean isOpen;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE) ;
        isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }


    /**
     * When a location is already stored application-wide, centers the map on it and loads outlets
     * at once; otherwise it starts a location request, whose result arrives in afterLocation.
     */
    private void initLocation(){
        if(CurrApplication.mlocation!=null){
            LogUtils.LogError("RxPermissions","CurrApplication.mlocation != null");
            mLocation = CurrApplication.mlocation;
            double latitude = mLocation.getLatitude();
            double longitude = mLocation.getLongitude();
            myMapView.animateMapStatusNew(latitude, longitude);
            loadData();
        }else{
            LogUtils.LogError("RxPermissions","CurrApplication.mlocation == null");
            openLocation(null);
        }
    }


    /**
     * 动态申请定位权限
     */
    protected void locationPermissionRequest() {
        // Asks for fine and coarse location together, and the callback receives one combined
        // result for both. A disabled GPS provider only produces a hint toast, and initLocation
        // still runs.
        RxPermissions rxPermission = new RxPermissions(this);
        rxPermission.request(Manifest.permission.ACCESS_FINE_LOCATION ,Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            openLocation=true;
                            if (!checkGPSIsOpen()) {
                                showShortToastCenter("若打开GPS功能，可以精准定位");
                            }
                            LogUtils.LogError("RxPermissions","locationPermissionRequest -- success");
                            initLocation();
                        } else {
                            openLocation=false;
                            showShortToastCenter("请到设置开启应用权限");
                        }
                    }
                });
    }

    private void initView() {
        btn_location = (Button) findViewById(R.id.btn_location);
        btn_list = (Button) findViewById(R.id.btn_list);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_up = (ImageView) findViewById(R.id.iv_up);
        iv_down = (ImageView) findViewById(R.id.iv_down);
        tv_search = (TextView) findViewById(R.id.tv_search);

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_dis = (TextView) findViewById(R.id.tv_dis);
        rl_detail = (RelativeLayout) findViewById(R.id.rl_detail);
        rl_navi = (RelativeLayout) findViewById(R.id.rl_navi);

        myMapView = (MyMapView) findViewById(R.id.myMapView_new);       //获取地图容器

        llBottom = (LinearLayout) findViewById(R.id.llBottom);          //悬浮菜单

        btn_location.setOnClickListener(clickListener);
        btn_list.setOnClickListener(clickListener);
        iv_back.setOnClickListener(clickListener);
        iv_up.setOnClickListener(clickListener);
        iv_down.setOnClickListener(clickListener);
        tv_search.setOnClickListener(clickListener);
        rl_detail.setOnClickListener(clickListener);
        rl_navi.setOnClickListener(clickListener);
        myMapView.setOnMarkerClickListener(markListener);
        myMapView.initListener();
    }

    private void initMapView(Bundle savedInstanceState) {
        //初始化地图
        myMapView.onCreate(savedInstanceState);
    }

    /**
     * Requests nearby outlets around mLocation with an empty type and keyword, longitude before
     * latitude, and page 1; the response arrives in OnHttpTaskComplete. mLocation must be set
     * before this call.
     */
    private void loadData() {
        DialogHelper.showLoading(this, "");
        doRequest(
                BusinessWS.url,
                BusinessWS.nearBusinessParams("", "", "" + mLocation.getLongitude(),
                        "" + mLocation.getLatitude(), "1"), BusinessWS.nearBusiness
                );
    }

    @Override
    public void OnHttpTaskComplete(String result, String tag) {
        DialogHelper.endLoading();
        JSONObject object = JSON.parseObject(result);
        if (FastJsonUtils.getString(object, "result").equals("true")) {
            list = JSON.parseArray(FastJsonUtils.getString(object, "list"), NetworkMDL.class);
            if (list != null && list.size() > 0) {
                // 百度坐标转换为高德坐标
                for(int i = 0 ; i < list.size() ; i++){
                    // The converted pair is written back into the same string fields of each
                    // outlet, so addMarkers and navigation read the converted values. A new
                    // converter is created for each entry.
                    LatLngMDL latLng = new GCJBDCoordinateConverter().bd09togcj02(StringUtils.Convert2Double(list.get(i).bX),
                            StringUtils.Convert2Double(list.get(i).bY));
                    list.get(i).bX = latLng.getLatitude() + "";
                    list.get(i).bY = latLng.getLongitude() + "";

                    com.blankj.utilcode.util.LogUtils.e("转换后"+list.get(i).bX+","+list.get(i).bY);
                }

                // addMarkers can drop entries and replaces list with the ones it kept, so the
                // first outlet is chosen from that filtered list. Example: of three outlets where
                // the second has a zero coordinate, two markers and two list entries remain, and
                // the first of those fills the card.
                addMarkers(list);
                if (!list.isEmpty()) {
                    item = list.get(0);
                    loadMenu();
                }
            }
        } else {
            showMsg(object);
        }
    }

    @Override
    public void OnHttpFailure(String result) {
        super.OnHttpFailure(result);
        showShortToastCenter("服务器忙，请稍后再试...");
    }

    /**
     * 添加标点
     */
    private void addMarkers(List<NetworkMDL> lst) {
        // The loop iterates lst, not list, so reassigning the field here does not disturb it, even
        // when both refer to the same list.
        this.list=new ArrayList<>();
        markers =new ArrayList<>();
        MarkerMDL marker;
        for (NetworkMDL item : lst) {
            double lat = StringUtils.Convert2Double(item.bY);
            double lng = StringUtils.Convert2Double(item.bX);
            if (!(lat > 0 && lng > 0)) {
                continue;
            }
            if ("1".equals(item.businessType)) {
                marker = myMapView.addOverlay(lat, lng, R.drawable.ic_network_marker_self);
            } else if ("2".equals(item.businessType)) {
                marker = myMapView.addOverlay(lat, lng, R.drawable.ic_network_marker_bank);
            } else {
                marker = myMapView.addOverlay(lat, lng, R.drawable.ic_network_marker_other);
            }
            markers.add(marker);
            this.list .add(item);
        }

    }

    /**
     * 加载蒙层信息
     */
    private void loadMenu() {
        if (!TextUtils.isEmpty(item.businessPointName)) {
            String type = "";
            if (!TextUtils.isEmpty(item.businessType)) {
                if (item.businessType.equals("1")) {
                    type = "-自营网点";
                } else if (item.businessType.equals("2") || item.businessType.equals("0")) {
                    type = "-合作网点";
                }
            }
            tv_name.setText(item.businessPointName + type);
        } else {
            tv_name.setText("");
        }
        if (!TextUtils.isEmpty(item.businessPointAddress)) {
            tv_address.setText(item.businessPointAddress);
        } else {
            tv_address.setText("");
        }
        if (!TextUtils.isEmpty(item.distance)) {
            tv_dis.setText("距离您约 " + item.distance);
        } else {
            tv_dis.setText("");
        }
    }

    /**
     * Each lifecycle callback forwards to the matching map view method after the activity's own
     * handling.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(myMapView != null){
            myMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        myMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(myMapView != null){
            myMapView.onDestroy();
        }
    }

    /**
     * Dispatches every tap by view id. The location button recenters only once mLocation is known,
     * detail and navigation act on the selected item, and the list button opens the near-list
     * screen only when at least one outlet has a marker.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_back) {
                finish();
            } else if (v.getId() == R.id.iv_down) {
                myMapView.zoomDown(0.5f);
            } else if (v.getId() == R.id.iv_up) {
                myMapView.zoomUp(0.5f);
            } else if (v.getId() == R.id.btn_location) {

                if (mLocation != null) {
                    myMapView.animateMapStatusNew(mLocation.getLatitude(), mLocation.getLongitude());
                }
            }

            else if(v.getId() == R.id.rl_detail){
                if(item != null){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("mdl", item);
                    openActivity(NetworkDetailActivity.class, bundle);
                }
            }

            else if(v.getId() == R.id.rl_navi){

                if(item == null){
                    showShortToastCenter("定位失败，无法导航");
                }else{
                    // Navigation needs both outlet coordinates and the current position; otherwise
                    // the tap does nothing. It reads bY as latitude and bX as longitude, as
                    // addMarkers does, and uses the default driving mode.
                    if(!TextUtils.isEmpty(item.bX) && !TextUtils.isEmpty(item.bY)
                            && mLocation != null){
                        double lat = Double.parseDouble(item.bY);
                        double lng = Double.parseDouble(item.bX);
                        NaviHelper.getInstance(NetworkMapActivity.this).navi(
                                mLocation.getLatitude(), mLocation.getLongitude(), lat, lng,
                                DriveModeEnum.DrivingDefault.getCode());
                    }
                }
            }

            else if (v.getId() == R.id.btn_list) {
                if (list != null && list.size() > 0) {
                    openActivity(NetwordNearListActivity.class);
                }
            } else if (v.getId() == R.id.tv_search) {
                openActivity(NetworkSearchActivity.class);
            }
        }
    };

    @Override
    public void afterLocation(LocationMDL location) {
        super.afterLocation(location);
        LogUtils.LogError("RxPermissions","NetWorkMapActivity - afterLocation");
        if (mLocation == null) {
            mLocation = location;
            // Storing the location application-wide lets other screens, such as the search screen,
            // reuse it without making a new request.
            CurrApplication.mlocation = location;
            double latitude = mLocation.getLatitude();
            double longitude = mLocation.getLongitude();
            myMapView.animateMapStatusNew(latitude, longitude);
            loadData();
        } else {
            item = new NetworkMDL();
        }
        closeLocation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode ==  GPS_REQUEST_CODE) {
            LogUtils.LogError("RxPermissions","NetWorkMapActivity -- 已经开启GPS");
        }
    }
}
