/*
 * Persists in the SPUtils store "user-protocol-agree" whether the user accepted the agreement and
 * whether the app has launched before; agree reads false until saveAgree runs.
 */
package com.norravia.thd.util;

import com.blankj.utilcode.util.SPUtils;

/**
 * 用户协议是否同意
 */
public class AgreeProtocolUtil {
    private static SPUtils instance = SPUtils.getInstance("user-protocol-agree");

    /**
     * 保存用户协议是否同意
     *
     * @param isAgree 是否同意
     */
    public static void  saveAgree(boolean isAgree){
        instance.put("is-agree",isAgree,true);
    }


    /**
     * 用户是否同意协议
     *
     * @return 是否同意
     */
    public static boolean  agree(){
        return instance.getBoolean("is-agree");
    }

    /**
     * 是否为第一次启动应用
     *
     */
    public static boolean isFirstStart(){
       // Reads true until saveFirstStart stores false.
       return instance.getBoolean("is-first-start",true);
    }

    public static void saveFirstStart(){
          instance.put("is-first-start",false,true);
    }
}
