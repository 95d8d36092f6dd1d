/*
 * Drives a verification-code button from a countdown timer, and also offers a static helper that
 * turns a "yyyy-MM-dd HH:mm:ss" timestamp into a relative Chinese label.
 */
package com.belrero.gxetc.utils;

import android.widget.Button;

import com.belrero.gxetc.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeCount extends CountDownTimerPausable {

	Button btnCode;
	long millisUntilFinished=0;

	public TimeCount(long millisInFuture, long countDownInterval, Button btnCode) {
		super(millisInFuture, countDownInterval);
		this.btnCode = btnCode;// 参数依次为总时长,和计时的时间间隔
	}

	public static String timeago(String date) {
		String time = "";
		SimpleDateFormat sdfmat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date parse = null;

		long createTime = 0;//创建(传入时间)
		long currentTime = 0;//当前时间
		try {
			parse = sdfmat.parse(date);
			createTime = parse.getTime();
			currentTime = (new Date()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		long diff = 0;//秒
		long days = 0;//天
		long hours = 0;//小时
		long minutes = 0;//分钟
		// Input that can't be parsed has already returned "". A future time gives a negative diff
		// and so "刚刚". Ninety minutes ago gives diff 5400 and minutes 90, so "1小时前". Fifty hours
		// ago falls through to the full date.
		diff = (currentTime - createTime) / 1000;
		minutes = Math.abs(diff / 60);
		hours = Math.abs(minutes / 60);
		days = Math.abs(hours / 24);

		if (diff <= 15)
			return "刚刚";
		else if (diff < 60)
			return diff + "秒前";
		else if (diff < 120)
			return "1分钟前";
		else if (minutes < 60)
			return minutes + "分钟前";
		else if (minutes < 120)
			return "1小时前";
		else if (hours < 24)
			return hours + "小时前";
		else if (hours < 48)
			return "昨天";
		else
			return new SimpleDateFormat("yyyy年MM月dd日").format(parse);


	}

	@Override
	public void onFinish() {// 计时完毕时触发
		btnCode.setText("获取验证码");
		btnCode.setClickable(true);
		btnCode.setBackgroundResource(R.drawable.btn_green_selector);
	}

	@Override
	public void onTick(long millisUntilFinished) {// 计时过程中触发
		// Each tick locks and greys the button and shows whole seconds left, for example 59,800 ms
		// as 59; onFinish restores the label, clickability and green background.
		btnCode.setClickable(false);
		btnCode.setBackgroundResource(R.drawable.btn_roundretangle_gray);
		btnCode.setText(millisUntilFinished / 1000 + "秒后重发");
	}

}
