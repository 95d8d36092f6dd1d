/*
 * Formats and parses dates and does arithmetic on them, using SimpleDateFormat patterns in
 * Locale.CHINA and Calendar in the default time zone. Formatting goes through dateSimpleFormat and
 * parsing through the private getDateByFormat, and both fall back to getSimpleDateFormatDateTime
 * when they get no format. That fallback returns the static simpleDateFormat once
 * setSimpleDateFormat has stored one, so setting it changes the output of every later
 * default-format call. The date builders take months numbered 1 to 12 and convert them to
 * Calendar's 0-based months.
 */
package com.belrero.gxetc.utils;

import android.content.Context;

import com.lidroid.xutils.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtil {
    /**
     * Used only by comparsionDate to parse and log both inputs; its pattern is fixed and
     * setSimpleDateFormat does not affect it.
     */
    static SimpleDateFormat simpleDateFormatCompare = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    static SimpleDateFormat simpleDateFormat;

    /**
     *
     * @param date
     *      选择的那个月份日期
     * @return 该日期之前一年内每月对应的日期
     */
    public static List<Date> getNearMonth(Date date) {
	List<Date> dateList = new ArrayList<Date>();
	// 设置初始时间
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(date);
	// 往前推一年
	calendar.add(Calendar.YEAR, -1);

	calendar.setTime(calendar.getTime());

	// 按月累加，直到不早于传入的日期为止
	while (calendar.getTime().before(date)) {

	    dateList.add(calendar.getTime());
	    // The running calendar carries a day-of-month clamp forward, so a 31st that becomes a 30th
	    // in a short month stays a 30th in the later entries.
	    calendar.add(Calendar.MONTH, 1);
	}
	// The loop collects the monthly steps from one year back up to one month back and stops when
	// the calendar reaches the input, so the list is never empty here. Removing the first entry
	// and appending the final calendar value leaves twelve entries, from eleven months back
	// through the input, when no clamping occurs.
	dateList.remove(0);
	dateList.add(calendar.getTime());
	return dateList;
    }

    /**
     *
     * @param startDate
     *            小一点的日期
     * @param endDate
     *            大一点的日期
     * @return 以毫秒计的时间差
     */
    public static long comparsionDate(Context context, String startDate,
                                      String endDate) {
        long t = 0;
        try {
            Date enddate = simpleDateFormatCompare.parse(endDate);
            LogUtils.LogError("zheng", simpleDateFormatCompare.format(enddate));

            Date startdate = simpleDateFormatCompare.parse(startDate);
            LogUtils.LogError("zheng",
                    simpleDateFormatCompare.format(startdate));

            Calendar cal = Calendar.getInstance();
            cal.setTime(enddate);
            long time1 = cal.getTimeInMillis();

            cal.setTime(startdate);
            long time2 = cal.getTimeInMillis();

            t = time1 - time2;
            // When start is later than end, compareTo returns 1, a message is shown through the
            // context, and the result becomes 1 instead of a negative gap. For example, an end ten
            // seconds after the start gives 10000, and a parse failure of either string leaves the
            // result at 0.
            if (startdate.compareTo(enddate) == 1) {
                Toast.Long(context,
                        "前一个参数大于后一个参数！请重新比较");
                t = 1;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return t;
    }

    static final long oneMinuteMillis = 60000L;
    static final long oneHourMillis = 3600000L;
    static final long oneDayMillis = 86400000L;

    public static String changeTimeMillisToDatetimeString(long timeMillis) {
	int day = 0;
	int hour = 0;
	int minute = 0;
	int second = 0;
	// Peels off whole days, then hours, then minutes, keeping the remainder each time: 90061000 ms
	// gives 1 day, 1 hour, 1 minute and 1 second, printed as 1天1时1分1秒, and any milliseconds below
	// a second are dropped.
	if (timeMillis >= oneDayMillis) {
	    day = (int) (timeMillis / oneDayMillis);
	    timeMillis = timeMillis % oneDayMillis;
	}
	if (timeMillis >= oneHourMillis) {
	    hour = (int) (timeMillis / oneHourMillis);
	    timeMillis = timeMillis % oneHourMillis;
	}

	if (timeMillis >= oneMinuteMillis) {
	    minute = (int) (timeMillis / oneMinuteMillis);
	    timeMillis = timeMillis % oneMinuteMillis;
	}

	// The cast applies before the division, which loses nothing because the remainder is below one
	// minute for non-negative input; a negative input skips every branch and shows only negative
	// seconds.
	second = (int) timeMillis /1000 ;


	return day + "天" + hour + "时" + minute + "分" + second + "秒";
    }

    public static String getDateTimeFromMillis(long dateTimeMillis) {
        return getDateTimeFormat(new Date(dateTimeMillis));
    }

    /**
     * 设置自定义SimpleDateFormat格式字符串，如："yyyy-MM-dd HH:mm:ss.SSS"/"yyyy-MM-dd"/ "yyyy年MM月dd日"
     *
     * @param simpleDateFormatString
     */
    public void setSimpleDateFormat(String simpleDateFormatString) {
        // This instance method writes the static field, so calling it on any instance changes the
        // default pattern for all static helpers; an invalid pattern throws
        // IllegalArgumentException here.
        simpleDateFormat = new SimpleDateFormat(simpleDateFormatString, Locale.CHINA);
    }

    /**
     * 获取自定义的 SimpleDateFormat，未设置时为 "yyyy-MM-dd HH:mm:ss" 类型
     */
    private static SimpleDateFormat getSimpleDateFormatDateTime() {
        return null != simpleDateFormat ? simpleDateFormat : new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    }

    /**
     * 获取 "yyyy-MM-dd" 类型的 SimpleDateFormat
     */
    private static SimpleDateFormat getSimpleDateFormatDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    }

    /**
     * 获取 "HH时mm分ss秒" 类型的 SimpleDateFormat
     */
    private static SimpleDateFormat getSimpleDateFormatTime() {
        return new SimpleDateFormat("HH时mm分ss秒", Locale.CHINA);
    }

    /**
     * 格式化日期时间
     */
    public static String getDateTimeFormat(Date date) {
        return dateSimpleFormat(date, getSimpleDateFormatDateTime());
    }

    /**
     * 获取日期
     *
     * @param year
     * @param month
     * @param day
     */
    public static String getDateFormat(int year, int month, int day) {
        Date date = getDate(year, month, day);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.CHINA);
        return dateFormat.format(date);
    }

    public static String dateFormat(String strDate, String strFormat) {
        // java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d and throws IllegalArgumentException
        // for anything else; this formatter uses the default locale rather than Locale.CHINA.
        SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);
        return dateSimpleFormat((java.sql.Date.valueOf(strDate)), dateFormat);
    }

    public static String dateFormat(Date date, String strFormat) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);

        return dateSimpleFormat(date, dateFormat);
    }

    /**
     * 格式化日期时间
     *
     * @param date
     * @param dateFormat
     *            SimpleDateFormat为null时使用: "yyyy-MM-dd HH:mm:ss"
     */
    public static String dateSimpleFormat(Date date, SimpleDateFormat dateFormat) {
        if (null == dateFormat) {
            dateFormat = getSimpleDateFormatDateTime();
        }

        if (null == date) {
            return "";
        }

        return dateFormat.format(date);
    }

    /**
     * 根据格式获取日期
     */
    public static Date getDateByDateTimeFormat(String strDate) {
        return getDateByFormat(strDate, getSimpleDateFormatDateTime());
    }

    /**
     * 获取日期 "2012-03-21"
     */
    public static Date getDateByDateFormat(String strDate) {
        return getDateByFormat(strDate, getSimpleDateFormatDate());
    }

    /**
     * 根据格式获取日期
     *
     * @param strDate
     * @param dateFormat
     *            SimpleDateFormat为null时使用: "yyyy-MM-dd HH:mm:ss"
     */
    private static Date getDateByFormat(String strDate, SimpleDateFormat dateFormat) {
        if (null == dateFormat) {
            dateFormat = getSimpleDateFormatDateTime();
        }
        Date date = null;
        try {
            // A string that does not match the pattern is logged and results in a null return
            // instead of an exception.
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * 根据格式获取日期
     *
     * @param strDate
     * @param formatDate
     */
    public static Date getDateByFormat(String strDate, String formatDate) {
        return getDateByFormat(strDate,
                new SimpleDateFormat(formatDate, Locale.CHINA));
    }

    /**
     * 根据年月日，获取可进行进行大小判断的Date
     *
     * @param year
     * @param month
     * @param day
     */
    public static Date getDate(int year, int month, int day) {
        Calendar cd = Calendar.getInstance();
        // Calendar is lenient, so out-of-range parts roll over (month 1, day 32 becomes February
        // 1). Hour, minute, second and millisecond keep the current time's values, so two calls
        // for the same day can return different Dates.
        cd.set(year, month - 1, day);// 月份从0开始

        return cd.getTime();
    }

    /**
     * 比较date2与date1的间隔天数
     *
     * @param date1
     * @param date2
     */
    public static long comparsionIntervalDays(String date1, String date2) {
        Date endDate = java.sql.Date.valueOf(date2);
        Date startDate = java.sql.Date.valueOf(date1);

        long beginTimeMillis = startDate.getTime();
        long endTimeMillis = endDate.getTime();

        long intervalTimeMillis = endTimeMillis - beginTimeMillis;
        // Both strings parse to local midnight and the integer division truncates, so a gap one
        // hour short of N days, as across a daylight-saving change, counts as N-1; a date2 earlier
        // than date1 gives a negative count.
        long intervalDays = intervalTimeMillis / oneDayMillis;

        return intervalDays;
    }

    /**
     * 得到当前年
     */
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * 得到当前月(1-12)
     */
    public static int getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /**
     * 得到日
     */
    public static int getDayOfMonth() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static String getTodayDate() {
        Calendar cd = Calendar.getInstance();
        return getDateFormat(cd.get(Calendar.YEAR),
                cd.get(Calendar.MONTH) + 1,
                cd.get(Calendar.DAY_OF_MONTH));
    }

    public static String getYesterdayDate() {
        Calendar cd = Calendar.getInstance();
        // Calendar.add carries across month and year boundaries, so one day before the 1st of a
        // month is the last day of the previous month.
        cd.add(Calendar.DAY_OF_MONTH, -1);
        return getDateFormat(cd.get(Calendar.YEAR),
                cd.get(Calendar.MONTH) + 1,
                cd.get(Calendar.DAY_OF_MONTH));
    }

    public static String getBeforeYesterdayDate() {
        Calendar cd = Calendar.getInstance();
        cd.add(Calendar.DAY_OF_MONTH, -2);
        return getDateFormat(cd.get(Calendar.YEAR),
                cd.get(Calendar.MONTH) + 1,
                cd.get(Calendar.DAY_OF_MONTH));
    }

    public static String getOtherDayDate(int days) {
        Calendar cd = Calendar.getInstance();
        cd.add(Calendar.DAY_OF_MONTH, days);
        return getDateFormat(cd.get(Calendar.YEAR),
                cd.get(Calendar.MONTH) + 1,
                cd.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 更新日期，自定义增加的天数后的新日期
     *
     * @param date
     * @param days
     */
    public static String getCalcDateFormat(String date, int days) {
        // An unparseable date makes getDateByDateFormat return null, and getCalcDate then throws
        // NullPointerException from Calendar.setTime. The offsets of 1900 and 1 turn getYear and
        // getMonth into the year and 1-based month that getDateFormat expects.
        Date getDate = getCalcDate(getDateByDateFormat(date), days);
        return getDateFormat(getDate.getYear() + 1900, getDate.getMonth() + 1, getDate
                .getDate());
    }

    /**
     * 更新日期，自定义增加的天数后的新日期
     *
     * @param date
     * @param days
     */
    public static Date getCalcDate(Date date, int days) {
        Calendar cd = Calendar.getInstance();
        cd.setTime(date);
        cd.add(Calendar.DAY_OF_MONTH, days);

        return cd.getTime();
    }
}
