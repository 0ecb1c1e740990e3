/*
 * Gives fallbacks for null or empty strings, such as the "--" placeholders. The two differ on "":
 * emptyToTarget("", "--") gives "--", while ifNullReturnTarget("", "--") gives "".
 */
package com.norravia.thd.util;

/**
 * 空字符串处理
 */
public class StrNullUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 为null时返回target
     */
    public static String ifNullReturnTarget(String str, String target) {
        return str == null ? target : str;
    }

    /**
     * 为null或空字符串时返回target
     */
    public static String emptyToTarget(String str, String target) {
        return isEmpty(str) ? target : str;
    }
}
