/*
 * Static helpers that check user input against fixed formats and reformat money, times and phone
 * numbers for display. They keep no state. Most pass the string straight to a regex or parser, so
 * null throws rather than returning false; replaceEnter and setMobileMosaic handle null.
 */
package com.belrero.lib.check;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckUtil {

    /**
     * 校验税号
     * @param tin
     * @return
     */
    public static boolean isTaxPayNo(String tin){
        // Letters and digits only, at exactly 15, 18 or 20 characters; 16 fails.
        return tin.matches("^[A-Za-z0-9]{15}$")
                || tin.matches("^[A-Za-z0-9]{18}$")
                || tin.matches("^[A-Za-z0-9]{20}$");
    }


    //6~18的字母数字以字母开头
    public static boolean isAccountStandard(String unm) {
        if (hasChinese(unm)) {
            return false;
        }
        // A letter, then 5 to 17 word characters, each optionally preceded by one @; "abc123"
        // passes, "1abcde" and "abcd" fail.
        final String patten = "[a-zA-Z](@?+\\w){5,17}+"; // 6~18的字母数字以字母开头
        return unm.matches(patten);
    }

    //6~16数字字母组合
    public static boolean isPasswordStandard(String pwd) {
        if (hasChinese(pwd)) {
            return false;
        }
        // Word characters include the underscore, so "abc_123" passes.
        final String patten = "\\w{6,16}+"; // 6~16数字字母组合
        return pwd.matches(patten);
    }

    public static boolean hasChinese(String word) {
        // The group can match empty text, so find also yields empty matches; only a non-empty
        // group counts, meaning one or more characters between U+4E00 and U+9FA5.
        Pattern pattern = Pattern.compile("([\\u4E00-\\u9FA5]*+)");
        Matcher matcher = pattern.matcher(word);
        boolean flag = false;
        while (matcher.find()) {
            final String result = matcher.group(1);
            if (!"".equals(result)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 手机号验证
     *
     * @param str
     * @return 验证通过返回true
     */
    public static boolean isMobileNO(String str) {
        Pattern p = Pattern.compile("^1\\d{10}$");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * ETC卡的卡号
     *
     * @param str
     * @return
     */
    public static boolean isETCCardNO(String str) {
        Pattern p = Pattern.compile("\\d{20}");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * ETC支付密码
     *
     * @param str
     * @return
     */
    public static boolean isETCPwd(String str) {
        Pattern p = Pattern.compile("\\d{6}");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * 邮箱验证
     *
     * @param str
     * @return 验证通过返回true
     */
    public static boolean isEmail(String str) {
        Pattern p = Pattern.compile("^([-_]?[a-zA-Z0-9]++)*+@([-_]?[a-zA-Z0-9]++)++[\\.][A-Za-z]{2,3}([\\.][A-Za-z]{2})?$");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * 数字验证: text that Double.valueOf reads, such as "100" or "12.5" but not "."
     */
    public static boolean isNumber(String str) {
        try {
            // Also accepts "NaN", "1e3" and surrounding spaces; null throws an uncaught
            // NullPointerException.
            Double.valueOf(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 车牌验证
     *
     * @param carNo
     * @return
     */
    public static boolean isCarNo(String carNo) {
        Pattern p = Pattern.compile("^[\u4e00-\u9fa5]{1}[a-zA-Z]{1}[a-zA-Z0-9]{5}$");
        Matcher m = p.matcher(carNo);
        return m.matches();
    }

    public static String replaceEnter(String str) {
        if (str != null) {
            // The regex removes the two-character text backslash-n, not real line breaks.
            return str.replaceAll("\\\\n", "");
        }
        return "";
    }

    public static String changeFentoYuan(String fen) {
        // Divides by 100 and prints at most two decimals, with no trailing zeros: "12345" gives
        // "123.45", "1050" gives "10.5", "1000" gives "10".
        DecimalFormat decimalFormat = new DecimalFormat("###########.##");
        return decimalFormat.format(Double.parseDouble(fen) / 100);
    }

    public static String changeTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Reads the text as epoch milliseconds and prints it in the default time zone.
        return format.format(Long.parseLong(time));
    }
    public static String changeTime2(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd", Locale.CHINA);
        String result = time;
        try {
            result = sdf2.format(sdf.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String changeTime3(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
        Date date = null;
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Parsing is lenient, so out-of-range fields roll over and the output is zero-padded;
        // unparseable text comes back unchanged.
        return date == null ? time : sdf.format(date);
    }

    public static String getLast4Char(String str){
        // Shorter than four characters makes substring throw.
        return str.substring(str.length()-4,str.length());
    }

    /**
     * 手机号码脱敏  保留前两位和后四位，中间以****代替
     * @param mobilePhone
     * @return
     */
    public static String setMobileMosaic(String mobilePhone) {

        String result;

        // Null, empty or shorter-than-four input gives ""; for 4 or 5 characters the prefix and
        // suffix overlap. "12345678901" becomes "12****8901".
        if (TextUtils.isEmpty(mobilePhone) || mobilePhone.length() < 4){
            return "";
        }

        String prefix = mobilePhone.substring(0, 2);

        String mosaic = "****";

        String suffix = mobilePhone.substring(mobilePhone.length() - 4, mobilePhone.length());

        result = prefix + mosaic + suffix;
        return result;
    }
}
