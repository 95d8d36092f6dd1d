/*
 * Base fragment that inflates one shared frame layout in onCreate. Subclasses put their own layout
 * into base_content and switch overlays to show loading, failure, no-data or custom states. The
 * overlays are the base_page image and the base_load panel with its icon, text and button. It
 * sends POST and GET requests through a single static HttpUtils shared by every instance.
 * Successful response bodies go to the abstract OnHttpTaskComplete with a tag, and failure
 * messages go to OnHttpFailure. onDestroyView detaches the root so onCreateView can hand back the
 * same view later.
 */
package com.belrero.gstbaselib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.belrero.gxetc.R;
import com.belrero.lib.activity.ActivityUtil;
import com.belrero.lib.data.Constant;

public abstract class BaseFragment extends Fragment {
	protected View view;
	protected FrameLayout base_content;
	protected View base_load;
	protected LinearLayout ll_view_load;
	private ImageView base_page;
	private ImageView base_iv;
	private TextView base_tv;
	private Button base_btn;
	/**
	 * Static, so the first fragment to run onCreate creates it and all instances and subclasses
	 * reuse it.
	 */
	private static HttpUtils mHttpUtils;
	String checkNetWork;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated once per fragment with no parent, so the same root survives across view
		// destruction and recreation.
		view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_basefragment, null);
		base_load = view.findViewById(R.id.base_load);
		base_content = (FrameLayout) view.findViewById(R.id.base_content);
		base_page = (ImageView) view.findViewById(R.id.base_page);
		base_iv = (ImageView) view.findViewById(R.id.base_iv);
		base_tv = (TextView) view.findViewById(R.id.base_tv);
		base_btn = (Button) view.findViewById(R.id.base_btn);
		base_load = view.findViewById(R.id.base_load);
		ll_view_load = (LinearLayout) view.findViewById(R.id.base_view_load_nodata_sub);
		checkNetWork = getResources().getString(R.string.check_network);
		if (mHttpUtils == null) {
			// The argument is the xUtils connection timeout in milliseconds.
			mHttpUtils = new HttpUtils(60000);
		}
	}
	
	 @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		// Ignores the inflater and container and returns the root built in onCreate.
		return view;
	}
	
	@Override
	public void onDestroyView() {
		//将视图从父布局中移除
	    try {
	        // A view can have only one parent, so it must be detached before it is returned again.
	        // If it has no parent, the null parent throws and the catch swallows it.
	        ViewGroup parent = (ViewGroup) view.getParent();
	        parent.removeView(view);
	    } catch (Exception e) {
	    }
	    super.onDestroyView();
	}
	
	/***
	 * 设置Fragment的Layout
	 */
	public View setBaseContentLayout(int layoutid){
		// Clearing first makes repeated calls replace the content rather than stack layouts.
		base_content.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		View contentview = inflater.inflate(layoutid, null);
		base_content.addView(contentview);
		// Returns the outer root, not the inflated content, so callers look up their widgets
		// through the root.
		return view;
	}
	
	/** 发送post请求 */
	public void doRequest(final String methodUrl,RequestParams params, final String callback) {
		// methodUrl is a path appended to Constant.IP_FORMAL.
		mHttpUtils.send(HttpRequest.HttpMethod.POST, Constant.IP_FORMAL + methodUrl, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Picks the tag passed to the subclass. doRequest("a", p, null) reports tag "a",
				// and doRequest("a", p, "list") reports "list".
				if (TextUtils.isEmpty(callback) == false) {
					OnHttpTaskComplete(responseInfo.result, callback);
				} else {
					OnHttpTaskComplete(responseInfo.result,methodUrl);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// The HttpException is dropped; only the message reaches the subclass.
				OnHttpFailure(msg);
			}
		});
	}
	
	/** 发送post请求,全路径 */
	public void doAllUrlRequest(final String methodUrl,RequestParams params, final String callback) {
		// Unlike doRequest, methodUrl is used as the complete URL with no prefix.
		mHttpUtils.send(HttpRequest.HttpMethod.POST, methodUrl, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (TextUtils.isEmpty(callback) == false) {
					OnHttpTaskComplete(responseInfo.result, callback);
				} else {
					OnHttpTaskComplete(responseInfo.result,methodUrl);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				OnHttpFailure(msg);
			}
		});
	}
	
	/** 发送get请求 */
	public void doAllUrlRequestByGet(final String methodUrl, final String callback) {
		// No body parameters are sent, so any query values must already be in the URL.
		mHttpUtils.send(HttpRequest.HttpMethod.GET, methodUrl, null, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (TextUtils.isEmpty(callback) == false) {
					OnHttpTaskComplete(responseInfo.result, callback);
				} else {
					OnHttpTaskComplete(responseInfo.result,methodUrl);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				OnHttpFailure(msg);
			}
		});
	}
	
	/***
	 * 设置页面为加载状态
	 */
	public void setPageLoading(){
		base_page.setVisibility(View.VISIBLE);
		// Hides the custom panel so only the loading image shows.
		base_load.setVisibility(View.GONE);
		base_page.setBackgroundResource(R.drawable.ic_base_loading);
	}
	
	/***
	 * 设置页面为加载结束状态
	 */
	public void setPageEndLoading(){
		base_page.setVisibility(View.GONE);
		base_load.setVisibility(View.GONE);
	}
	
	/***
	 * 设置页面为加载失败状态
	 */
	public void setPageLoadFail(){
		base_page.setVisibility(View.VISIBLE);
		base_load.setVisibility(View.GONE);
		base_page.setBackgroundResource(R.drawable.ic_base_loadfail);
	}
	
	/***
	 * 设置页面为加载结束失败状态
	 */
	public void setPageEndFail(){
		base_page.setVisibility(View.GONE);
		base_load.setVisibility(View.GONE);
	}
	
	/***
	 * 设置页面为加载无数据状态
	 */
	public void setPageLoadNodata(){
		// Unlike the other state setters, this leaves base_load's visibility unchanged.
		base_page.setVisibility(View.VISIBLE);
		base_page.setBackgroundResource(R.drawable.ic_base_loadnodata);
	}
	
	/***
	 * 设置页面为加载结束无数据状态
	 */
	public void setPageEndNodata(){
		// Only hides the image; base_load keeps its current visibility.
		base_page.setVisibility(View.GONE);
	}
	
	public View getBasePage(){
		return base_page;
	}
	
	public View getBaseLoad(){
		return base_load;
	}
	
	/***
	 * 设置页面的图片并显示
	 */
	public void setPagePic(int src){
		base_page.setVisibility(View.VISIBLE);
		base_load.setVisibility(View.GONE);
		base_page.setBackgroundResource(src);
	}
	
	/**
	 * Shows the custom panel instead of the full-page image. Empty content leaves the text view's
	 * previous text and visibility as they were. The button appears only when a listener is given,
	 * and an empty btntext keeps the button's existing label.
	 */
	public void setPagePic(int src, String content, android.view.View.OnClickListener click, String btntext){
		base_page.setVisibility(View.GONE);
		base_load.setVisibility(View.VISIBLE);
		base_iv.setImageResource(src);
		if(TextUtils.isEmpty(content) == false){
			base_tv.setText(content);
			base_tv.setVisibility(View.VISIBLE);
		}
		
		if(click != null){
			base_btn.setVisibility(View.VISIBLE);
			base_btn.setOnClickListener(click);
			if(TextUtils.isEmpty(btntext) == false){
				base_btn.setText(btntext);
			}
		}else{
			base_btn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same as the four-argument form, plus an optional button background.
	 */
	public void setPagePic(int src, String content, android.view.View.OnClickListener click, String btntext, int btnbackground){
		base_page.setVisibility(View.GONE);
		base_load.setVisibility(View.VISIBLE);
		base_iv.setImageResource(src);
		if(TextUtils.isEmpty(content) == false){
			base_tv.setText(content);
			base_tv.setVisibility(View.VISIBLE);
		}
		
		if(click != null){
			base_btn.setVisibility(View.VISIBLE);
			base_btn.setOnClickListener(click);
			if(TextUtils.isEmpty(btntext) == false){
				base_btn.setText(btntext);
			}
			// A resource id of 0 keeps the button's current background.
			if(btnbackground != 0){
				base_btn.setBackgroundResource(btnbackground);
			}
		}else{
			base_btn.setVisibility(View.GONE);
		}
	}
	
	/***
	 * Toast方法
	 * 弹出长时间的提示
	 */
	protected void showLongToast(String msg) {
		// Null or empty messages show nothing.
		if(!TextUtils.isEmpty(msg))
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	/***
	 * Toast方法
	 * 弹出短时间的提示
	 */
	protected void showShortToast(String msg) {
		if(!TextUtils.isEmpty(msg))
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Empty hook that subclasses may override.
	 */
	public void OnHttpNetWork(String nettype) {}
	
	/** http任务完成，根据不同任务执行结果进行解析 */
	public abstract void OnHttpTaskComplete(String result, String methodurl);
	
	/**Http请求失败**/
	public void OnHttpFailure(String msg) {}
	
	/**
	 * Each open method delegates to ActivityUtil, using the hosting activity as the starting
	 * context.
	 */
	protected void openActivity(Class<?> clazz) {
		ActivityUtil.openActivity(getActivity(), clazz);
	}
	
	protected void openActivity(Class<?> clazz, Bundle typeBundle) {
		ActivityUtil.openActivity(getActivity(), clazz, typeBundle);
	}

	protected void openHistoryActivity(Class<?> clazz) {
		ActivityUtil.openActivityFromHistory(getActivity(), clazz);
	}
	
	protected void openActivityForResult(Class<?> clazz, Bundle typeBundle, int requestCode) {
		ActivityUtil.openActivityForResult(getActivity(), clazz, typeBundle,
				requestCode);
	}
	
	/**
	 * Opens by intent action string rather than by class.
	 */
	protected void openActivity(String action, Bundle typeBundle) {
		ActivityUtil.openActivity(getActivity(), action, typeBundle);
	}
}
