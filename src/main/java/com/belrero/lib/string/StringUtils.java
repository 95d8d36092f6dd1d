/*
 * Static helpers that URL-encode the final path segment of a URL and turn arbitrary objects into
 * numbers, returning zero instead of throwing when parsing fails.
 */
package com.belrero.lib.string;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 对URL最后一个'/'之后的部分进行编码
     */
    public static String encoder(String url) throws UnsupportedEncodingException {
        // With no '/', lastIndexOf gives -1, so the prefix is empty and the whole string is
        // encoded; e.g. "a/b c" becomes "a/" plus "b+c".
        String prefix = url.substring(0, url.lastIndexOf('/') + 1);
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        fileName = URLEncoder.encode(fileName, "UTF-8");
        return prefix + fileName;
    }

    /**
     * String转long
     */
    public static long Convert2Long(Object obj) {
        try {
            Long.parseLong(obj.toString());
            return Long.parseLong(obj.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * String转double
     */
    public static double Convert2Double(Object obj) {
        try {
            return Double.parseDouble(obj.toString());
        } catch (Exception e) {
            return 0.00;
        }
    }

    /**
     * String转Int
     */
    public static int Convert2Int(Object obj) {
        // Only this converter trims, so " 42" yields 42, where Convert2Long returns 0; a null obj
        // throws inside the try and also yields 0.
        try {
            return Integer.valueOf(obj.toString().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * String转Float
     */
    public static float Convert2Float(String str) {
        try {
            return Float.valueOf(str);
        } catch (Exception e) {
            return 0;
        }
    }

}
