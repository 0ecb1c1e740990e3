/*
 * Saves and loads a list of PrintProductModel as JSON under one key in the "print-model-sp"
 * preferences, committing writes synchronously. put stores null as an empty list, and get returns
 * a new empty list when nothing is stored, so a missing value reads back as empty.
 */
package com.norravia.thd.util;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.reflect.TypeToken;
import com.norravia.thd.bean.PrintProductModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PrintModelUtil {
    private static SPUtils instance = SPUtils.getInstance("print-model-sp");

    public static void put(List<PrintProductModel> data){
        if (data == null){
            data = new ArrayList<>(0);
        }
        String json = GsonUtils.toJson(data);
        instance.put("print-model-list-key", json,true);
    }

    public static List<PrintProductModel> get(){
        String json = instance.getString("print-model-list-key");
        if (json == null || json.length() == 0){
            return new ArrayList<>(0);
        }
        // The TypeToken keeps the element type, so Gson builds PrintProductModel items rather than
        // generic maps.
        Type type = new TypeToken<List<PrintProductModel>>() {
        }.getType();
        return GsonUtils.fromJson(json,type);
    }

    public static void clear(){
        // Clears every key in this preferences file, not only the list key.
        instance.clear(true);
    }
}
