package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.MessageListMDL;
import com.belrero.gxetc.webservice.PushMessageWS;
import com.belrero.lib.check.CheckUtil;
import com.belrero.lib.net.FastJsonUtils;

import java.util.List;

public class InfoActivity extends BaseActivity {
    private TextView account_content;
    private TextView account_date;
    private TextView blacklist_content;
    private TextView blacklist_date;
    private List<MessageListMDL> datas;
    private TextView record_content;
    private TextView record_date;
    private RelativeLayout rl_account;
    private RelativeLayout rl_blacklist;
    private RelativeLayout rl_record;
    private RelativeLayout rl_sys;
    private TextView syslist_content;
    private TextView syslist_date;
    private ImageView unread_account;
    private TextView unread_account_no;
    private ImageView unread_blacklist;
    private TextView unread_blacklist_no;
    private ImageView unread_record;
    private TextView unread_record_no;
    private ImageView unread_syslist;
    private TextView unread_syslist_no;
    View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int type=0;
            switch (v.getId()){
                case R.id.rl_account://1为系统通知 2为用户通知 3为黑名单通知  4为通行通知
                    type=2;
                    break;
                case R.id.rl_blacklist:
                    type=3;
                    break;
                case R.id.rl_record:
                    type=4;
                    break;
                case R.id.rl_sys:
                    type=1;
                    break;
            }
            Bundle bundle=new Bundle();
            bundle.putInt("type",type);
            openActivity(InfoCommonActivity.class,bundle);
        }
    };
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_sysinfo);
        setTitle("消息中心");
        initView();
    }

    private void initView() {
        this.rl_account = (RelativeLayout) findViewById(R.id.rl_account);
        this.rl_record = (RelativeLayout) findViewById(R.id.rl_record);
        this.rl_blacklist = (RelativeLayout) findViewById(R.id.rl_blacklist);
        this.rl_sys = (RelativeLayout) findViewById(R.id.rl_sys);
        this.rl_account.setOnClickListener(this.onClickListener);
        this.rl_record.setOnClickListener(this.onClickListener);
        this.rl_blacklist.setOnClickListener(this.onClickListener);
        this.rl_sys.setOnClickListener(this.onClickListener);
        this.unread_account = (ImageView) findViewById(R.id.accout_point);
        this.unread_blacklist = (ImageView) findViewById(R.id.blackllist_point);
        this.unread_record = (ImageView) findViewById(R.id.record_point);
        this.unread_syslist = (ImageView) findViewById(R.id.sys_point);
        this.unread_account_no = (TextView) findViewById(R.id.account_point_no);
        this.unread_record_no = (TextView) findViewById(R.id.record_point_no);
        this.unread_blacklist_no = (TextView) findViewById(R.id.blacklist_point_no);
        this.unread_syslist_no = (TextView) findViewById(R.id.sys_point_no);
        this.account_content = (TextView) findViewById(R.id.tvContent);
        this.record_content = (TextView) findViewById(R.id.tvRecordContent);
        this.blacklist_content = (TextView) findViewById(R.id.tvBlacklistContent);
        this.syslist_content = (TextView) findViewById(R.id.tvSysContent);
        this.account_date = (TextView) findViewById(R.id.tvDate);
        this.record_date = (TextView) findViewById(R.id.tvRecordDate);
        this.blacklist_date = (TextView) findViewById(R.id.tvBlacklistDate);
        this.syslist_date = (TextView) findViewById(R.id.tvSysDate);
    }

    private void loadData() {
        if (CurrApplication.user != null) {
            DialogHelper.showLoading(this, "");
            doRequest(PushMessageWS.url,
                    PushMessageWS.categoryParams(CurrApplication.user.getKey(), CurrApplication.user.getToken()),
                    PushMessageWS.category);
            return;
        }
        openActivity(UserLoginNewActivity.class);
    }

    public void OnHttpTaskComplete(String result, String tag) {
        DialogHelper.endLoading();
        super.OnHttpTaskComplete(result, tag);
        if (checkX(result)) {
            LogUtils.i("result:" + result);
            JSONObject obj = JSONObject.parseObject(result);
            if (tag.equals(PushMessageWS.category)) {
                if ("true".equals(FastJsonUtils.getString(obj, "result"))) {
                    this.datas = JSON.parseArray(FastJsonUtils.getString(obj, "list"), MessageListMDL.class);
                    if (this.datas != null && this.datas.size() > 0) {
                        for (int i = 0; i < this.datas.size(); i++) {
                            if (this.datas.get(i) != null) {
                                if (((MessageListMDL) this.datas.get(i)).getType() == 2) {
                                    this.rl_account.setVisibility(View.VISIBLE);
                                    if (((MessageListMDL) this.datas.get(i)).getUnReadCount() != null && !((MessageListMDL) this.datas.get(i)).getUnReadCount().equals("0")) {
                                        this.unread_account_no.setText(((MessageListMDL) this.datas.get(i)).getUnReadCount());
                                        this.unread_account.setVisibility(View.VISIBLE);
                                    }
                                    this.account_content.setText(CheckUtil.replaceEnter(((MessageListMDL) this.datas.get(i)).getNewestMessage()));
                                    this.account_date.setText(((MessageListMDL) this.datas.get(i)).getNewestTime());
                                } else if (((MessageListMDL) this.datas.get(i)).getType() == 4) {
                                    this.rl_record.setVisibility(View.VISIBLE);
                                    if (((MessageListMDL) this.datas.get(i)).getUnReadCount() != null && !((MessageListMDL) this.datas.get(i)).getUnReadCount().equals("0")) {
                                        this.unread_record_no.setText(((MessageListMDL) this.datas.get(i)).getUnReadCount());
                                        this.unread_record.setVisibility(View.VISIBLE);
                                    }
                                    this.record_content.setText(CheckUtil.replaceEnter(((MessageListMDL) this.datas.get(i)).getNewestMessage()));
                                    this.record_date.setText(((MessageListMDL) this.datas.get(i)).getNewestTime());
                                } else if (((MessageListMDL) this.datas.get(i)).getType() == 3) {
                                    this.rl_blacklist.setVisibility(View.VISIBLE);
                                    if (((MessageListMDL) this.datas.get(i)).getUnReadCount() != null && !((MessageListMDL) this.datas.get(i)).getUnReadCount().equals("0")) {
                                        this.unread_blacklist_no.setText(((MessageListMDL) this.datas.get(i)).getUnReadCount());
                                        this.unread_blacklist.setVisibility(View.VISIBLE);
                                    }
                                    this.blacklist_content.setText(CheckUtil.replaceEnter(((MessageListMDL) this.datas.get(i)).getNewestMessage()));
                                    this.blacklist_date.setText(((MessageListMDL) this.datas.get(i)).getNewestTime());
                                } else if (((MessageListMDL) this.datas.get(i)).getType() == 1) {
                                    this.rl_sys.setVisibility(View.VISIBLE);
                                    if (((MessageListMDL) this.datas.get(i)).getUnReadCount() != null && !((MessageListMDL) this.datas.get(i)).getUnReadCount().equals("0")) {
                                        this.unread_syslist_no.setText(((MessageListMDL) this.datas.get(i)).getUnReadCount());
                                        this.unread_syslist.setVisibility(View.VISIBLE);
                                    }
                                    this.syslist_content.setText(CheckUtil.replaceEnter(((MessageListMDL) this.datas.get(i)).getNewestMessage()));
                                    this.syslist_date.setText(((MessageListMDL) this.datas.get(i)).getNewestTime());
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                showMsg(obj);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        if (CurrApplication.user != null) {
            loadData();
        }
    }
}
