/*
 * Base screen for the app. On creation it sets Constant.IP_FORMAL to BaseWS.url, registers itself
 * with CurrApplication and installs a location listener on the shared CurrApplication.locHelper.
 * It installs that listener again on each resume, so the screen in front gets the callbacks. Each
 * fix is stored in CurrApplication.mlocation and handed to the afterLocation hook, and pushed
 * messages reach the messageReceive hook through MessageReceiver. HTTP callbacks end the loading
 * dialog, and checkX turns a server reply whose x field holds anything but "1" into a logout plus
 * a login prompt.
 */
package com.belrero.gxetc.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.util.LogUtils;
import com.belrero.gstbaselib.BaseFragmentActivity;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.ui.UserLoginNewActivity;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.lib.data.Constant;
import com.belrero.lib.net.FastJsonUtils;
import com.belrero.locmap.LocationHelper;
import com.belrero.locmap.model.LatLngMDL;
import com.belrero.locmap.model.LocOptionMDL;
import com.belrero.locmap.model.LocationMDL;

public class BaseActivity extends BaseFragmentActivity {

	private MessageReceiver mMessageReceiver;
	/**
	 * Kept so onResume can give the shared helper this same listener again after another screen
	 * has set its own.
	 */
	private LocationHelper.Locationlistener mLocationListener;
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String MESSAGE_RECEIVED_ACTION = "com.belrero.push.MESSAGE_RECEIVED_ACTION";

	/**
	 * Set by the login prompt just before the login screen opens; subclasses read it through
	 * isNeedRrfresh().
	 */
	boolean isNeedRrfresh = false;

	public boolean isNeedRrfresh() {
		return isNeedRrfresh;
	}

	public void setNeedRrfresh(boolean isNeedRrfresh) {
		this.isNeedRrfresh = isNeedRrfresh;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs on every screen creation, so the shared static address is reset to BaseWS.url each
		// time.
		Constant.IP_FORMAL = BaseWS.url;

		LogUtils.i("you were opened " + BaseActivity.this.getClass().toString());

		CurrApplication.getInstance().registerActivity(this);

		// The listener is stored in the field and registered in one step; a null fix still reaches
		// afterLocation, so overrides must handle null.
		CurrApplication.locHelper.setLocationListener(mLocationListener = new LocationHelper.Locationlistener() {

			@Override
			public void locationComplete(LocationMDL mlocation) {
				if (mlocation != null) {
					double lat = mlocation.getLatitude(), lon = mlocation.getLongitude();
					// The coordinates are passed through LatLngMDL and written back before the fix
					// is published app-wide in CurrApplication.mlocation.
					LatLngMDL gps84 = new LatLngMDL(lat, lon);
					mlocation.setLatitude(gps84.getLatitude());
					mlocation.setLongitude(gps84.getLongitude());
					CurrApplication.mlocation = mlocation;
					if (CurrApplication.mlocation != null) {
						LogUtils.LogError("RxPermissions", "location != null " + mlocation.getAddrStr());
					}
				}

				afterLocation(mlocation);
			}

			@Override
			public void locationFail(String msg) {
				LogUtils.LogError("BaseActivity", "BaseActivity locationFail msg =" + msg);
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// checks the orientation of the screen
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏转竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The helper is shared, and another screen's onCreate or onResume sets its own listener,
		// so this screen sets its listener again whenever it comes to the front.
		CurrApplication.locHelper.setLocationListener(mLocationListener);
		// Portrait is requested only when it isn't already, so most resumes make no request.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A null option opens location with the helper's own defaults.
	 */
	public void openLocation(LocOptionMDL locOption) {
		if (locOption != null) {
			CurrApplication.locHelper.openLocation(locOption);
		} else {
			CurrApplication.locHelper.openLocation();
		}
	}

	public void closeLocation() {
		CurrApplication.locHelper.closeLocation();
	}

	@Override
	public void OnHttpTaskComplete(String result, String TaskID) {
		LogUtils.i(TaskID + ":" + result);
		DialogHelper.endLoading();
	}

	@Override
	public void OnHttpNetWork(String method) {
		DialogHelper.endLoading();
		showShortToastCenter("无法连接到网络...");
	}

	@Override
	public void OnHttpFailure(String msg) {
		LogUtils.e("OnHttpFailure:" + msg);
		showShortToastCenter("请求超时");
		DialogHelper.endLoading();
	}

	/*
	 * 校验登录
	 */
	public boolean checkX(String result) {
		// Empty input returns false with no prompt. A non-empty x other than "1" wipes the saved
		// login file, drops the user and prompts, so {"x":"0"} returns false, while {"x":"1"} or a
		// reply with no x returns true. Parse errors are not caught here.
		if (TextUtils.isEmpty(result))
			return false;

		LogUtils.i("result:" + result);
		JSONObject obj = JSONObject.parseObject(result);
		String x = obj.getString("x");
		if (!TextUtils.isEmpty(x) && !x.equals("1")) {
			// 需要重新登录
			SharedPreferences sp = getSharedPreferences(GlobalData.File_Login_Name, MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// commit writes synchronously, so the saved login is gone before the prompt appears.
			editor.clear();
			editor.commit();

			CurrApplication.user = null;
			showShortToastCenter("账号已过期，请重新登录");
			showLoginDialog();

			return false;
		} else {
			return true;
		}

	}

	/*
	 * 显示居中长土司
	 */
	public void showMsgQuanCunLongToast(String body) {
		if (!TextUtils.isEmpty(body)) {
			showLongToastCenter("*服务器信息*" + body);
		} else {
			showLongToastCenter("服务器返回信息为：null,请和后台人员确认");
		}
	}

	public void showMsg(JSONObject obj) {
		// Nothing is shown when message is absent or empty.
		String msg = FastJsonUtils.getString(obj, "message");
		if (!TextUtils.isEmpty(msg)) {
			showShortToastCenter(msg);
		}
	}

	public void showLoginDialog() {
		if (this.isFinishing()) {// 所在Activity被销毁
			return;
		}

		com.belrero.gxetc.utils.DialogHelper.showComfirmDialog(BaseActivity.this, "去登录", "取消", "请先登录账号", new ComfirmDialog.DialogOnclick() {

					@Override
					public void PerDialogclick(ComfirmDialog demo) {
						demo.dismiss();
						// The flag is set before the login screen opens, so it is already true
						// when this screen comes back.
						BaseActivity.this.setNeedRrfresh(true);

						openActivity(UserLoginNewActivity.class);

					}
				}, new ComfirmDialog.DialogOnclick() {

					@Override
					public void PerDialogclick(ComfirmDialog demo) {
						demo.dismiss();
					}
				});
	}

	/**
	 * Empty hook that MessageReceiver feeds with the parsed push payload.
	 */
	public void messageReceive(JSONObject jsonObj) {
	}

	/**
	 * Empty hook called after every location success callback, with the fix or with null.
	 */
	public void afterLocation(LocationMDL mlocation) {
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String message = intent.getStringExtra(KEY_MESSAGE);
				try {
					// A payload that fails to parse is dropped and never reaches messageReceive.
					JSONObject jsonObj = JSONObject.parseObject(message);
					messageReceive(jsonObj);
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	/**
	 * Registers a receiver for the app's own broadcasts. On API 33 and later it is not exported, so
	 * another app's broadcast of the same action doesn't reach it.
	 */
	protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * 注册推送消息广播
	 */
	private void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority 1000 puts this receiver ahead of lower-priority receivers for ordered
		// broadcasts.
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

}
