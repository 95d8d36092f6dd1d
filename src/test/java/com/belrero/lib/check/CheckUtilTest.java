/*
 * Pins the behaviour of CheckUtil with fixed examples. Amounts in fen become yuan text without
 * trailing zeros. Phone, ETC card and password inputs are accepted or refused. Phone numbers are
 * masked, and dates lose their year.
 */
package com.belrero.lib.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.belrero.gxetc.AppTestRunner;

@RunWith(AppTestRunner.class)
public class CheckUtilTest {

    @Test
    public void fenBecomesYuanWithoutTrailingZeros() {
        assertEquals("123.45", CheckUtil.changeFentoYuan("12345"));
        // 150 fen is 1.50 yuan, which is shown as 1.5.
        assertEquals("1.5", CheckUtil.changeFentoYuan("150"));
        assertEquals("0", CheckUtil.changeFentoYuan("0"));
    }

    @Test
    public void inputRulesOfTheForms() {
        assertTrue(CheckUtil.isMobileNO("13812345678"));
        assertFalse(CheckUtil.isMobileNO("23812345678"));
        assertTrue(CheckUtil.isETCCardNO("45011234567890123456"));
        // A card number of 20 digits passes and one of 19 digits fails.
        assertFalse(CheckUtil.isETCCardNO("4501123456789012345"));
        assertTrue(CheckUtil.isETCPwd("123456"));
        assertFalse(CheckUtil.isETCPwd("12345a"));
        // The masked number keeps the first two and the last four digits, with four stars between
        // them.
        assertEquals("13****5678", CheckUtil.setMobileMosaic("13812345678"));
        // A number too short to mask gives an empty string, not the input.
        assertEquals("", CheckUtil.setMobileMosaic("138"));
    }

    @Test
    public void datesShortenToMonthAndDay() {
        assertEquals("03-05", CheckUtil.changeTime2("2019-03-05"));
        // Text that is not a yyyy-MM-dd date comes back unchanged.
        assertEquals("not a date", CheckUtil.changeTime2("not a date"));
    }
}
