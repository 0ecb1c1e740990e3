/*
 * Keeps one PrintConfigModel as JSON under "config" in the "print-config" preferences. getConfig
 * returns a new default model when nothing is stored, and saveConfig ignores null.
 */
package com.norravia.thd.util;

import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norravia.thd.bean.PrintConfigModel;

public class PrintConfigUtil {

    private static SPUtils instance = SPUtils.getInstance("print-config");
    /**
     * serializeNulls writes null fields as explicit JSON nulls instead of omitting them.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();

    public static PrintConfigModel getConfig(){
        String json = instance.getString("config");
        if (!TextUtils.isEmpty(json)){
            return gson.fromJson(json,PrintConfigModel.class);
        }
        return new PrintConfigModel();
    }

    public static void saveConfig(PrintConfigModel model){
        if (null == model) return;
        String toJson = gson.toJson(model);
        instance.put("config",toJson);
    }
}
