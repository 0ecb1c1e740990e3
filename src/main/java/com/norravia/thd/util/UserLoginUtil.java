/*
 * Keeps the logged-in user as Gson JSON under key "user" in the "user-login-info" preferences.
 * getUserInfo returns null when nothing is saved, and exitLogin clears the whole file. The true
 * arguments commit writes at once rather than in the background.
 */
package com.norravia.thd.util;

import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.norravia.thd.http.info.LoginInfo;

/**
 * 登录用户信息
 */
public class UserLoginUtil {

    private static SPUtils instance = SPUtils.getInstance("user-login-info");
    private static Gson gson = new Gson();

    public static void saveUserInfo(LoginInfo info) {
        instance.put("user", gson.toJson(info), true);
    }

    public static LoginInfo getUserInfo() {
        String json = instance.getString("user");
        if (TextUtils.isEmpty(json)) return null;
        return gson.fromJson(json, LoginInfo.class);
    }

    public static void exitLogin() {
        instance.clear(true);
    }
}
