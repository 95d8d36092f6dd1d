/*
 * Starts a WeChat Pay request for an order the server has signed. pay stores the caller's listener
 * in a static field, creates the API object and stops with a toast if WeChat is missing. Otherwise
 * it copies the signed fields into a PayReq, registers the app id and sends the request. Nothing
 * in this class calls the stored listener.
 */
package com.belrero.gxetc.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;

public class PayUtil {
    /**
     * Replaced by every pay call, including calls that stop because WeChat is not installed.
     */
    public static IUPayTransferCallbackInterface callback;
    private static IWXAPI api;

    public static void pay(Context ctx, String  partnerid,String prepayid,String noncestr,String timestamp,String packageStr ,String sign,  IUPayTransferCallbackInterface Initerface) {

        callback = Initerface;
        api = WXAPIFactory.createWXAPI(ctx, ctx.getResources().getString(R.string.wechat_appid));

        if (!api.isWXAppInstalled()) {//判断是否安装了微信
            // No listener method is called on this path.
            DialogHelper.showTost(ctx,"未安装微信!");
            return;
        }

        //生成调起微信支付的对象
        PayReq request = new PayReq();

        //以下信息都为签名要求的信息
        request.appId = ctx.getResources().getString(R.string.wechat_appid);
        request.partnerId = partnerid;
        request.prepayId= prepayid;
        request.nonceStr = noncestr;
        request.timeStamp = timestamp;
        request.packageValue = packageStr;
        request.sign = sign;
        request.extData = "app data"; // optional

        api.registerApp(ctx.getResources().getString(R.string.wechat_appid));
        //调起微信支付界面
        api.sendReq(request);
    }

    public interface IUPayTransferCallbackInterface {

        /**
         * 转账操作成功时的回调方法
         *
         * @param amount
         */
        public void onSuccess(String amount);

        /**
         * 转账操作失败时的回调方法
         *
         * @param code
         */
        public void onFail(String code);
    }
}
