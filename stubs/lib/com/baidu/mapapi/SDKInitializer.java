/* Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi): the stand-in map has no native engine or key to set up, and sends nothing anywhere. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void setAgreePrivacy(Context context, boolean agree) {
    }

    public static void initialize(Context context) {
    }
}
