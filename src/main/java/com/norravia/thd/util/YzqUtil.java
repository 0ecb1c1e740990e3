/*
 * String helpers: a blank check that treats null and whitespace-only text as empty, and a float
 * parse with a fallback.
 */
package com.norravia.thd.util;

import android.text.TextUtils;

public class YzqUtil {

    public static boolean isStrEmpty(String str) {
        return str == null || TextUtils.isEmpty(str.trim());
    }

    /**
     * 不是数字时返回默认值
     */
    public static float parseFloat(String str, float defValue) {
        try {
            // A null str throws at trim and is caught too, so null, "" or "abc" give defValue,
            // while " 2.5 " gives 2.5.
            return Float.parseFloat(str.trim());
        } catch (Exception e) {
            return defValue;
        }
    }
}
