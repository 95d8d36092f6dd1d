/*
 * Gives Android screens a shared frame (a title bar, a content area and a status panel) plus POST
 * and GET helpers that report back through three abstract callbacks. onCreate inflates the frame
 * layout, looks up its views and creates the shared HTTP client. Subclasses then place their own
 * layout into the content area and call the request helpers. Each helper checks connectivity,
 * sends asynchronously, and passes the response body or the failure to OnHttpTaskComplete or
 * OnHttpFailure, tagged with a string that lets one subclass tell its requests apart. Title-bar
 * clicks go through one listener that backs out on the left button and calls an overridable hook
 * on the right.
 */
package com.belrero.gstbaselib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;
import com.jaeger.library.StatusBarUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.belrero.gstbaselib.util.CenterToast;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.lib.activity.ActivityUtil;
import com.belrero.lib.data.Constant;
import com.belrero.lib.net.NetWorkUtil;

/**
 * 基类
 * 使用时需要继承
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
    /**
     * Client used only by doAllUrlRequestWithCustomTimeOut; each call of that method replaces it,
     * so each custom-timeout request has its own client.
     */
    private HttpUtils httpUtils;
    private ImageView base_page, base_iv;
    private Button base_btn;
    private TextView base_tv;
    /**
     * Static, so one client is shared by every instance of every subclass; it is created by the
     * first onCreate and kept for the life of the process. The request helpers other than the
     * custom-timeout one need onCreate to have run first, or this is still null when they call
     * send.
     */
    protected static HttpUtils mHttpUtils;
    protected FrameLayout base_content;
    protected View base_title, base_load;
    protected LinearLayout ll_view_load;
    /**
     * Network-check message loaded from resources in onCreate; the request helpers show a literal
     * string instead.
     */
    String checkNetWork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title window feature must be requested before setContentView, so this order
        // cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_basefragment);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white));
        // Runs after setContentView because findViewById can only find views once the frame layout
        // is inflated.
        initBase();
        checkNetWork = getResources().getString(R.string.check_network);
        // Only the first activity creates the client, with 60 * 1000 = 60000 ms, that is 60
        // seconds; later activities reuse it unchanged.
        if (mHttpUtils == null) {
            mHttpUtils = new HttpUtils(60 * 1000);
        }

    }


    /**
     * Posts to Constant.IP_FORMAL followed by methodUrl. The relative methodUrl itself is the tag
     * passed to every callback, so the subclass tells requests apart by their path.
     */
    public void doRequest(final String methodUrl,
                          final RequestParams params) {
        // When offline the request is never sent; the user sees a centred toast and the subclass
        // is told through OnHttpNetWork instead of OnHttpFailure.
        if (!NetWorkUtil.checkNet(this)) {
            showShortToastCenter("无法连接到网络...");
            OnHttpNetWork(methodUrl);
            return;
        }

        LogUtils.e("method URL = " + methodUrl);

        mHttpUtils.send(HttpRequest.HttpMethod.POST, Constant.IP_FORMAL
                + methodUrl, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // Both parses run only to check that the body is valid JSON, and their results
                    // are discarded. A body that fails to parse, such as an HTML error page, is
                    // sent to onFailure with a fresh exception, so the subclass gets OnHttpFailure
                    // rather than unparseable text.
                    JSON.parseObject(responseInfo.result);
                    JSONObject.parseObject(responseInfo.result);
                } catch (Exception ex) {
                    onFailure(new HttpException(), "解析异常");
                    return;
                }
                // Reached only after the body parsed, so subclasses using this overload receive
                // JSON text.
                OnHttpTaskComplete(responseInfo.result, methodUrl);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                com.lidroid.xutils.util.LogUtils
                        .LogError("netlog", "圈存记录接口URL：" + Constant.IP_FORMAL
                                + methodUrl);
                com.lidroid.xutils.util.LogUtils.LogError("netlog", "圈存记录接口请求失败：" + msg);
                // Both transport errors and the parse failure above end here, so OnHttpFailure
                // cannot tell the two apart; only the log message differs.
                OnHttpFailure(methodUrl);
            }
        });

    }

    /**
     * Same relative-path POST, but tagged by the caller's type string. Success falls back to
     * methodUrl when type is empty, while failure and offline always pass type as it is, even when
     * it is empty. No JSON check is made here, so any body reaches OnHttpTaskComplete.
     */
    public void doRequest(final String methodUrl,
                          final RequestParams params, final String type) {
        if (!NetWorkUtil.checkNet(this)) {
            showShortToastCenter("无法连接到网络...");
            OnHttpNetWork(type);
            return;
        }
        // URL logging happens only in debug builds as flagged by GlobalData.
        if (GlobalData.Is_Debug) {
            LogUtils.e("method URL = " + Constant.IP_FORMAL + methodUrl);
            com.lidroid.xutils.util.LogUtils.LogError("netlog",
                    "method URL = " + Constant.IP_FORMAL + methodUrl);
        }

        mHttpUtils.send(HttpRequest.HttpMethod.POST, Constant.IP_FORMAL
                        + methodUrl, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // For example, type "login" yields OnHttpTaskComplete(body, "login"); a
                        // null or empty type yields OnHttpTaskComplete(body, methodUrl).
                        if (!TextUtils.isEmpty(type))
                            OnHttpTaskComplete(responseInfo.result, type);
                        else
                            OnHttpTaskComplete(responseInfo.result, methodUrl);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        com.lidroid.xutils.util.LogUtils.LogError("netlog", "请求返回错误：" + msg);
                        LogUtils.i("err msg:" + msg);
                        LogUtils.i("error code:" + error.getExceptionCode());
                        LogUtils.i("error:" + error.toString());
                        OnHttpFailure(type);
                    }
                });

    }

    // 使用完整地址请求，以类型区分请求
    public void doAllUrlRequest(final String methodUrl,
                                final RequestParams params, final String type) {
        if (!NetWorkUtil.checkNet(this)) {
            showShortToastCenter("无法连接到网络...");
            OnHttpNetWork(type);
            return;
        }
        LogUtils.i("method URL = " + methodUrl);
        com.lidroid.xutils.util.LogUtils.LogError("netlog", "method URL = "
                + methodUrl);

        mHttpUtils.send(HttpRequest.HttpMethod.POST, methodUrl, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (!TextUtils.isEmpty(type))
                            OnHttpTaskComplete(responseInfo.result, type);
                        else
                            OnHttpTaskComplete(responseInfo.result, methodUrl);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        com.lidroid.xutils.util.LogUtils.LogError("netlog", "接口请求失败： "
                                + msg);
                        LogUtils.i("err msg:" + msg);
                        LogUtils.i("error code:" + error.getExceptionCode());
                        LogUtils.i("error:" + error.getMessage());
                        OnHttpFailure(type);
                    }
                });

    }

    /**
     * Uses its own client with the given timeout instead of the shared 60-second one, so changing
     * the timeout never affects other requests. timeOut is passed to HttpUtils, which the onCreate
     * setup uses as milliseconds.
     */
    public void doAllUrlRequestWithCustomTimeOut(final String methodUrl,
                                                 final RequestParams params, final String type, int timeOut) {
        if (!NetWorkUtil.checkNet(this)) {
            showShortToastCenter("无法连接到网络...");
            OnHttpNetWork(type);
            return;
        }
        LogUtils.i("自定义超时timeOut = " + timeOut);

        if (httpUtils != null)
            httpUtils = null;

        httpUtils = new HttpUtils(timeOut);
        // Applies the timeout a second time through configTimeout on the newly built client.
        httpUtils.configTimeout(timeOut);
        httpUtils.send(HttpRequest.HttpMethod.POST, methodUrl, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (!TextUtils.isEmpty(type))
                            OnHttpTaskComplete(responseInfo.result, type);
                        else
                            OnHttpTaskComplete(responseInfo.result, methodUrl);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LogUtils.i("err msg:" + msg);
                        LogUtils.i("error code:" + error.getExceptionCode());
                        LogUtils.i("error:" + error.toString());
                        // Unlike the other helpers, the failure tag carries the library's message.
                        // For example, type "pay" with msg "timeout" becomes "pay, msg: timeout",
                        // so subclasses matching the exact type will not match here.
                        OnHttpFailure(type + ", msg: " + msg);
                    }
                });

    }

    /**
     * GET请求
     */
    public void doAllUrlRequestByGet(final String methodUrl,
                                     final RequestParams params, final String type) {
        // Offline handling stops after the toast; OnHttpNetWork is not called by either GET
        // helper, so the subclass gets no callback at all.
        if (!NetWorkUtil.checkNet(this)) {
            showShortToastCenter("无法连接到网络...");
            return;
        }
        com.lidroid.xutils.util.LogUtils.LogError("netlog", "method URL = "
                + methodUrl);
        mHttpUtils.send(HttpRequest.HttpMethod.GET, methodUrl, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (!TextUtils.isEmpty(type))
                            OnHttpTaskComplete(responseInfo.result, type);
                        else
                            OnHttpTaskComplete(responseInfo.result, methodUrl);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        com.lidroid.xutils.util.LogUtils.LogError("netlog", "请求失败："
                                + msg);
                        // Failure passes the error message, not the type, so a subclass cannot use
                        // the tag to see which GET request failed.
                        OnHttpFailure(msg);
                    }
                });

    }

    /**
     * GET请求
     */
    public void doAllUrlRequestByGet(final String methodUrl,
                                     final String type) {
        if (!NetWorkUtil.checkNet(this)) {
            showShortToastCenter("无法连接到网络...");
            return;
        }
        // Sends no parameters; any query must already be part of methodUrl.
        mHttpUtils.send(HttpRequest.HttpMethod.GET, methodUrl, null,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (!TextUtils.isEmpty(type))
                            OnHttpTaskComplete(responseInfo.result, type);
                        else
                            OnHttpTaskComplete(responseInfo.result, methodUrl);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        OnHttpFailure(msg);
                    }
                });

    }

    /**
     * Called on success with the raw body and the tag chosen by the helper that sent the request:
     * the type, or the URL when the type is empty.
     */
    public abstract void OnHttpTaskComplete(String result, String type);

    /**
     * Receives the type, the relative URL, "type, msg: ..." or the error message, depending on
     * which helper failed; see the notes at each call site.
     */
    public abstract void OnHttpFailure(String type);

    /**
     * Called synchronously from the request helper, before anything is sent, when the device has
     * no network.
     */
    public abstract void OnHttpNetWork(String type);

    /**
     * Hook for the title bar's right button, reached through clickListener; empty by default.
     */
    protected void onRightClick(View v) {

    }

    protected void onRightTextViewClick(View v) {

    }

    Button btnBack;
    TextView tvTitle;
    Button btnRight;
    TextView tvBaseRightTextView;

    public Button getRightButton() {
        return btnRight;
    }

    public Button getLeftButton() {
        return btnBack;
    }

    /**
     * Hides the back button without removing its click handling; the null check covers layouts
     * without it.
     */
    public void HideLeftBtn() {
        if (btnBack != null)
            btnBack.setVisibility(View.GONE);
    }

    /**
     * Caches the frame's views in fields; later title, page and content methods dereference these
     * fields without null checks, so they rely on the frame layout containing each id.
     */
    private void initBase() {
        base_content = (FrameLayout) findViewById(R.id.base_content);
        base_title = findViewById(R.id.base_title);
        base_load = findViewById(R.id.base_load);
        ll_view_load = (LinearLayout) findViewById(R.id.base_view_load_nodata_sub);
        base_page = (ImageView) findViewById(R.id.base_page);
        base_iv = (ImageView) findViewById(R.id.base_iv);
        btnBack = (Button) findViewById(R.id.btnBaseLeft);
        btnRight = (Button) findViewById(R.id.btnBaseRight);
        tvTitle = (TextView) findViewById(R.id.tvBaseTitle);
        base_tv = (TextView) findViewById(R.id.base_tv);
        base_page = (ImageView) findViewById(R.id.base_page);
        base_iv = (ImageView) findViewById(R.id.base_iv);
        base_btn = (Button) findViewById(R.id.base_btn);

        // Listeners are attached only when the layout has a back button; both buttons then share
        // clickListener.
        if (btnBack != null) {
            btnBack.setOnClickListener(clickListener);
            btnRight.setOnClickListener(clickListener);
        }
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setTitleTextColor(int color) {
        tvTitle.setTextColor(color);
    }

    /**
     * 返回
     */
    public void Back() {
        onBackPressed();
    }

    public void setTitleBackground(int resId) {
        base_title.setBackgroundResource(resId);
    }

    public void setTitleBackgroundColor(int color) {
        base_title.setBackgroundColor(color);
    }

    public void setNoTitle() {
        base_title.setVisibility(View.GONE);
    }

    /**
     * A null title hides the right button; any non-null title, even an empty one, shows it with
     * the given background.
     */
    public void setRightBtn(String title, int bgResource) {
        if (title != null) {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(title);
            btnRight.setBackgroundResource(bgResource);
        } else
            btnRight.setVisibility(View.GONE);
    }

    /**
     * 设置右上角按钮文字颜色
     * @param title 按钮文字
     * @param bgResource 背景
     * @param textColor 字体颜色
     */
    public void setRightBtn(String title, int bgResource, int textColor) {
        if (title != null) {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(title);
            btnRight.setBackgroundResource(bgResource);
            btnRight.setTextColor(textColor);

        } else
            btnRight.setVisibility(View.GONE);
    }

    public void setLeftBtn(int res) {
        this.btnBack.setBackgroundResource(res);
    }
    /**
     * Also fixes the right button's size to the space_60 by space_40 dimensions. The cast requires
     * the button's parent to be a RelativeLayout, otherwise it throws ClassCastException.
     */
    public void setRightBtn(String title, int bgResource,boolean isFont) {
        if (title != null) {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(title);
            btnRight.setBackgroundResource(bgResource);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.btnRight.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.space_60);
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.space_40);
        } else
            btnRight.setVisibility(View.GONE);
    }

    /*-----------------------FUN 分割线 功能方法----------------------*/

    /**
     * 页面进度加载页面
     */
    protected void setPageLoading() {

        // Shows the loading image in the status panel with no text and no action button, because
        // the listener is null.
        setPagePic(R.drawable.ic_base_loading, "", null, "");
    }

    /**
     * Hides both the page image and the status panel; the fail and no-data variants below do
     * exactly the same.
     */
    protected void setPageEndLoading() {
        base_page.setVisibility(View.GONE);
        base_load.setVisibility(View.GONE);
    }

    /**
     * 页面进度加载失败
     */
    protected void setPageLoadFail() {
        setPagePic(R.drawable.ic_base_loadfail, "", null, "");
    }

    protected void setPageEndFail() {
        base_page.setVisibility(View.GONE);
        base_load.setVisibility(View.GONE);
    }

    /**
     * 页面进度加载为空
     */
    protected void setPageLoadNodata() {
        setPagePic(R.drawable.ic_base_loadnodata, "", null, "");
    }

    protected void setPageEndNodata() {
        base_page.setVisibility(View.GONE);
        base_load.setVisibility(View.GONE);
    }

    /**
     * The overload this delegates to hides the page image again and shows the status panel, so the
     * net result is the same as calling it directly.
     */
    protected void setPagePic(int resId) {
        base_page.setVisibility(View.VISIBLE);
        base_load.setVisibility(View.GONE);
        setPagePic(resId, "", null, "");
    }

    /**
     * Shows the status panel with an image, optional text and an optional action button. An empty
     * tv leaves the text view as earlier calls left it, since it is neither cleared nor hidden. A
     * null listener hides the button, and an empty btnText keeps its current label.
     */
    public void setPagePic(int resId, String tv,
                           OnClickListener onClickListener, String btnText) {
        base_page.setVisibility(View.GONE);
        base_load.setVisibility(View.VISIBLE);
        base_iv.setImageResource(resId);
        if (!TextUtils.isEmpty(tv)) {
            base_tv.setText(tv);
            base_tv.setVisibility(View.VISIBLE);
        }
        // The button appears only when there is something for it to do; for example,
        // setPageLoading passes null, so no button is shown while loading.
        if (onClickListener != null) {
            base_btn.setVisibility(View.VISIBLE);
            base_btn.setOnClickListener(onClickListener);
            if (!TextUtils.isEmpty(btnText))
                base_btn.setText(btnText);
        } else
            base_btn.setVisibility(View.GONE);
    }

    /**
     * Same as the four-argument form, plus an optional button background.
     */
    public void setPagePic(int resId, String tv,
                           OnClickListener onClickListener, String btnText, int resDrawable) {
        base_page.setVisibility(View.GONE);
        base_load.setVisibility(View.VISIBLE);
        base_iv.setImageResource(resId);
        if (!TextUtils.isEmpty(tv)) {
            base_tv.setText(tv);
            base_tv.setVisibility(View.VISIBLE);
        }
        if (onClickListener != null) {
            base_btn.setVisibility(View.VISIBLE);
            base_btn.setOnClickListener(onClickListener);
            if (!TextUtils.isEmpty(btnText))
                base_btn.setText(btnText);

            // A resDrawable of 0 keeps the button's current background.
            if (resDrawable != 0)
                base_btn.setBackgroundResource(resDrawable);
        } else
            base_btn.setVisibility(View.GONE);
    }

    /**
     * 设置内容布局
     */
    public void setBaseContentLayout(int resId) {
        // Clears earlier content first, so each call replaces the screen's body instead of
        // stacking views. The layout is inflated without a parent and added as the only child.
        base_content.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resId, null);
        base_content.addView(view);
    }

    public void setBaseContentLayoutWithoutTitle(int resId) {
        base_title.setVisibility(View.GONE);
        setBaseContentLayout(resId);
    }

    /**
     * Hides the title bar, then delegates to the View overload; the parameter is a view despite
     * its name.
     */
    public void setBaseContentLayoutWithoutTitle(View resId) {
        base_title.setVisibility(View.GONE);
        setBaseContentLayout(resId);
    }

    /**
     * 设置内容布局
     */
    public void setBaseContentLayout(View contentLayout) {
        // The passed view must not already have a parent, or addView throws IllegalStateException.
        base_content.removeAllViews();
        base_content.addView(contentLayout);
    }

    protected void showLongToast(String str) {
        if (!TextUtils.isEmpty(str)) {
            DialogHelper.showShortTost(BaseFragmentActivity.this, str);
        }

    }

    /**
     * Null or empty text is ignored, so no blank toast appears.
     */
    protected void showShortToastCenter(String str) {
        if (!TextUtils.isEmpty(str)) {
            CenterToast.ShortCenter(BaseFragmentActivity.this, str);
        }
    }

    protected void showLongToastCenter(String str) {
        if (!TextUtils.isEmpty(str)) {
            CenterToast.LongCenter(BaseFragmentActivity.this, str);
        }
    }

    /**
     * Navigation calls are passed through to ActivityUtil with this activity as the starting
     * context.
     */
    protected void openActivity(Class<?> clazz) {
        ActivityUtil.openActivity(this, clazz);
    }

    protected void openActivity(Class<?> clazz, Bundle extras) {
        ActivityUtil.openActivity(this, clazz, extras);
    }


    protected void openHistoryActivity(Class<?> clazz) {
        ActivityUtil.openActivityFromHistory(this, clazz);
    }

    /**
     * 从activity跳转至某一个activity
     */
    protected void openActivityForResult(Class<?> clazz, Bundle extras, int requestCode) {
        // The result comes back to this activity's onActivityResult under requestCode.
        ActivityUtil.openActivityForResult(this, clazz, extras, requestCode);
    }

    protected void openActivity(String url, Bundle bundle) {
        ActivityUtil.openActivity(this, url, bundle);
    }

    /**
     * Shared by both title buttons and dispatched by view id; the left button goes through Back,
     * which calls onBackPressed, and the right goes to the onRightClick hook.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btnBaseLeft) {
                Back();
            } else if (v.getId() == R.id.btnBaseRight) {
                onRightClick(v);
            }
        }
    };
}
