/*
 * Shows one card, passed in the intent, and lets the user ask for it to be reported lost. A tap on
 * the send button checks for a payment password and a logged-in user, then sends the card number,
 * the encoded password and an optional remark. When the card's status text is anything other than
 * "未挂失", init hides the input rows and the button, so only a card not yet reported can be
 * submitted. The reply shows a confirmation dialog that closes the screen.
 */
package com.belrero.gxetc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.model.CardMDL;
import com.belrero.gxetc.utils.SecurityUtil;
import com.belrero.gxetc.webservice.CardStopWS;
import com.belrero.lib.net.FastJsonUtils;

/**
 * 挂失八桂行卡
 */
public class CardLostActivity extends BaseActivity {

    LinearLayout llRemark,llStatus,llPass;
    TextView tvCardNo,tvMoney,tvType,tvPlate;
    EditText etRemark,etPass;
    CardMDL mdl;
    Button btnSend;

    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.btnSend){
                if(TextUtils.isEmpty(etPass.getText().toString())){
                    showShortToastCenter("请输入支付密码");
                }else{
                    if(CurrApplication.user==null){
                        showLoginDialog();
                    }else{
                        // The remark is optional and is sent as an empty string when the field is
                        // blank.
                        String remark="";
                        if(!TextUtils.isEmpty(etRemark.getText().toString()))
                        {
                            remark=etRemark.getText().toString();
                        }
                        try {
                            // The password goes through SecurityUtil.md5Encode before it is sent,
                            // and the raw text is not passed to the request.
                            String md5 = SecurityUtil.md5Encode(etPass.getText().toString());
                            DialogHelper.showLoading(CardLostActivity.this,"");
                            doRequest(CardStopWS.url, CardStopWS.stopParams(CurrApplication.user.getKey(), CurrApplication.user.getToken(),
                                    mdl.getCardNo(), md5, "2",remark), CardStopWS.stop);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayout(R.layout.activity_card_lost);
        setTitle("挂失八桂行卡");
        mdl=(CardMDL)getIntent().getExtras().getSerializable("mdl");
        init();
    }

    private void init(){
        btnSend=(Button)findViewById(R.id.btnSend);
        tvCardNo=(TextView)findViewById(R.id.tvCardNo);
        tvMoney=(TextView)findViewById(R.id.tvMoney);
        tvType=(TextView)findViewById(R.id.tvType);
        tvPlate=(TextView)findViewById(R.id.tvPlate);
        etPass=(EditText)findViewById(R.id.etPass);
        etRemark=(EditText)findViewById(R.id.etRemark);
        llRemark=(LinearLayout)findViewById(R.id.llRemark);
        llStatus=(LinearLayout)findViewById(R.id.llStatus);
        llPass=(LinearLayout)findViewById(R.id.llPass);

        btnSend.setOnClickListener(clickListener);
        if(mdl!=null){
            // The status row replaces the form, so a card already reported cannot be sent again
            // from this screen.
            if(!mdl.getCardStopTypeStr().equals("未挂失")){
               llRemark.setVisibility(View.GONE);
               llPass.setVisibility(View.GONE);
            llStatus.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.GONE);
            }
            loadData();
        }
    }

    private void loadData(){
        // Each field is filled only when the card has a value, so blank ones keep the layout's
        // default text.
        if(!TextUtils.isEmpty(mdl.getCardNo())){
            tvCardNo.setText(SecurityUtil.getCardNo(mdl.getCardNo()));
        }
        if(!TextUtils.isEmpty(mdl.getCardAmount())){
            tvMoney.setText(mdl.getCardAmount()+"元");
        }
        if(!TextUtils.isEmpty(mdl.getCardTypeStr())){
            tvType.setText(mdl.getCardTypeStr());
        }
        if(!TextUtils.isEmpty(mdl.getCarLicense())){
            tvPlate.setText(mdl.getCarLicense());
        }
    }



    @Override
    public void OnHttpTaskComplete(String result, String tag) {
        super.OnHttpTaskComplete(result, tag);
        JSONObject jsonObject = JSONObject.parseObject(result);
        // Only a reply whose result is "true" opens the tip dialog; its button closes the dialog
        // and then ends the activity.
        if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
            com.belrero.gxetc.utils.DialogHelper.showTips(CardLostActivity.this, "已申请挂失！\n 客服人员会尽快为您办理。", "", R.drawable.ic_show_tips_dialog, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    com.belrero.gxetc.utils.DialogHelper.closeDialog();
                    finish();
                }
            });
        }
        // Runs for every reply, success or not, after the dialog has been set up.
        showMsg(jsonObject);
    }
}
