/*
 * Rewrites a value's text in uppercase, replacing the decimal point with "+" and padding the
 * fractional part with zeros to at least three digits.
 */
package com.belrero.gstbaselib.util;

public class CommomUtils {
    /**
     * Text containing k or K is only uppercased. Otherwise "12.5" is padded to "12.500" and
     * becomes "12+500", and "12" becomes "12+000". Fractions longer than three digits are kept
     * whole. On an exception the raw text is returned.
     */
    public static String Convert2Miles(Object km){
        try {
            if(km.toString().contains("k") || km.toString().contains("K")) {
                return km.toString().toUpperCase();
            }else{
                int index = km.toString().indexOf(".");
                if (index < 0) {
                    return km.toString().toUpperCase() + "+000";
                }
                String down = km.toString().substring(index + 1);
                while(down.length() < 3){
                    down += "0";
                }

                String str = km.toString().substring(0, index + 1) + down;
                return str.toUpperCase().replaceAll("\\.", "\\+");
            }
        } catch (Exception e) {
            return km.toString();
        }
    }
}
