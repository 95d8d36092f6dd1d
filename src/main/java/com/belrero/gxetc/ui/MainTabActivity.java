/*
 * Hosts four tab pages, each an activity embedded from an Intent, and switches between them when a
 * button in the bottom radio group is checked. onCreate removes the title bar, sets the layout and
 * makes the status bar transparent through initView. init then gets the TabHost and attaches the
 * radio listener, and initTab adds the tabs in index order 0 to 3 to match the radio ids. Pressing
 * back asks for confirmation before the app exits through the application object.
 */
package com.belrero.gxetc.ui;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.utils.StatusBarUtil;

public class MainTabActivity extends TabActivity{	
	RadioGroup main_radio;
	TabHost mTabHost;
	/**
	 * Maps each radio id to the tab index that initTab gave it; an id not listed leaves the
	 * current tab unchanged.
	 */
	private RadioGroup.OnCheckedChangeListener mChangeRadio = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
				case R.id.rbtab0:
					mTabHost.setCurrentTab(0);
					break;
				case R.id.rbtab1:
					mTabHost.setCurrentTab(1);
					break;
				case R.id.rbtab2:
					mTabHost.setCurrentTab(2);
					break;
				case R.id.rbtab3:
					mTabHost.setCurrentTab(3);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// requestWindowFeature has to run before setContentView, because Android rejects feature
		// requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.activity_main_tab_v3); 		
    	initView();	
		init(); 
        
	}

	private void init() {	
		
		// mTabHost is assigned before the listener is attached, so a radio check never reaches a
		// null host.
		mTabHost = this.getTabHost();
		main_radio =(RadioGroup) this.findViewById(R.id.main_radio);			
		main_radio.setOnCheckedChangeListener(mChangeRadio);	
		initTab();
	} 
 
	/**
	 * The order of the addTab calls fixes each tab's index, and the radio listener relies on that
	 * index, so reordering these calls changes which page each button opens.
	 */
	private void initTab() {  
  		Intent mainIntent = new Intent(this, MainActivityV3.class);  
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		mTabHost.addTab(mTabHost
				.newTabSpec("tab0")
				.setIndicator("首页")
				.setContent(mainIntent));    
  
		Intent serviceIntent = new Intent(this, ServiceActivity.class);
		Bundle _intentBundle = new Bundle();
		// Tells ServiceActivity that it was opened by this tab host, through the "from" extra.
		_intentBundle.putString("from", "MainTabActivity"); 
		serviceIntent.putExtras(_intentBundle);
		serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 
		mTabHost.addTab(mTabHost  
				.newTabSpec("tab1")
				.setIndicator("服务")  
				.setContent(serviceIntent)); 
		
		Intent ActiveIntent = new Intent(this, NewsActivity.class);
		mTabHost.addTab(mTabHost
				.newTabSpec("tab2") 
				.setIndicator("资讯")   
				.setContent(ActiveIntent));   
	 
		Intent infoIntent = new Intent(this, UserCenterActivity.class);
		infoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mTabHost.addTab(mTabHost
				.newTabSpec("tab3")
				.setIndicator("我的")
				.setContent(infoIntent));	 	
		 
	} 
	
	@SuppressLint("NewApi")
	private void initView() {
		Window window = getWindow();
		View decorView = window.getDecorView();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// Lets content draw under the status bar with stable insets. The flag on the next line and
		// the fully transparent color (alpha 0) then let the top of the layout show through the
		// bar.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		StatusBarUtil.setStatusBarColor(this, 0x00000000);
	}
	
	@Override
	public void onBackPressed() { 
		// Back never closes the screen directly. Only the first button of the dialog exits the
		// whole app; the second button only dismisses.
		DialogHelper.showComfirmDialog(MainTabActivity.this, "确定", "取消", "确定退出八桂行？", new ComfirmDialog.DialogOnclick(){
			@Override
			public void PerDialogclick(ComfirmDialog dialog) {
				dialog.dismiss();
				CurrApplication.getInstance().exit(); 
			}
		}, new ComfirmDialog.DialogOnclick() {
			@Override
			public void PerDialogclick(ComfirmDialog dialog) {
				dialog.dismiss();
			}
		});  
	}  
   
}
