/*
 * Requests runtime permissions through PermissionUtils and turns its full callback into the local
 * CallBack. When the system wants a rationale, a non-cancelable dialog shows the caller's text,
 * and its buttons tell the request to go on or stop. On any denial the denied message is toasted
 * before the caller is told.
 */
package com.norravia.thd.util;

import android.app.AlertDialog;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;

import java.util.List;

/**
 * 权限申请：再次申请前用对话框说明理由，被拒绝时提示deniedMessage
 */
public class YzqPerMissionUtil {

    public interface CallBack {
        void onGranted(List<String> granted);

        void onDenied(List<String> denied, List<String> deniedForever);
    }

    public static void reqPermission(String rationale, String deniedMessage, CallBack callBack, String... permissions) {
        PermissionUtils.permission(permissions)
                .rationale((activity, shouldRequest) -> new AlertDialog.Builder(activity)
                        .setMessage(rationale)
                        .setCancelable(false)
                        .setPositiveButton("确定", (dialog, which) -> shouldRequest.again(true))
                        .setNegativeButton("取消", (dialog, which) -> shouldRequest.again(false))
                        .show())
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> granted) {
                        callBack.onGranted(granted);
                    }

                    @Override
                    public void onDenied(List<String> deniedForever, List<String> denied) {
                        ToastUtils.showShort(deniedMessage);
                        // The override gets deniedForever first and denied second; they are handed
                        // on in CallBack's order, denied first.
                        callBack.onDenied(denied, deniedForever);
                    }
                })
                .request();
    }
}
