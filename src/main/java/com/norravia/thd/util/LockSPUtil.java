/*
 * Stores and reads one phone number string in the "ble-lock-info" SharedPreferences file through
 * SPUtils, committing writes and the clear synchronously.
 */
package com.norravia.thd.util;

import com.blankj.utilcode.util.SPUtils;

public class LockSPUtil {

    private static SPUtils instance = SPUtils.getInstance("ble-lock-info");

    public static String getLockTel(){
        return instance.getString("tel");
    }

    public static void saveTel(String tel){
        instance.put("tel",tel,true);
    }

    public static void clearData(){
        instance.clear(true);
    }
}
