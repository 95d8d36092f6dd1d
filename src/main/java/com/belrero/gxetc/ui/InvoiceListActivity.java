/*
 * Shows the signed-in user's purchased items with their invoice state, and lets the user open an
 * existing invoice or request invoices for items not yet invoiced. onCreate sets up the views and
 * attaches the shared lists to the adapter. It then starts a pull-to-refresh whose handler calls
 * refresh(), which clears the screen state and calls loadData(); the HTTP reply returns through
 * OnHttpTaskComplete, which converts prices and appends rows. Tapping the step-one bar switches to
 * multi-select, where the select-all box and row checks feed setValueTxt, which keeps money in
 * step. The step-two button turns the checked rows that are not yet invoiced into ids, a summary
 * and a goods array, then opens InvoiceInfoActivity; needToRefresh makes onResume reload the list
 * afterwards.
 */
package com.belrero.gxetc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.ProductInvoiceAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.ProductInvoiceMDL;
import com.belrero.gxetc.webservice.InvoiceWS;
import com.belrero.gxetc.widget.LoadMoreListViewWithoutFoot;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.pulltorefresh.MaterialPullToRefreshLayout;
import com.belrero.pulltorefresh.PtrDefaultHandler;
import com.belrero.pulltorefresh.PtrFrameLayout;
import com.belrero.pulltorefresh.PtrHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InvoiceListActivity extends BaseActivity {

    private LoadMoreListViewWithoutFoot lv_products;
    /**
     * Backing list for the adapter and for every selection pass. After initData creates it, it is
     * only cleared and refilled in place and never reassigned, so the adapter and the listeners
     * all keep working on the same object.
     */
    private List<ProductInvoiceMDL> lists;
    private int index = 1;
    private LinearLayout tip_layout;
    private ProductInvoiceAdapter adapter;

    //分为两个阶段
    private LinearLayout ll_step_one;
    private RelativeLayout ll_step_two;

    private CheckBox cb_all_check;
    private TextView tv_money;
    private Button btn_step_two;

    private final static String OBUMASTIDS = "1";//当选中的产品为obu
    private final static String CARDMASTIDS = "2";//当选中的产品为行卡

    /**
     * Total in yuan of the checked rows still in INVOICE_STATE_NOT_YET. setValueTxt recomputes it
     * from scratch and refresh zeroes it; the step-two button checks it against 0 and 10000 before
     * submitting.
     */
    private double money = 0.00f;

    //产品状态
    private final static String INVOICE_STATE_SUCCESS = "1";//发票获取成功
    private final static String INVOICE_STATE_NOT_YET = "2";//未开票
    private final static String INVOICE_STATE_PROGRESS = "3";//处理中
    private final static String INVOICE_STATE_FAILED = "4";//发票获取失败

    /**
     * Set when InvoiceInfoActivity is opened, so the next onResume reloads the list once and shows
     * the states the server now returns. It is cleared before refresh runs, so each opening causes
     * only one reload.
     */
    private boolean needToRefresh = false;

    public MaterialPullToRefreshLayout mprl_ptr_framelayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_invoice_list);
        setTitle("商品列表");
        // initView must run first because initData and initRefresh use the views it looks up.
        // initRefresh comes last so the automatic refresh starts only after the adapter is
        // attached.
        initView();
        initData();
        initRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume puts the screen back to step one, with the list showing and the tip hidden,
        // so returning from another activity starts outside the multi-select bar.
        lv_products.setVisibility(View.VISIBLE);
        tip_layout.setVisibility(View.GONE);
        ll_step_one.setVisibility(View.VISIBLE);
        ll_step_two.setVisibility(View.GONE);
        LogUtils.i("onrefresh onresume ");

        if(needToRefresh) {
            needToRefresh = false;
            refresh();
        }
    }

    private void initView() {
        tip_layout = (LinearLayout) findViewById(R.id.tip_layout);
        lv_products = (LoadMoreListViewWithoutFoot) findViewById(R.id.listView);
        ll_step_one = (LinearLayout) findViewById(R.id.ll_step_one);
        ll_step_two = (RelativeLayout) findViewById(R.id.ll_step_two);
        cb_all_check = (CheckBox) findViewById(R.id.checkBox);
        btn_step_two = (Button) findViewById(R.id.btn_step_2);
        // Both bars and the button share onClickListener, which tells them apart by view id.
        btn_step_two.setOnClickListener(onClickListener);

        ll_step_one.setVisibility(View.VISIBLE);
        ll_step_two.setVisibility(View.GONE);
        ll_step_one.setOnClickListener(onClickListener);
        ll_step_two.setOnClickListener(onClickListener);

        tv_money = (TextView) findViewById(R.id.tv_money);
        cb_all_check.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    private void initData() {
        lists = new ArrayList<ProductInvoiceMDL>();
        adapter = new ProductInvoiceAdapter(this, this, lists, false);
        lv_products.setAdapter(adapter);
        lv_products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows that are invoiced or in progress fetch the invoice address through
                // getInvoiceUrl. Rows not yet invoiced open InvoiceInfoActivity for that one item.
                // A row in any other state, such as INVOICE_STATE_FAILED, does nothing when
                // tapped.
                if (lists.get(position).getState().equals(INVOICE_STATE_SUCCESS) || lists.get(position).getState().equals(INVOICE_STATE_PROGRESS)) {
                    String billid = lists.get(position).getBillid();
                    LogUtils.LogError("devtag", "billid = " + billid);
                    getInvoiceUrl(billid);
                } else if (lists.get(position).getState().equals(INVOICE_STATE_NOT_YET)) {
                    Bundle bundle = new Bundle();
                    // A missing bind id is sent as an empty string rather than null.
                    bundle.putString("custMastId", CurrApplication.user.getBindId() == null ? "" : CurrApplication.user.getBindId());


                    // The single-item bundle uses the same keys as the multi-select submit in
                    // onClickListener, but sets only one of obuMastIds or cardMastIds and a count
                    // of 1. A product type other than "1" or "2" leaves out both the id and the
                    // number.
                    if (lists.get(position).getProductType().equals("1")) {
                        bundle.putString("obuMastIds", lists.get(position).getObjectMastId());
                        bundle.putString("number", "电子标签 * 1");
                    } else if (lists.get(position).getProductType().equals("2")) {
                        bundle.putString("cardMastIds", lists.get(position).getObjectMastId());
                        bundle.putString("number", "八桂行卡 * 1");
                    }

                    // goodsPrice is already in yuan here, because changeFenToYuan rewrote it when
                    // the row was loaded.
                    bundle.putString("money", lists.get(position).getGoodsPrice() + "元");
                    openActivity(InvoiceInfoActivity.class, bundle);
                    needToRefresh = true;
                }
            }
        });
    }

    private void refresh(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                index = 1;
                money = 0.0f;
                lists.clear();
                // Because the list was cleared just above, unchecking a checked select-all box
                // fires onCheckedChangeListener over an empty list. That call runs setValueTxt, so
                // the shown total reads 0.0元 before the new rows arrive.
                cb_all_check.setChecked(false);
                // Turns off the adapter's selected mode, to match the step-one bar that onResume
                // shows.
                adapter.setSelected(false);
                adapter.notifyDataSetChanged();
                loadData();
                LogUtils.i("onrefreshh loaddata");
            }
        }, 100);
    }

    protected void initRefresh(){
        mprl_ptr_framelayout = (MaterialPullToRefreshLayout) findViewById(R.id.mprl_ptr_framelayout);
        // Starts one refresh automatically after 100 ms. With the 100 ms delay in onRefreshBegin
        // and another 100 ms inside refresh, loadData runs about 300 ms after onCreate.
        mprl_ptr_framelayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mprl_ptr_framelayout.autoRefresh(false);
            }
        }, 100);

        mprl_ptr_framelayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Passes lv_products rather than content, so a pull is accepted only when the list
                // itself can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, lv_products, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("onrefresh init refresh");
                        refresh();
                    }
                }, 100);
            }
        });
    }

    public void loadData() {
        // Without a signed-in user, no request is sent and a login dialog appears instead.
        if(CurrApplication.user != null) {
            DialogHelper.showLoading(this, "");
            LogUtils.LogError("devtag", "发送获取商品列表请求...");

            //直接把bindId传入custMastId这个参数
            LogUtils.LogError("devtag", "参数custMastId:" + CurrApplication.user.getBindId());
            // The request is tagged InvoiceWS.getProductList1, so its reply is handled by the
            // matching branch in OnHttpTaskComplete, which reads the success and data fields.
            doAllUrlRequest(InvoiceWS.invoiceNewUrl + "/order/billing/list", InvoiceWS.getETCProductListParams(CurrApplication.user.getBindId()), InvoiceWS.getProductList1);

        }else{
            showLoginDialog();
        }
    }

    private void getInvoiceUrl(String billid) {
        // The reply arrives in OnHttpTaskComplete under InvoiceWS.getInvoiceUrl.
        doAllUrlRequest(InvoiceWS.invoiceNewUrl + "/order/query/invoice", InvoiceWS.getInvoiceUrlParams(billid), InvoiceWS.getInvoiceUrl);
    }

    /**
     * Rewrites each goodsPrice in place from fen to yuan through CheckUtil.changeFentoYuan. It
     * runs once on each freshly parsed batch before the batch joins lists, so rows already in
     * lists are never converted twice, and later code parses the price as yuan.
     */
    private void changeFenToYuan(List<ProductInvoiceMDL> lists) {
        for (int i = 0; i < lists.size(); i++) {
            String money = lists.get(i).getGoodsPrice();
            String moneyYuan = CheckUtil.changeFentoYuan(money);
            lists.get(i).setGoodsPrice(moneyYuan);
        }

    }

    @Override
    public void OnHttpTaskComplete(String result, String caseKey) {
        // The loading dialog and the pull-to-refresh spinner are closed before any parsing, so
        // they close on every reply whatever it contains.
        DialogHelper.endLoading();

        if(mprl_ptr_framelayout.isRefreshing()) mprl_ptr_framelayout.refreshComplete();

        super.OnHttpTaskComplete(result, caseKey);

        // Each branch matches the case key given when the request was sent. The two list branches
        // differ only in the flag and array field names they read.
        if (caseKey.equals(InvoiceWS.getProductList)) {
            LogUtils.LogError("devtag", "result = " + result);
            JSONObject jsonObject = JSONObject.parseObject(result);
            if (FastJsonUtils.getString(jsonObject, "result").equals("true")) {
                String data = FastJsonUtils.getString(jsonObject, "goodsList");

                LogUtils.LogError("devtag", "data = " + data);

                List<ProductInvoiceMDL> products = JSON.parseArray(data, ProductInvoiceMDL.class);
                // An empty or missing array adds nothing, which leaves the list as it was (empty
                // after a refresh). setCanLoadMore(false) turns off further load-more after each
                // batch that is added.
                if (products != null && products.size() > 0) {
                    changeFenToYuan(products);
                    lists.addAll(products);
                    adapter.notifyDataSetChanged();
                    lv_products.setCanLoadMore(false);
                    lv_products.setLoadComplete();
                }
            } else {
                showShortToastCenter(FastJsonUtils.getString(jsonObject, "message"));
            }
        }else if(caseKey.equals(InvoiceWS.getProductList1)){
            LogUtils.LogError("devtag", "result = " + result);
            JSONObject jsonObject = JSONObject.parseObject(result);
            if ("true".equals(FastJsonUtils.getString(jsonObject, "success"))) {
                String data = FastJsonUtils.getString(jsonObject, "data");

                LogUtils.LogError("devtag", "data= " + data);

                List<ProductInvoiceMDL> products = JSON.parseArray(data, ProductInvoiceMDL.class);
                if (products != null && products.size() > 0) {
                    changeFenToYuan(products);
                    lists.addAll(products);
                    adapter.notifyDataSetChanged();
                    lv_products.setCanLoadMore(false);
                    lv_products.setLoadComplete();
                }
            } else {
                showShortToastCenter(FastJsonUtils.getString(jsonObject, "message"));
            }
        } else if (caseKey.equals(InvoiceWS.getInvoiceUrl)) {
            LogUtils.LogError("devtag", "获取发票下载地址返回：" + result);
            JSONObject jsonObject = JSONObject.parseObject(result);

            // On success, data is passed as the url extra to InvoiceDetailActivity. Otherwise the
            // server message is shown with a retry hint appended.
            if ("true".equals(FastJsonUtils.getString(jsonObject, "success"))) {
                String data = FastJsonUtils.getString(jsonObject, "data");
                Intent intent = new Intent(this, InvoiceDetailActivity.class);
                intent.putExtra("url", data);
                startActivity(intent);
            } else {
                showShortToastCenter(FastJsonUtils.getString(jsonObject, "message") + ",请稍后重试");
            }
        }
    }

    //两个阶段的点击事件
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Enters multi-select. The list is emptied and refreshed, then refilled and
                // refreshed again, so the list view rebuilds its rows under the adapter's selected
                // mode while keeping the same items.
                case R.id.ll_step_one:
                    ll_step_one.setVisibility(View.GONE);
                    ll_step_two.setVisibility(View.VISIBLE);
                    adapter.setSelected(true);
                    List<ProductInvoiceMDL> lists_temp = new ArrayList<ProductInvoiceMDL>();
                    lists_temp.addAll(lists);
                    lists.clear();
                    adapter.notifyDataSetChanged();
                    lists.addAll(lists_temp);
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.ll_step_two:
                    break;
                case R.id.btn_step_2:
                    // Example: money of 0.0 means no eligible row is checked; 10000.01 is refused;
                    // 10000.00 itself passes because the check is strictly greater.
                    if (money == 0.00f) {
                        showShortToastCenter("请选择需要开票的商品");
                    } else if (money > 10000.00f) {
                        showShortToastCenter("单次开票金额不得大于￥10000元");
                    } else {

                        // goodArrayList is stored in the static field rather than in the bundle,
                        // and it is built before InvoiceInfoActivity opens.
                        goodArrayList = getGoodsInfoVoList();
                        Bundle bundle = new Bundle();
                        bundle.putString("custMastId", CurrApplication.user.getBindId() == null ? "" : CurrApplication.user.getBindId());
                        bundle.putString("obuMastIds", generateMastIds(OBUMASTIDS));
                        bundle.putString("cardMastIds", generateMastIds(CARDMASTIDS));
                        // money is a double, so a total of 20.5 is sent as "20.5元".
                        bundle.putString("money", money + "元");
                        bundle.putString("number", generateProductDetail());
                        openActivity(InvoiceInfoActivity.class, bundle);
                        needToRefresh =  true;
                    }
                    break;
            }
        }
    };


    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Re-applies the state with the listener detached. Every row then takes the new check
            // whatever its state, although setValueTxt and the submit builders count only rows not
            // yet invoiced.
            setCheckBox(isChecked);
            for (int i = 0; i < lists.size(); i++) {
                lists.get(i).setChecked(isChecked);
            }
            adapter.notifyDataSetChanged();
            setValueTxt();

        }
    };

    /**
     * Written only by the step-two button, just before InvoiceInfoActivity opens. It is public and
     * static, and it is replaced on each submit.
     */
    public static JSONArray goodArrayList;

    /**
     * Builds one JSON object per checked row that is not yet invoiced. amount is the yuan price
     * string and quantity is 1; the tax and unit fields are left as empty strings. Any type other
     * than "1" is named 八桂行卡.
     */
    private JSONArray getGoodsInfoVoList() {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).getChecked() && lists.get(i).getState().equals(INVOICE_STATE_NOT_YET)) {
                org.json.JSONObject jsonObject = new org.json.JSONObject();
                String goodName = "";
                if (lists.get(i).getProductType().equals("1")) {
                    goodName = "电子标签";
                } else {
                    goodName = "八桂行卡";
                }
                try {
                    jsonObject.put("amount", lists.get(i).getGoodsPrice());// 商品总价
                    jsonObject.put("goodsName", goodName);
                    jsonObject.put("isTaxInclusive", "");
                    jsonObject.put("quantity", 1);
                    jsonObject.put("taxAmount", "");
                    jsonObject.put("taxRate", "");
                    jsonObject.put("uuid", lists.get(i).getUuid());
                    jsonObject.put("unit", "");
                    jsonObject.put("unitPrice", "");

                } catch (JSONException e) {
                    // A failed put is only printed, and the partly filled object is still added to
                    // the array.
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    /**
     * Example: two checked type-1 rows and one type-2 row, all not yet invoiced, give "电子标签 * 2;
     * 八桂行卡 * 1;". No eligible rows give an empty string.
     */
    private String generateProductDetail() {
        StringBuilder sb = new StringBuilder();

        int countOfProduct1 = 0;   //标签
        int countOfProduct2 = 0;   //行卡

        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).getChecked() && lists.get(i).getState().equals(INVOICE_STATE_NOT_YET)) {
                if (lists.get(i).getProductType().equals("1") ){
                    countOfProduct1++;
                }
                if (lists.get(i).getProductType().equals("2") && lists.get(i).getState().equals(INVOICE_STATE_NOT_YET)) {
                    countOfProduct2++;
                }
            }

        }
        if (countOfProduct1 > 0) {
            sb.append("电子标签" + " * " + countOfProduct1 + "; ");
        }
        if (countOfProduct2 > 0) {
            sb.append("八桂行卡" + " * " + countOfProduct2+ ";");
        }

        return sb.toString();


    }

    /**
     * Joins the objectMastId of checked, not-yet-invoiced rows of the chosen type with commas,
     * then drops the trailing comma. Ids A and B give "A,B" and no match gives "". A key other
     * than OBUMASTIDS or CARDMASTIDS also gives "".
     */
    private String generateMastIds(String productType) {
        StringBuilder sb = new StringBuilder();

        switch (productType) {
            case OBUMASTIDS:
                for (int i = 0; i < lists.size(); i++) {
                    if (lists.get(i).getChecked() && lists.get(i).getState().equals(INVOICE_STATE_NOT_YET)
                            && lists.get(i).getProductType().equals("1")) {
                        sb.append(lists.get(i).getObjectMastId() + ",");
                    }
                }

                if (!TextUtils.isEmpty(sb.toString()))
                    sb.deleteCharAt(sb.length() - 1);
                break;
            case CARDMASTIDS:
                for (int i = 0; i < lists.size(); i++) {
                    if (lists.get(i).getChecked() && lists.get(i).getState().equals(INVOICE_STATE_NOT_YET)
                            && lists.get(i).getProductType().equals("2")) {
                        sb.append(lists.get(i).getObjectMastId() + ",");
                    }
                }

                if (!TextUtils.isEmpty(sb.toString()))
                    sb.deleteCharAt(sb.length() - 1);
                break;

        }

        return sb.toString();
    }

    /**
     * Adds prices with BigDecimal: "12.50" and "7.5" give 20.0, shown as "20.0元". A row with an
     * empty price is skipped and shows a toast. A price that is not a number makes
     * Double.parseDouble throw NumberFormatException.
     */
    public void setValueTxt() {
        money = 0.00f;
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).getChecked() && lists.get(i).getState().equals(INVOICE_STATE_NOT_YET)) {
                if(!TextUtils.isEmpty(lists.get(i).getGoodsPrice())) {
                    sum = sum.add(BigDecimal.valueOf(Double.parseDouble(lists.get(i).getGoodsPrice())));
                }else{
                    showShortToastCenter("数据出错，请拨打八桂行客服热线4000000000");
                }
            }
        }
        money = sum.doubleValue();
        tv_money.setText(money + "元");
    }

    /**
     * Sets the box with the listener detached, so the select-all loop in onCheckedChangeListener
     * does not run and overwrite every row's check. The listener is reattached afterwards.
     */
    public void setCheckBox(Boolean isChecked) {
        cb_all_check.setOnCheckedChangeListener(null);
        cb_all_check.setChecked(isChecked);
        cb_all_check.setOnCheckedChangeListener(onCheckedChangeListener);
    }
}
