/*
 * Static helpers for a banking integration layer that validate and reshape text: charset
 * re-encoding, byte-based length checks, delimiter splitting with escapes, number, time and date
 * format checks, and error-message parsing. The re-encoding helpers all go through encodingCnv,
 * which throws AppException on failure; the later gbkToISO, ISOToGbk and ISOToUtf log and return
 * null instead. The length checks build on strLength, and isFloat builds on strSplit. All members
 * are static, and the shared logger is the only state.
 */
package com.brarator.combpre.util;

import com.brarator.openbank.sdk.AppException;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 工具类
 */
public class CombUtil {

    /**
     * Used by the error paths below, some of which log a message that was first passed through
     * gbkToISO8859_1.
     */
    private static Logger logger = LoggerFactory.getLogger(CombUtil.class);

    /**
     * Whitespace-only text counts as empty because of the trim, so "   " returns true.
     */
    public static boolean isEmpty(String str) {
        if (str == null || str.trim().length() == 0){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Only the array's length is checked, so an array holding nothing but nulls is not empty.
     */
    public static boolean isEmpty(Object[] array) {
        if (array == null || array.length == 0){
            return true;
        }else {
            return false;
        }
    }

    /**
     * @description: gbk编码转换ISO-8859-1
     */
    public static String gbkToISO8859_1(String str) throws AppException {
        return encodingCnv(str, "GBK", "ISO-8859-1");
    }

    /**
     * Each wrapper below fixes a charset pair for encodingCnv: it encodes with the first charset
     * and decodes the bytes as the second.
     */
    public static String gbkToUFT8(String str) throws AppException {
        return encodingCnv(str, "GBK", "UTF-8");
    }

    public static String utf8ToGbk(String str) throws AppException {
        return encodingCnv(str, "UTF-8", "GBK");
    }

    public static String utf8ToISO8859_1(String str) throws AppException {
        return encodingCnv(str, "UTF-8", "ISO-8859-1");
    }

    public static String iso8859_1ToUTF8(String str) throws AppException {
        return encodingCnv(str, "ISO-8859-1", "UTF-8");
    }

    public static String iso8859_1ToGbk(String str) throws AppException {
        return encodingCnv(str, "ISO-8859-1", "GBK");
    }

    /**
     * The platform default comes from the file.encoding system property, which is read again on
     * each call.
     */
    public static String iso8859_1ToSysEncoding(String str) throws AppException{
        return encodingCnv(str, "ISO-8859-1", System.getProperty("file.encoding"));
    }

    public static String sysEncodingToIso8859_1(String str) throws AppException{
        return encodingCnv(str, System.getProperty("file.encoding"), "ISO-8859-1");
    }

    /**
     * @description: 基本编码转换
     * @return: String 转换编码
     * @exception AppException 系统异常
     */
    public static String encodingCnv(String str, String encodingA, String encodingB) throws AppException {
        // A null str or an unknown charset name ends up in the catch, which logs and rethrows as
        // AppException code IF01034.
        try {
            str = new String(str.getBytes(encodingA), encodingB);
        } catch(Exception e) {
            logger.error("I010000" + gbkToISO8859_1("字符串编码转换错误"));
            throw new AppException("IF01034", e);
        }
        return str;
    }

    /**
     * @description: 计算字符串长度,参数编码为iso-8859-1编码，转换为系统环境默认编码后计算
     * @return: int 字符串长度
     * @exception AppException 系统异常
     */
    public static int strLengthIsoToSys(String str1) throws AppException {
        return strLength(str1, "ISO-8859-1", System.getProperty("file.encoding"));
    }

    /**
     * @description: 计算字符串长度
     * @return: int 字符串长度
     * @exception AppException 系统异常
     */
    public static int strLength(String str1, String encodingA, String encodingB) throws AppException {
        int iTotalLen = 0;
        int iDBCCount = 0;
        boolean bHasDBC = false;
        // Conversion is skipped when either charset name is blank, and the string is then measured
        // as given.
        String str = (isEmpty(encodingA) || isEmpty(encodingB)) ? str1 : encodingCnv(str1, encodingA, encodingB);
        // Bytes come from the platform default charset, so the count depends on how that charset
        // encodes each character.
        byte[] strbytes = str.getBytes();

        if(0 < str.length()) {

            // A byte from 0 to 127 counts as one. A negative byte starts a two-byte character, so
            // its partner is skipped, and the run of such characters is tallied in iDBCCount.
            for (int i = 0; i < strbytes.length; i++) {
                byte btFirst = strbytes[i];
                if ((btFirst <= 128 && btFirst >= 0)) {
                    // When a single-byte character ends a run of n two-byte characters, it adds 1
                    // plus 2*(n+1). In GBK, "a中b" gives 1 + 1 + 2*2 = 6.
                    if (bHasDBC) {
                        iTotalLen++;
                        bHasDBC = false;
                        iDBCCount++;

                        iTotalLen += iDBCCount * 2;
                        iDBCCount = 0;
                    } else {
                        iTotalLen++;
                    }
                } else {
                    i++; // 全角情况下，实际是两个字节，所以，跳过第⼆个字节.
                    bHasDBC = true;
                    iDBCCount++;
                }
            }

        }
        // A run still open at the end adds 2*(n+1), so "中" alone measures 4. An empty string skips
        // the loop and returns 0.
        if (bHasDBC){
            iDBCCount++;
            iTotalLen += iDBCCount * 2;
        }
        return iTotalLen;
    }

    /**
     * @description: 检测字符串长度是否符合字符集最大长度要求,参数编码为iso-8859-1编码，转换为系统环境默认编码后检测
     * @return: boolean 是否符合
     * @exception AppException 系统异常
     */
    public static boolean strLengthChkIsoToSys(String str1, int len) throws AppException {
        return strLengthChk(str1, len, "ISO-8859-1", System.getProperty("file.encoding"));
    }

    /**
     * @description: 检测字符串长度是否符合字符集最大长度要求
     * @return: boolean 是否符合
     * @exception AppException 系统异常
     */
    public static boolean strLengthChk(String str1, int len, String encodingA, String encodingB) throws AppException {
        boolean bRet = true;
        int iTotalLen = strLength(str1, encodingA, encodingB);

        // The check passes when the measured length is at most len. With len 5, "a中b" (length 6)
        // fails.
        if( len < iTotalLen ) {
            bRet = false;
        }
        return bRet;
    }

    /**
     * @description: 检测字符串长度是否符合字符集要求的固定长度,参数编码为iso-8859-1编码，转换为系统环境默认编码后检测
     * @return: boolean 是否符合
     * @exception AppException 系统异常
     */
    public static boolean strFixedLengthChkIsoToSys(String str1, int len) throws AppException {
        return strFixedLengthChk(str1, len, "ISO-8859-1", System.getProperty("file.encoding"));
    }

    /**
     * @description: 检测字符串长度是否符合字符集要求的固定长度
     * @return: boolean 是否符合
     * @exception AppException 系统异常
     */
    public static boolean strFixedLengthChk(String str1, int len, String encodingA, String encodingB) throws AppException {
        boolean bRet = false;
        int iTotalLen = strLength(str1, encodingA, encodingB);

        // Only an exact match passes. "中" (length 4) passes with len 4 and fails with len 3.
        if( len == iTotalLen ) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Null or blank src gives an empty array, and a null separator gives null. Each piece is
     * trimmed, and a separator preceded by a backslash stays in the text.
     */
    public static String[] strSplit(String src, String separator) {
        int index = 0;
        Vector<String> v = new Vector<>();
        String[] as = new String[1];

        if(src == null) {
            return new String[0];
        }

        if(separator == null) {
            return null;
        }

        if(src.trim().equals("")) {
            return new String[0];
        }

        index = src.indexOf(separator);
        String tem = "";
        while(index != -1) {
            // 处理转义字符
            if(index != 0 && src.substring(index - 1, index).equals("\\")) {
                tem = tem + src.substring(0, index - 1) + separator;
                src = src.substring(index + separator.length());
                index = src.indexOf(separator);
                continue;
            }
            String tem2 = tem.equals("") ? src.substring(0, index).trim() : tem + src.substring(0, index).trim();
            src = src.substring(index + separator.length());
            v.addElement(tem2);
            tem = "";
            index = src.indexOf(separator);
        }
        // The text after the last separator is always added, so a trailing separator yields a
        // final empty piece.
        v.addElement(tem + src.trim());
        as = new String[v.size()];
        for(int j = 0; j < v.size(); j++) {
            as[j] = v.elementAt(j);
        }
        return as;
    }

    public static boolean isFloat(String valueStr, int maxLength, int precision) throws AppException {
        boolean result = false;
        // Digits allowed before the point are maxLength minus precision. With maxLength 5 and
        // precision 2, "-123.45" passes and "1234.5" fails.
        int length = maxLength - precision;
        if (isEmpty(valueStr)) {
            return false;
        }

        // Only one leading minus is dropped before the checks, so "--1" still fails the digit
        // regex later.
        if (valueStr.indexOf("-") == 0) {
            valueStr = valueStr.substring(1);
        }

        try {
            String[] array = strSplit(valueStr, ".");

            if (isEmpty(array)) {
                return false;
            }

            if (array.length > 2) {
                return false;
            }

            // An empty integer part, as in ".5", is rejected, and so is an empty fraction, as in
            // "12.", because strSplit yields an empty last piece.
            if (array[0].length() > length || array[0].length() < 1) {
                return false;
            }

            if (array.length == 2 && (array[1].length() > precision || array[1].length() < 1)) {
                return false;
            }

            // The length checks above already rule out empty parts, so the regexes only have to
            // confirm that each part is digits only.
            if (valueStr.matches("[0-9]*")) {
                result = true;
            } else if (valueStr.matches("[0-9]*\\.[0-9]*")) {
                result = true;
            }
        } catch (Exception e) {
            logger.error("I010001"+ gbkToISO8859_1("判断浮点类型数失败"));
            throw new AppException("IF01035", e);
        }
        return result;
    }

    public static String fillZeroLeft(String content, int length) {
        // Length is measured in default-charset bytes, so multi-byte characters count as more than
        // one. For "123" with length 6, the result is "000123". Longer content is returned
        // unchanged, never cut.
        int contentLen = content.getBytes().length;
        if (contentLen >= length) {
            return content;
        }

        int index = length - contentLen;
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < index; i++) {
            buffer.append( "0");
        }
        buffer.append( content);
        return buffer.toString();
    }

    /**
     * null转为空字符串，否则返回去除首尾空格的字符串
     *
     * @param str 原对象
     * @return 处理后的字符串
     */
    public static String nullToSpace(Object str) {
        if (null == str) {
            return "";
        } else {
            return str.toString().trim();
        }
    }

    /**
     * Turns camelCase into underscore form while keeping each letter's case, so "userName" becomes
     * "user_Name" and "UserName" becomes "_User_Name". One leading underscore is stripped first,
     * and a name that still has an underscore is returned as is.
     */
    public static String getUnderlineColumn(String column) {
        if (isEmpty(column)) {
            return "";
        }
        if ("_".equals(column.substring(0, 1))) {
            column = column.substring(1, column.length());
        }
        StringBuilder ulcolumn = new StringBuilder();
        if (column.indexOf("_") == -1) {
            char[] cls = column.toCharArray();
            int i = 0;
            int upperCaseIndex = 0;
            for (char cl : cls) {
                if (Character.isUpperCase(cl)) {
                    ulcolumn.append("_");
                    ulcolumn.append(cl);
                    upperCaseIndex++;
                } else {
                    ulcolumn.append(cl);
                }
                i++;
            }
            // All-uppercase or all-lowercase names, such as "ID" or "id", come back unchanged,
            // without underscores.
            if (i == upperCaseIndex) {
                return column;
            }

            if (upperCaseIndex == 0) {
                return column;
            }
        } else {
            ulcolumn.append(column);
        }
        return ulcolumn.toString();
    }

    public static boolean contains(String[] stringArray, String str) {
        if (stringArray == null || stringArray.length == 0) {
            return false;
        }
        if (isEmpty(str)) {
            return false;
        }

        // Matching is by equals, so it is case-sensitive, and a blank str never matches.
        List<String> list= Arrays.asList(stringArray);
        if(list.contains(str)){
            return true;
        }
        return false;
    }

    /**
     * The first seven characters are taken as the error code, and shorter messages get the fixed
     * code IMENOLG. A null errMsg throws NullPointerException.
     */
    public static String getErrCodeByErrMsg(String errMsg) {
        if (errMsg.length() >= 7) {
            return errMsg.substring(0, 7);
        } else {
            return "IMENOLG";
        }
    }

    /**
     * A message like "IF01034:text" returns "text". Without a colon at position 7, the whole
     * message is returned, code included.
     */
    public static String getNotExistErrCodeMsg(String errMsg) {
        if (errMsg.length() >= 7) {
            String exmsg = errMsg.substring(7);
            if (!isEmpty(exmsg) && ":".equals(exmsg.substring(0, 1))) {
                return errMsg.substring(8);
            } else {
                return errMsg;
            }
        }
        return errMsg;
    }

    /**
     * 依次将字符串中的占位符替换为动态参数
     */
    public static String getStringFromDynParam(int index, String str, String flag, String regexFlag, String[] ss) {
        // flag is tested as plain text, while regexFlag is the regex form used to replace it, for
        // example "{}" and "\\{\\}". quoteReplacement keeps $ and \ in the values literal. With ss
        // ["a","b"], "{}-{}" becomes "a-b", and the recursion stops when no flag remains or ss
        // runs out.
        if (str.contains(flag)) {
            if (index <= (ss.length - 1)) {
                str = str.replaceFirst(regexFlag, Matcher.quoteReplacement(ss[index]));
                str = getStringFromDynParam(index + 1, str, flag, regexFlag, ss);
            }
        }
        return str;
    }

    public static boolean isNumber(String str) {
        boolean result = false;

        if (isEmpty(str)) {
            return false;
        }
        // The string is not trimmed here, so " 12" fails, while an empty match is already excluded
        // by isEmpty above.
        if (str.matches("[0-9]*")) {
            result = true;
        }
        return result;
    }

    public static boolean isFloat2(String valueStr, int maxLength, int precision) {
        boolean result = false;
        if (isEmpty(valueStr)) {
            return false;
        }
        if (valueStr.indexOf("-") == 0) {
            valueStr = valueStr.substring(1);
        }
        // A whole number gets a trailing point, and the fraction is then right-padded with zeros
        // to precision digits. "1" with precision 2 becomes "1.00", and "12.3" becomes "12.30".
        if (valueStr.matches("[0-9]*")) {
            valueStr += ".";
        }

        int srcprecision = valueStr.length() - valueStr.indexOf(".") - 1;
        int count = precision - srcprecision;
        for (int i = 0; i < count; i++) {
            valueStr += "0";
        }
        // maxLength counts digits only, and the +1 allows for the point. A fraction longer than
        // precision is not padded, so it fails the regex, which demands exactly precision digits.
        if (valueStr.length() > maxLength + 1) {
            return false;
        }

        if (valueStr.matches("[0-9]*\\.[0-9]{" + precision + "}")) {
            result = true;
        }
        return result;
    }

    /**
     * @description: gbk转ISO
     *
     * @param str
     *            原始字符串
     *
     * @return java.lang.String
     */
    public static String gbkToISO(String str) {
        // Unlike gbkToISO8859_1, failures here are logged and give null rather than throwing.
        if (str == null) {
            return null;
        }
        try {
            byte[] b = str.getBytes("GBK");
            String rstr = new String(b, "ISO8859-1");
            return rstr;
        } catch (Exception e) {
            logger.error("Utility.gbk2ISO(" + str + ")---" + e.toString());
            return null;
        }
    }

    public static boolean isTime(String str) {
        boolean result = false;
        Time tem = null;
        try {
            // Any exception from parsing, such as a non-numeric field or a string too short for
            // the substrings, counts as not a time.
            tem = strToTime(str);
        } catch (Exception e) {
            tem = null;
        }
        if (tem != null) {
            result = true;
        }
        return result;
    }

    public static Time strToTime(String str) {
        if (str == null || str.trim().length() == 0) {
            return null;
        }
        // Six digits "HHmmss" are first turned into "HH:mm:ss". Other input is assumed to be
        // already in that form, and fixed positions are read from it.
        if (str.length() == 6) {
            str = formatTime6ToTime8(str);
        }
        if (Integer.parseInt(str.substring(0, 2)) > 23) {
            return null;
        }
        if (Integer.parseInt(str.substring(3, 5)) > 59) {
            return null;
        }
        // With "235960", the seconds are 60, so null is returned before Time.valueOf is reached.
        if (Integer.parseInt(str.substring(6)) > 59) {
            return null;
        }
        return Time.valueOf(str);
    }

    public static String formatTime6ToTime8(String valueStr) {
        if (valueStr == null || valueStr.trim().equals("")) {
            return valueStr;
        }
        if (valueStr.matches("[0-9]{6}")) {
            String newValue = valueStr.substring(0, 2) + ":" + valueStr.substring(2, 4) + ":" + valueStr.substring(4);
            return newValue;
        }
        return valueStr;
    }

    /**
     * 判断字符串是否为正确的日期 (yyyy-MM-dd)
     * @param fieldValue 字段值
     * @return 是否正确日期
     * */
    public static boolean isDate(String fieldValue){
        boolean result = false;
        try {
            SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
            // The parse is lenient, so an out-of-range day rolls into the next month. Formatting
            // it back then no longer equals the input, and unpadded parts like "-1-5" also fail
            // the round trip. A null input is caught and gives false.
            if (fieldValue.equals(sdf.format(sdf.parse(fieldValue)))) {
                result = true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * 获取5分钟后的时间
     */
    public static String getAfter5Time() {
        String result = "";
        try {
            // The result is 17 digits, year to milliseconds, in the JVM's default time zone, and
            // an empty string is returned only if formatting throws.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            Calendar beforeTime = Calendar.getInstance();
            beforeTime.add(Calendar.MINUTE, 5);
            Date date = beforeTime.getTime();
            result = sdf.format(date);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * @description: iso转gbk
     *
     * @param str
     *            原始字符串
     *
     * @return java.lang.String
     */
    public static String ISOToGbk(String str) {
        if (str == null) {
            return null;
        }
        try {
            // Reverses gbkToISO: each char becomes one Latin-1 byte, and the bytes are read back
            // as GBK. Chars above U+00FF become '?' first, so they are lost.
            byte[] b = str.getBytes("ISO-8859-1");
            String rstr = new String(b, "GBK");
            return rstr;
        } catch (Exception e) {
            logger.error("ISOToGbk(" + str + ")---" + e.toString(), e);
            return null;
        }
    }

    /**
     * @description: iso转utf-8
     *
     * @param str
     *            原始字符串
     *
     * @return java.lang.String
     */
    public static String ISOToUtf(String str) {
        if (str == null) {
            return null;
        }
        try {
            // Same as ISOToGbk, but the recovered bytes are decoded as UTF-8.
            byte[] b = str.getBytes("ISO-8859-1");
            String rstr = new String(b, "UTF-8");
            return rstr;
        } catch (Exception e) {
            logger.error("Utility.gbk2ISO(" + str + ")---" + e.toString(), e);
            return null;
        }
    }

    /**
     * 将证件号末尾的小写x改为大写X
     */
    public static String changeIdNo(String idNo){
        // Only a final lowercase x changes. That result is trimmed, while an input that does not
        // end in x comes back untouched, surrounding spaces included.
        if(!isEmpty(idNo) && "x".equals(idNo.trim().substring(idNo.trim().length()-1))){
            idNo = idNo.trim().replaceAll("x$","X");
        }
        return idNo;
    }
}
