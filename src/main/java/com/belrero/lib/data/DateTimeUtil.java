/*
 * Static helpers that parse, format and compare dates through SimpleDateFormat and Calendar. They
 * turn a posted time into a relative phrase such as minutes or days ago, shift dates by days or
 * months, name the weekday, count days in a month and split a millisecond span into hours, minutes
 * and seconds. Each method builds its own formatter or calendar per call, so no state is shared
 * between them. Every parsing method catches the parse exception itself and returns a fallback
 * value chosen per method.
 */
package com.belrero.lib.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间帮助类
 */
public class DateTimeUtil {
	/**
	 * 是否白天，目前始终返回true
	 * @return
	 */
	public static boolean isDay() {
		Calendar mCalendar = Calendar.getInstance();
		Calendar mCalendar2 = Calendar.getInstance();

		return true;
	}

	/***
	 * 计算xx时间前
	 * @param postTimeStr
	 * @return
	 */
	public static String timeAgo(String postTimeStr) {
		// If the string doesn't match the fixed pattern, the method prints the trace and returns
		// an empty string.
		Date postTime=null;
		try {
			postTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(postTimeStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		long postTimes = postTime.getTime();
		long nowTime = (new Date()).getTime();

		// These units are in seconds, to match deltaTimes below.
		long min = 60;
		long hour = 60 * min;
		long day = 24 * hour;
		

		// Elapsed whole seconds; a post time in the future gives a negative value, which falls
		// into the first bucket.
		long deltaTimes = (nowTime - postTimes) / 1000;
		long temTimes = 0;
		String timeStr = "";

		// Buckets are tested in order, and temTimes is reassigned to minutes, then hours, then
		// days: 5400 s gives 90 minutes, past 60 but under 120, so one hour ago; 100000 s gives 27
		// hours, under 48, so one day ago.
		if (deltaTimes <= 15)
			timeStr = "刚刚";
		else if (deltaTimes < min)
			timeStr = ""+deltaTimes +"秒前";
		else if (deltaTimes < min * 2)
			timeStr = "1分钟前";
		else if ((temTimes = deltaTimes / min) < 60)
			timeStr = temTimes +"分钟前";
		else if (temTimes < (min * 2))
			timeStr = "一小时前";
		else if ((temTimes = deltaTimes / hour) < 24)
			timeStr = temTimes +"小时前";
		else if (temTimes < 48)
			timeStr = "一天前";
		else if ((temTimes = deltaTimes / day) < 30)
			timeStr = temTimes +"天前";
		else {//30天前
			// From 30 days on, the absolute date of the post is shown instead of a relative
			// phrase.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy年MM月dd日");
			timeStr = simpleDateFormat.format(postTime);
		}
		return timeStr;
	}

	/**
	 * 计算xx时间前
	 * @param postTimeStr
	 * @param pattern 日期字符串格式
	 * @return
	 */
	public static String timeAgo(String postTimeStr, String pattern) {
    	// Same thresholds as the single-argument overload, but the input is parsed with the
    	// caller's pattern.
    	Date postTime = null;
    	try {
			postTime = new SimpleDateFormat(pattern).parse(postTimeStr);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		long postTimes = postTime.getTime();
		long nowTime = (new Date()).getTime();

		long min = 60;
		long hour = 60 * min;
		long day = 24 * hour;
		

		long deltaTimes = (nowTime - postTimes) / 1000;
		long temTimes = 0;
		String timeStr = "";

		if (deltaTimes <= 15)
			timeStr = "刚刚";
		else if (deltaTimes < min)
			timeStr = ""+deltaTimes +"秒前";
		else if (deltaTimes < min * 2)
			timeStr = "1分钟前";
		else if ((temTimes = deltaTimes / min) < 60)
			timeStr = temTimes +"分钟前";
		else if (temTimes < (min * 2))
			timeStr = "一小时前";
		else if ((temTimes = deltaTimes / hour) < 24)
			timeStr = temTimes +"小时前";
		else if (temTimes < 48)
			timeStr = "一天前";
		else if ((temTimes = deltaTimes / day) < 30)
			timeStr = temTimes +"天前";
		else {//30天前
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy年MM月dd日");
			timeStr = simpleDateFormat.format(postTime);
		}
		return timeStr;
	}
	
	/**
	 * 在当前日期前或后的天数
	 * @param date
	 * @param day
	 * @return
	 */
	public static Date getDateAfter(Date date, int day){   
        Calendar now = Calendar.getInstance();   
        now.setTime(date);   
        // Calendar is lenient by default, so an overflowing day rolls into the next month: 30
        // January plus 5 days gives 4 February, and a negative day moves backwards the same way.
        now.set(Calendar.DATE, now.get(Calendar.DATE) + day);   
        return now.getTime();   
    } 
	
	/**
	 * 在当前日期前或后的月数
	 * @param date
	 * @param month
	 * @return
	 */
	public static Date getMonthAfter(Date date, int month){   
        Calendar now = Calendar.getInstance();   
        now.setTime(date);   
        // Month overflow carries into the year, and a day that doesn't exist in the target month
        // spills over: 31 January plus one month in a non-leap year becomes 3 March.
        now.set(Calendar.MONTH, now.get(Calendar.MONTH) + month);   
        return now.getTime();   
    } 
	
	/**
	 * 获取星期
	 * @param date
	 * @return
	 */
	public static String getWeek(String date) {
		String result = "星期";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		try {
			// If parsing fails, the calendar keeps the current time, so today's weekday is
			// returned.
			calendar.setTime(simpleDateFormat.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so 1 maps to the Sunday word.
		if (calendar.get(Calendar.DAY_OF_WEEK) == 1)
			result += "天";
		if (calendar.get(Calendar.DAY_OF_WEEK) == 2)
			result += "一";
		if (calendar.get(Calendar.DAY_OF_WEEK) == 3)
			result += "二";
		if (calendar.get(Calendar.DAY_OF_WEEK) == 4)
			result += "三";
		if (calendar.get(Calendar.DAY_OF_WEEK) == 5)
			result += "四";
		if (calendar.get(Calendar.DAY_OF_WEEK) == 6)
			result += "五";
		if (calendar.get(Calendar.DAY_OF_WEEK) == 7)
			result += "六";
		return result;
	}
	
	/**
	 * 获取当前时间
	 * @param pattern
	 * @return
	 */
	public static String getCurrTime(String pattern){
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(now);
	}
	
	/**
	 * 输入年和月返回该月的天数
	 * @return
	 */
	public static int GetDaysInMonth(int year, int month)
	{
		int[] monthNum = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		int days = 0;
		// A month outside 1 to 12 indexes past the array; the exception is swallowed and 0 is
		// returned.
		try
		{
			// Leap years are divisible by 4 but not by 100, or are divisible by 400: 2000 gives
			// 29, 1900 gives 28.
			if (2 == month)
			{
				if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)// 闰年
					days = 29;
				else
				{
					days = 28;
				}
			}
			else
				days = monthNum[month-1];
		}
		catch (Exception e)
		{
		}
		return days;
	}

    /**
     * 格式化日期
     * @param strTime 日期字符
     * @param patternSrc 原pattern
     * @param patternDest 目标pattern
     * @return
     */
    public static String getFommateDate(String strTime,String patternSrc,String patternDest){
	    SimpleDateFormat sdf = new SimpleDateFormat(patternSrc);//首先定义输入进来的字符串格式，你可能设定 "yyyy-MM-dd HH:mm:ss";
	    SimpleDateFormat sdf2 = new SimpleDateFormat(patternDest);//这个是输出的格式
	    // 字符串时间实现  
	    Date date;
		try {
			// On a parse failure strTime is never reassigned, so the input string comes back
			// unchanged.
			date = sdf.parse(strTime);
			strTime = sdf2.format(date);  
		} catch (ParseException e) {
			e.printStackTrace();
		}  
	     
	    return strTime;
      }
    
    /**
     * 比较日期大小
     * @param pCompareDate
     * @param pContentDate
     * @return 正数-pCompareDate大 0-相等或有空值 负数-pCompareDate小
     */
    public static int compareDate(Date pCompareDate,Date pContentDate)
    {
    	// A null on either side counts as equal and yields 0.
    	if(pCompareDate == null || pContentDate == null)
    		return 0;
    	return pCompareDate.compareTo(pContentDate);
    }
    
    /**
     * 日期转字符串
     * @param date
     * @param pattern
     * @return
     */
    public static String dateToString(Date date,String pattern)
    {
    	String result = "";
    	try
    	{
			// A null date or an invalid pattern throws here, which leaves the empty-string result.
			result = new SimpleDateFormat(pattern).format(date);
    	}
    	catch (Exception e)
    	{
		}
    	return result;
    }
    
    /**
     * 字符串转日期
     * @param str
     * @param pattern
     * @return
     */
    public static Date strToDate(String str,String pattern)
    {
    	Date result = null;
    	try
    	{
			// Any failure leaves null, so callers must check the result.
			result = new SimpleDateFormat(pattern).parse(str);
    	}
    	catch (Exception e)
    	{
		}
    	return result;
    }
    
    /**
     * 毫秒转时间字符
     * @param time
     * @return
     */
    public static String strToTime(long time)
    {
        // Milliseconds are truncated to whole seconds first: 3725000 gives 3725 s, which is 1
        // hour, 2 minutes and 5 seconds, printed as 1小时2分5秒.
        time = time/1000;
    	int hour = (int)(time/3600);
        time-=hour*3600;
        int minute =(int)(time)/60;
        time-=minute*60;
        long second = time;
    	String result = "";
    	// Zero parts are omitted, so an input under one second returns an empty string.
    	if(hour>0)//显示时
    		result += hour + "小时";
    	if(minute>0)//显示分
    		result += minute + "分";
    	if(second>0)//显示秒
    		result += second + "秒";
    	return result;
    }
    
    /**
     * 毫秒转时间字符
     * @param time
     * @return
     */
    public static String strToTime2(long time)
    {
        // Same split as strToTime, but every part is printed without padding and joined by colons:
        // 3725000 gives 1:2:5, and 0 gives 0:0:0.
        time = time/1000;
    	int hour = (int)(time/3600);
        time-=hour*3600;
        int minute =(int)(time)/60;
        time-=minute*60;
        long second = time;
    	String result = "";
    	if(hour>=0)//显示时
    		result += hour + ":";
    	if(minute>=0)//显示分
    		result += minute + ":";
    	if(second>=0)//显示秒
    		result += second + "";
    	return result;
    }
}
