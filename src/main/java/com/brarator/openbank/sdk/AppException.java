/*
 * Checked exception that carries an ordered list of error messages, headed by its own message,
 * plus an optional underlying exception. The wrapping constructors copy the inner stack trace and
 * extend the list.
 */
package com.brarator.openbank.sdk;

import java.util.Collection;
import java.util.Vector;

/**
 * 应用异常
 */
public class AppException extends Exception {

    /**
     * 异常堆栈, 一行异常用一个字符串表征
     */
    private Vector vecErrMsg;

    /**
     * java异常
     */
    private Exception exception = null;

    // 必须给定第一条异常信息
    public AppException(String errorMsg) {
        vecErrMsg = new Vector(2);
        vecErrMsg.add(errorMsg);
    }

    public AppException(String errorMsg, AppException ex) {
        this(errorMsg);
        this.setStackTrace(ex.getStackTrace());
        vecErrMsg.addAll(ex.getErrorList());
        exception = ex.getException();

    }

    public AppException(String errorMsg, Exception ex) {
        this(errorMsg);
        this.setStackTrace(ex.getStackTrace());
        String msg = ex.getMessage();
        // 如果是7位错误码的话
        if (null != msg
                && (msg.length() == 7 || (msg.length() > 7 && ' ' == msg
                .charAt(7)))) {
            // Examples: "E000001" (length 7) and "E000001 detail" (space at index 7) are added;
            // "File not found" is not.
            vecErrMsg.add(msg);
        }

        exception = ex;
    }

    public String getMessage()

    {
        // Always the first entry, which every constructor sets from errorMsg.
        return (String) vecErrMsg.firstElement();
    }

    public Collection getErrorList() {
        return vecErrMsg;
    }


    public String getAllMessage() {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < vecErrMsg.size(); ++i) {
            result.append((String) vecErrMsg.get(i));
            // CRLF goes only between entries, so a single message comes back alone.
            if (i != vecErrMsg.size() - 1) result.append("\r\n");
        }
        return result.toString();
    }

    public Exception getException() {
        return exception;
    }



}
