/*
 * Receives WeChat Pay results. The WeChat Open SDK handle, built from the app id, parses the
 * incoming intent and calls onResp, which reports success or the error code to PayUtil's shared
 * callback and then closes the activity. Both the first launch and any later intent go through
 * handleIntent.
 */
package com.belrero.gxetc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.belrero.gxetc.R;

/**
 * 微信支付结果回到这里 (包名.wxapi.WXPayEntryActivity), 转给 PayUtil 发起支付时留下的回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_appid));
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the newest delivery while this instance is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // errCode 0 成功, -1 错误, -2 用户取消
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && PayUtil.callback != null) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                PayUtil.callback.onSuccess(String.valueOf(resp.errCode));
            } else {
                PayUtil.callback.onFail(String.valueOf(resp.errCode));
            }
        }
        // Finishes for every response, including non-pay types and a null callback.
        finish();
    }
}
