/*
 * Pins down, by example, how CombUtil converts between charsets, counts field byte lengths, checks
 * numbers, times and dates, splits and fills strings and parses error messages, and how
 * AppException gathers codes from a chain of causes. Each test calls static methods directly and
 * the tests share no fields. Results of the methods that use the system encoding depend on the JVM
 * default charset that the build sets.
 */
package com.brarator.combpre.util;

import com.brarator.openbank.sdk.AppException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * CombUtil 与 AppException 的规则. 平台默认字符集由 pom 中 surefire 的 -Dfile.encoding=GBK 固定.
 */
public class CombUtilTest {

    // 字符集转换

    @Test
    public void encodingConversionReinterpretsBytes() throws Exception {
        // Two characters become four chars: GBK stores each of them in two bytes and ISO-8859-1
        // maps every byte to one char, so the ISO string carries the raw GBK bytes and converting
        // back restores the text.
        String iso = CombUtil.gbkToISO8859_1("中文");
        assertEquals(4, iso.length());
        assertEquals("中文", CombUtil.iso8859_1ToGbk(iso));
        assertEquals("中文", CombUtil.ISOToGbk(CombUtil.gbkToISO("中文")));
        // Each pair only round-trips with matching charsets: UTF-8 bytes carried in ISO-8859-1 are
        // read back as UTF-8 by ISOToUtf.
        assertEquals("中文", CombUtil.ISOToUtf(CombUtil.utf8ToISO8859_1("中文")));
        assertEquals("中文", CombUtil.iso8859_1ToSysEncoding(CombUtil.sysEncodingToIso8859_1("中文")));
        // A null input gives null instead of an exception.
        assertNull(CombUtil.gbkToISO(null));
    }

    @Test
    public void unknownCharsetThrowsIF01034() {
        // An unknown charset name surfaces as an AppException whose message is just the code
        // IF01034.
        AppException e = assertThrows(AppException.class, () -> CombUtil.encodingCnv("a", "NO-SUCH", "GBK"));
        assertEquals("IF01034", e.getMessage());
    }

    // 字符集下的字段长度: 双字节串每字两字节, 另加一对移入移出共两字节

    @Test
    public void strLengthCountsDoubleByteRuns() throws Exception {
        assertEquals(3, CombUtil.strLength("abc", null, null));
        // Three single-byte chars, plus two double-byte chars at two bytes each, plus one
        // shift-in/shift-out pair: 3 + 4 + 2 = 9.
        assertEquals(9, CombUtil.strLength("ab中文c", null, null));
        // 1 + 2 + 2 = 5: the shift pair is counted even for a single double-byte char at the end.
        assertEquals(5, CombUtil.strLength("a中", null, null));
        // The ISO string is turned back into the system encoding before counting, which gives the
        // same 9.
        assertEquals(9, CombUtil.strLengthIsoToSys(CombUtil.gbkToISO("ab中文c")));
    }

    @Test
    public void lengthChecksCompareWithLimit() throws Exception {
        // The limit is inclusive: length 9 passes with limit 9 and fails with 8.
        assertTrue(CombUtil.strLengthChk("ab中文c", 9, null, null));
        assertFalse(CombUtil.strLengthChk("ab中文c", 8, null, null));
        assertTrue(CombUtil.strFixedLengthChk("ab中文c", 9, null, null));
        // The fixed-length check needs equality, so length 9 fails against 10 even though it fits.
        assertFalse(CombUtil.strFixedLengthChkIsoToSys(CombUtil.gbkToISO("ab中文c"), 10));
        assertTrue(CombUtil.strLengthChkIsoToSys(CombUtil.gbkToISO("ab中文c"), 9));
    }

    // 值检查

    @Test
    public void isNumberAcceptsDigitsOnly() {
        assertTrue(CombUtil.isNumber("0123"));
        assertFalse(CombUtil.isNumber("12a"));
        // A blank string is not a number, while leading zeros are allowed.
        assertFalse(CombUtil.isNumber(" "));
    }

    @Test
    public void isFloatChecksIntegerAndFractionDigits() throws Exception {
        // With 5 total and 2 fractional digits the integer part may have at most 3 digits and a
        // leading minus is allowed, so -123.45 passes and 1234.5 fails.
        assertTrue(CombUtil.isFloat("-123.45", 5, 2));
        assertTrue(CombUtil.isFloat("123", 5, 2));
        assertFalse(CombUtil.isFloat("12.345", 5, 2));
        assertFalse(CombUtil.isFloat("1234.5", 5, 2));
        // A dot must be followed by digits, and only one dot is allowed.
        assertFalse(CombUtil.isFloat("12.", 5, 2));
        assertFalse(CombUtil.isFloat("1.2.3", 5, 2));
        assertFalse(CombUtil.isFloat("1a.2", 5, 2));
    }

    @Test
    public void isFloat2PadsFractionToPrecision() {
        // With 4 and 2 the integer part may hold at most 2 digits: 12 and -12.3 pass, 123 fails,
        // and 1.234 fails on three fractional digits.
        assertTrue(CombUtil.isFloat2("-12.3", 4, 2));
        assertTrue(CombUtil.isFloat2("12", 4, 2));
        assertFalse(CombUtil.isFloat2("123", 4, 2));
        assertFalse(CombUtil.isFloat2("1.234", 4, 2));
    }

    @Test
    public void timeAcceptsHHmmssWithinRange() {
        // Six digits get colons inserted, and any other form, such as 12:00, is returned
        // unchanged.
        assertEquals("23:59:59", CombUtil.formatTime6ToTime8("235959"));
        assertEquals("12:00", CombUtil.formatTime6ToTime8("12:00"));
        // Both HHmmss and HH:mm:ss are accepted; the hour must be below 24 and the minute and
        // second below 60.
        assertTrue(CombUtil.isTime("235959"));
        assertTrue(CombUtil.isTime("00:00:00"));
        assertFalse(CombUtil.isTime("240000"));
        assertFalse(CombUtil.isTime("126000"));
        assertFalse(CombUtil.isTime("12:00:60"));
        assertFalse(CombUtil.isTime("ab"));
        // A blank string yields null rather than a parse error.
        assertNull(CombUtil.strToTime(" "));
    }

    @Test
    public void isDateAcceptsYearMonthDay() {
        assertTrue(CombUtil.isDate("2026-12-11"));
        // The day is checked against its month, so a day that February does not have is rejected.
        assertFalse(CombUtil.isDate("2026-02-30"));
    }

    // 字符串工具

    @Test
    public void strSplitHonoursEscapedSeparator() {
        // An escaped separator stays as a literal dot without its backslash, pieces are trimmed,
        // and a trailing separator leaves an empty last piece, which String.split would drop.
        assertArrayEquals(new String[]{"a.b", "c", ""}, CombUtil.strSplit("a\\.b. c .", "."));
        assertArrayEquals(new String[]{"a", "b.c"}, CombUtil.strSplit("a.b\\.c", "."));
        // A separator of several characters is matched as a whole.
        assertArrayEquals(new String[]{"a", "b"}, CombUtil.strSplit("a::b", "::"));
        // Null or blank text gives an empty array, but a null separator gives null.
        assertEquals(0, CombUtil.strSplit(null, ".").length);
        assertEquals(0, CombUtil.strSplit(" ", ".").length);
        assertNull(CombUtil.strSplit("a", null));
    }

    @Test
    public void stringHelpers() {
        // Pads with zeros on the left up to the width; a longer value comes back whole, not cut.
        assertEquals("00012", CombUtil.fillZeroLeft("12", 5));
        assertEquals("123456", CombUtil.fillZeroLeft("123456", 5));
        assertEquals("", CombUtil.nullToSpace(null));
        // Besides mapping null to an empty string, it trims.
        assertEquals("a", CombUtil.nullToSpace(" a "));
        assertTrue(CombUtil.contains(new String[]{"a", "b"}, "b"));
        assertFalse(CombUtil.contains(new String[]{"a", "b"}, "c"));
        assertFalse(CombUtil.contains(null, "a"));
        // Placeholders are filled left to right, and once the values run out the remaining {} is
        // left as it is.
        assertEquals("转账 100 元至 张三, {}", CombUtil.getStringFromDynParam(0, "转账 {} 元至 {}, {}", "{}", "\\{\\}",
                new String[]{"100", "张三"}));
        // A dollar sign in a value, which is special in regex replacement strings, must come
        // through literally.
        assertEquals("金额 US$5", CombUtil.getStringFromDynParam(0, "金额 {}", "{}", "\\{\\}", new String[]{"US$5"}));
        // Surrounding spaces are trimmed and a lower-case x check character is upper-cased; a
        // 16-character number is returned unchanged.
        assertEquals("11010519491231002X", CombUtil.changeIdNo(" 11010519491231002x "));
        assertEquals("1101051949123100", CombUtil.changeIdNo("1101051949123100"));
    }

    @Test
    public void underlineColumnMarksCamelCase() {
        // An underscore goes before an upper-case letter that follows a lower-case one and the
        // case is kept; a leading underscore is dropped, an all-capital name stays whole, and
        // existing underscores stay.
        assertEquals("user_Name", CombUtil.getUnderlineColumn("userName"));
        assertEquals("name", CombUtil.getUnderlineColumn("_name"));
        assertEquals("NAME", CombUtil.getUnderlineColumn("NAME"));
        assertEquals("user_name", CombUtil.getUnderlineColumn("user_name"));
        assertEquals("", CombUtil.getUnderlineColumn(""));
    }

    // 错误信息

    @Test
    public void errorMessagesSplitCodeAndText() {
        // The code is the text before the colon; a message too short to hold a code gives the
        // fixed code IMENOLG.
        assertEquals("IF01034", CombUtil.getErrCodeByErrMsg("IF01034:编码转换错误"));
        assertEquals("IMENOLG", CombUtil.getErrCodeByErrMsg("短"));
        // Only a colon splits code from text: a message with a space instead comes back whole, and
        // so does a short one.
        assertEquals("编码转换错误", CombUtil.getNotExistErrCodeMsg("IF01034:编码转换错误"));
        assertEquals("IF01034 编码转换错误", CombUtil.getNotExistErrCodeMsg("IF01034 编码转换错误"));
        assertEquals("短", CombUtil.getNotExistErrCodeMsg("短"));
    }

    @Test
    public void appExceptionKeepsOnlyCodeMessagesOfCause() {
        Exception coded = new Exception("IF01034 编码转换错误");
        AppException e = new AppException("IF01009", coded);
        // The message is the exception's own code only, and getAllMessage appends the cause's
        // message after CRLF.
        assertEquals("IF01009", e.getMessage());
        assertEquals("IF01009\r\nIF01034 编码转换错误", e.getAllMessage());
        assertSame(coded, e.getException());

        // A cause message that does not start with a code adds no entry, so the list holds one
        // entry.
        assertEquals(1, new AppException("IF01009", new Exception("boom")).getErrorList().size());

        AppException outer = new AppException("IF01001", e);
        // Wrapping an AppException carries its whole message chain along, and getException still
        // reaches the innermost non-AppException cause.
        assertEquals("IF01001\r\nIF01009\r\nIF01034 编码转换错误", outer.getAllMessage());
        assertSame(coded, outer.getException());
    }
}
