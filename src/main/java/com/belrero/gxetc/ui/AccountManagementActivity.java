/*
 * Lists the logged-in user's bound accounts with their car numbers, lets the user pick the active
 * account, swipe to unbind one, add one through BindCardActivity, and toggle a saved login
 * preference. loadData flattens CurrApplication.userList into title and car rows around the active
 * id held in CurrApplication.user. Server calls go through doRequest and return in
 * OnHttpTaskComplete. A check confirms a new active account and redraws the list, and an unbind
 * triggers a fresh account query. That query either checks its first account or, when none remain,
 * finishes the screen.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.adapter.ModifyUserAccountAdapter;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.ModifyUserAccountMDL;
import com.belrero.gxetc.model.UserList;
import com.belrero.gxetc.webservice.AccountWS;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountManagementActivity extends BaseActivity {
    private static String TAG = "AccountManagementActivity";

    private SwipeMenuListView mListView;
    private ModifyUserAccountAdapter adapter;
    /**
     * Request code for BindCardActivity; onActivityResult ignores it and re-queries after any
     * returning activity.
     */
    private static int BIND_CARD = 1;
    private List<ModifyUserAccountMDL> list;
    /**
     * Custid of the account being made active; it is set before a check request and written to the
     * user's bind id when the check succeeds.
     */
    private String choosenId;
    private CheckBox checkBox;

    /**
     * Swipe menus get a delete item only for rows whose adapter view type equals this value.
     */
    private static final int TYPE_TITLE = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_modify_user_account);
        mListView = (SwipeMenuListView) findViewById(R.id.swipemenulistview);
        setTitle("账户管理");
        initView();
        initData();
        loadData();
    }

    private void initView() {
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        SharedPreferences sharedPreferences = getSharedPreferences(GlobalData.Login_Choosen, Context.MODE_PRIVATE);
        // The preference defaults to true when it was never saved, and each toggle writes the new
        // state back with a synchronous commit.
        Boolean isCheck = sharedPreferences.getBoolean(GlobalData.Login_Is_Check, true);
        checkBox.setChecked(isCheck);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (checkBox.isChecked()) {
                    SharedPreferences sharedPreferences = getSharedPreferences(GlobalData.Login_Choosen, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(GlobalData.Login_Is_Check, true);
                    editor.commit();
                } else {
                    SharedPreferences sharedPreferences = getSharedPreferences(GlobalData.Login_Choosen, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(GlobalData.Login_Is_Check, false);
                    editor.commit();
                }
            }
        });
        getRightButton().setVisibility(View.VISIBLE);
        getRightButton().setText("新增账户");
        getRightButton().setTextColor(getResources().getColor(R.color.light_blue));
        getRightButton().setBackgroundColor(getResources().getColor(R.color.white));
        getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding an account needs a logged-in user; type "1" is passed to
                // BindCardActivity, and its return goes through onActivityResult.
                if (CurrApplication.user != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "1");
                    openActivityForResult(BindCardActivity.class, bundle, BIND_CARD);
                } else {
                    showShortToastCenter("请先登录！");
                }
            }
        });
    }

    private void initData() {
        list = new ArrayList<>();
        adapter = new ModifyUserAccountAdapter(this, getApplicationContext(), list);
        mListView.setAdapter(adapter);
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                if (menu.getViewType() == TYPE_TITLE) {
                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getApplicationContext());
                    // set item background
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                            0x3F, 0x25)));
                    // set item width
                    deleteItem.setWidth(dp2px(90));
                    // set a icon
                    deleteItem.setIcon(R.drawable.ic_delete);
                    // add to menu
                    menu.addMenuItem(deleteItem);
                }
            }
        };
        mListView.setMenuCreator(creator);
        // 点击item选中
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the already active account does nothing; any other row, car rows
                // included, carries its account's custid and starts a check of that account.
                if (!adapter.getItem(position).getCustid().equals(CurrApplication.user.getBindId())) {
                    DialogHelper.showLoading(AccountManagementActivity.this, "");
                    choosenId = adapter.getItem(position).getCustid();
                    doCheckAccount(choosenId);
                }
            }
        });
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // Menu index 0 is the only item, the delete; the unbind request uses the
                        // swiped row's custid, and its success path re-queries the account list.
                        doRequest(AccountWS.url,
                                AccountWS.delAccountParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(),
                                        adapter.getItem(position).getCustid()), AccountWS.delAccount);
                        break;
                }
                return false;
            }
        });
    }

    private void loadData() {
        // Rows are rebuilt from scratch on each call so repeated loads do not duplicate entries;
        // with no userList at all the adapter is not notified.
        list.clear();
        List<ModifyUserAccountMDL> lastlist = new ArrayList<>();
        if (CurrApplication.userList != null) {
            if (CurrApplication.userList.size() > 0) {
                // choosenId starts from the user's stored bind id, so CurrApplication.user must be
                // non-null whenever userList is non-empty here.
                choosenId = CurrApplication.user.getBindId();
                LogUtils.i(TAG + " choosen id get from curren application =  " + choosenId);
                LogUtils.LogError("tester", "choosen id get from curren application =  " + choosenId);
                boolean hasExist = false;
                for (int i = 0; i < CurrApplication.userList.size(); i++) {
                    UserList mdl = CurrApplication.userList.get(i);
                    if (choosenId.equals(mdl.getCustMastId())) {
                        hasExist = true;
                        break;
                    }
                }
                // If the stored bind id matches no account, the first account becomes active and
                // is written back to the user.
                if (!hasExist) {
                    CurrApplication.user.setBindId(CurrApplication.userList.get(0).getCustMastId());
                    choosenId = CurrApplication.user.getBindId();
                }
                // Each account yields one title row, marked chosen when it is the active one,
                // followed by one row per car number with the same custid; two accounts with 2 and
                // 1 cars give 5 rows.
                for (int i = 0; i < CurrApplication.userList.size(); i++) {
                    UserList mdl = CurrApplication.userList.get(i);
                    ModifyUserAccountMDL data = new ModifyUserAccountMDL();
                    data.setTitle(true);
                    data.setContent(mdl.getName());
                    data.setCustid(mdl.getCustMastId());
                    if (choosenId.equals(data.getCustid())) {
                        data.setChoosen(true);
                        LogUtils.i(TAG + " set id " + choosenId);
                        LogUtils.i(TAG + " user =  " + data.getCustid());
                    } else {
                        data.setChoosen(false);
                    }
                    lastlist.add(data);
                    for (int j = 0; j < mdl.getCarNoList().size(); j++) {
                        data = new ModifyUserAccountMDL();
                        data.setContent(mdl.getCarNoList().get(j) + "");
                        data.setTitle(false);
                        data.setCustid(mdl.getCustMastId());
                        lastlist.add(data);
                    }
                }
                list.addAll(lastlist);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private int dp2px(int dp) {
        // Converts dp to pixels with the screen density; 90 dp at density 2.0 gives 180 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    public void doCheckAccount(String key) {
        doRequest(AccountWS.url,
                AccountWS.checkAccountParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(), key),
                AccountWS.checkAccount);
    }

    public void doQueryAccount() {
        doRequest(AccountWS.url,
                AccountWS.queryAccountParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()),
                AccountWS.queryAccount);
    }

    /**
     * Handles the account query: a non-empty list replaces CurrApplication.userList and makes its
     * first account the next check target, so the list redraws once that check succeeds.
     */
    public void queryAccountSuccess(JSONObject jsonObject) {
        DialogHelper.endLoading();
        String list = FastJsonUtils.getString(jsonObject, "list");
        List<UserList> newList = new ArrayList<>();
        newList = JSON.parseArray(list, UserList.class);
        if (newList.size() > 0) {
            CurrApplication.userList = newList;
            choosenId = CurrApplication.userList.get(0).getCustMastId();
            doCheckAccount(choosenId);
        } else {
            // With no accounts left, the cached list is emptied, hasNewCard flags the change, and
            // the screen closes.
            if (CurrApplication.userList != null) {
                CurrApplication.userList.clear();
            }
            GlobalData.hasNewCard = true;
            finish();
        }
    }

    @Override
    public void OnHttpTaskComplete(String result, String action) {
        DialogHelper.endLoading();
        LogUtils.i("result:" + result);
        // The base handler runs before checkX; then a "result" of "true" routes by action, and
        // anything else shows the server message.
        super.OnHttpTaskComplete(result, action);
        if (!checkX(result)) return;
        JSONObject jsonObject = JSONObject.parseObject(result);
        if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
            if (action.equals(AccountWS.checkAccount)) {
                // choosenId still holds the account sent in doCheckAccount, so the confirmed id
                // becomes the user's bind id before loadData marks it chosen.
                CurrApplication.user.setBindId(choosenId);
                loadData();
                adapter.notifyDataSetChanged();
                GlobalData.hasNewCard = true;
                DialogHelper.endLoading();
            } else if (action.equals(AccountWS.delAccount)) {
                // An unbind is followed by a fresh query so that the list and the active account
                // match the server.
                showShortToastCenter("解绑成功");
                doQueryAccount();
            } else if (action.equals(AccountWS.queryAccount)) {
                queryAccountSuccess(jsonObject);
            }
        } else {
            showShortToastCenter(FastJsonUtils.getString(jsonObject, "message"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account list is re-queried whatever the request or result code, so a newly bound
        // card shows up.
        doQueryAccount();
    }
}
