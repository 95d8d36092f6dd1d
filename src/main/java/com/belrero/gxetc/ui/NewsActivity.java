/*
 * Shows a news screen with an image banner that pages itself at the top and three news tabs below
 * it. The banner images come from one rollMessage request. A Timer advances the banner every four
 * seconds on the UI thread, and the indicator dots follow each banner page change. The content
 * pager and the radio group each update the other, so the selected tab and the visible fragment
 * stay in step.
 */
package com.belrero.gxetc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.belrero.gstbaselib.adapter.BasePageAdapter;
import com.belrero.gstbaselib.adapter.FragmentAdapter;
import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.fragment.NewsFragment;
import com.belrero.gxetc.model.NewsMDL;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.gxetc.webservice.MessageWS;
import com.belrero.gxetc.widget.PointView;
import com.belrero.lib.net.FastJsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewsActivity extends BaseActivity {
	
	List<View> adviews;
	List<NewsMDL> datas;
	PagerAdapter adapterTop;

	FragmentAdapter adapter;
	ViewPager pager_top;
	PointView point;
	private int count;

	ViewPager pager_content;
	RadioGroup rbGroup;
	RadioButton rb0;
	RadioButton rb1;
	RadioButton rb2;
	RadioButton rb3;
	
	NewsFragment news1;
	NewsFragment news2;
	NewsFragment news3;
	NewsFragment news4;
	
	List<Fragment> views;

	/**
	 * Created in initView and cancelled in onDestroy, so no ticks touch the pager after the
	 * activity is gone; Timer(true) runs on a daemon thread.
	 */
	Timer timer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setBaseContentLayoutWithoutTitle(R.layout.activity_news);
		initView();
		loadDate();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}


	private void initView() {

		// views holds news1 to news3 in tab order, so index 0, 1 and 2 match rb0, rb1 and rb2.
		views = new ArrayList<Fragment>();
		news1 = new NewsFragment("24");
		news2 = new NewsFragment("148");
		news3 = new NewsFragment("25");
		news4 = new NewsFragment("147");
		views.add(news1);
		views.add(news2);
		views.add(news3);

		rbGroup = (RadioGroup) findViewById(R.id.rbGroup);
		rb0 = (RadioButton) findViewById(R.id.rb0);
		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);

		pager_top = (ViewPager) findViewById(R.id.pager_top);
		point = (PointView) findViewById(R.id.point);
		adviews = new ArrayList<View>();
		// The adapter shares adviews, which OnHttpTaskComplete fills before calling
		// notifyDataSetChanged.
		adapterTop = new BasePageAdapter(this, adviews);
		pager_top.setAdapter(adapterTop);

		pager_content = (ViewPager) findViewById(R.id.pager_content);
		adapter = new FragmentAdapter(getSupportFragmentManager(), views);
		pager_content.setAdapter(adapter);

		pager_top.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				setPageIndex(index);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		pager_content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				if (arg0 == 0) {
					rb0.setChecked(true);
				} else if (arg0 == 1) {
					rb1.setChecked(true);
				} else if (arg0 == 2) {
					rb2.setChecked(true);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		rbGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {
				GetCheckedChanged();
			}
		});

		// 顶部轮播图自动翻页
		timer = new Timer(true);
		// First tick after 4000 ms, then one every 4000 ms. The index wraps around: with 3 images,
		// page 2 goes to (2 + 1) % 3 = 0. With fewer than two images nothing moves.
		timer.schedule(new TimerTask() {
			public void run() {
				// Timer tasks run on the timer thread, but the ViewPager must be changed on the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						count = adapterTop.getCount();
						if (count > 1) {
							int item = (pager_top.getCurrentItem() + 1) % count;
							pager_top.setCurrentItem(item);
						}
					}

				});
			}
		}, 4000, 4000);
	}
	
	private void loadDate() {
		// The loading dialog is closed in OnHttpTaskComplete.
		DialogHelper.showLoading(this, "");
		doRequest(MessageWS.url,
				MessageWS.rollMessageParams(),
				MessageWS.rollMessage);
		
	}
	private void GetCheckedChanged() {
		if (rb0.isChecked()) {
			pager_content.setCurrentItem(0);
		} else if (rb1.isChecked()) {
			pager_content.setCurrentItem(1);
		} else if (rb2.isChecked()) {
			pager_content.setCurrentItem(2);
		}
	}

	@Override
	public void OnHttpTaskComplete(String result, String method) {
		super.OnHttpTaskComplete(result, method);
		// The dialog closes before parsing, so it ends even when the JSON is bad and the
		// JSONException is caught.
		DialogHelper.endLoading();
		try {
			JSONObject jsonObject = JSONObject.parseObject(result);
			if ("true".equals(FastJsonUtils.getString(jsonObject, "result"))) {
				if(method.equals(MessageWS.rollMessage)){
					datas = JSON.parseArray(FastJsonUtils.getString(jsonObject, "list"), NewsMDL.class);
					// An empty or missing list leaves the previous banner untouched.
					if(datas != null && datas.size() > 0){
						adviews.clear();
						for (int i = 0; i < datas.size(); i++) {
							// Items without an image yield null and are skipped, so adviews can be
							// shorter than datas; the dot count follows adviews.
							View ad_view = getNewsView(datas.get(i));
							if (ad_view != null) {
								adviews.add(ad_view);
							}							
						}
						adapterTop.notifyDataSetChanged();
						point.setPoints(adviews.size(), R.drawable.rb_point_main_selector);
						setPageIndex(0);
					}
				}
			}else{
				showMsg(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setPageIndex(int index) {
		// The modulo keeps the dot index in range, so index 5 with 3 banner views selects dot 2;
		// an empty list skips it to avoid division by zero.
		int pos = adviews.isEmpty() ? index : index % adviews.size();
		if (point != null) {
			point.setCurrPoint(pos);
		}
	}

	/**
	 * Returns null when the item has no image. The model is stored as the view's tag so the click
	 * handler can get it back and open BaseWS.url joined with the item's url.
	 */
	private View getNewsView(NewsMDL gdl) {
		View view = null;
		if (!TextUtils.isEmpty(gdl.getImage())) {
			ImageView img = new ImageView(this);
			ViewPager.LayoutParams params = new ViewPager.LayoutParams();
			params.width = ViewPager.LayoutParams.MATCH_PARENT;
			params.height = ViewPager.LayoutParams.MATCH_PARENT;
			img.setLayoutParams(params);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img.setTag(gdl);
			String imgUrl = gdl.getImage();
			CurrApplication.imgHelper.display(img, imgUrl);
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clicked) {
					try {
						NewsMDL news = (NewsMDL) clicked.getTag();
						Intent intent = new Intent(NewsActivity.this,
								WebViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("url", BaseWS.url + news.getUrl());
						intent.putExtras(bundle);
						startActivity(intent);
					} catch (Exception e) {

					}
				}
			});
			view = img;
		}

		return view;
	}

}
