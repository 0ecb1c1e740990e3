/*
 * Downloads a PDF from a URL into the app's external files "pdf" folder with xUtils, then reports
 * the saved path or an error through DownloadCallback. Before the request starts, it deletes one
 * older file whose name contains the given name, then saves under that name plus a timestamp.
 * Results arrive later from the xUtils callbacks. Exceptions thrown while setting up go to the
 * same onError at once, on the calling thread.
 */
package com.norravia.thd.util;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.norravia.thd.App;

import java.io.File;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PDFDownUtil {

    public interface DownloadCallback{
        void onFinish(String path);
        void onError(Exception e);
    }

    public static void download(String path, String name, DownloadCallback downloadCallback){
        try {
            LogUtils.e("download pdf",path);
            // Only spaces are percent-encoded; every other character of the URL is passed on as
            // given.
            RequestParams params = new RequestParams(path.replace(" ", "%20"));
            // The saved name starts with name, so the next download for the same name finds this
            // file as the old one to delete.
            String fileName = name + "_" + System.currentTimeMillis() + ".pdf";
            //获取文件路径
            File fileDir = new File(App.getApp().getApplicationContext().getExternalFilesDir(null), "pdf");
            if (!fileDir.exists()){
                fileDir.mkdirs(); //创建一个文件夹
            }
            // Matching is by substring, so any file whose name includes name qualifies.
            List<File> files = FileUtils.listFilesInDir(fileDir);
            if (files.size()>0){
                // 只删除第一个名称匹配的旧文件
                for (File fi : files) {
                    if(fi.exists() && fi.isFile() && fi.getName().contains(name)){
                        fi.delete();
                        break;
                    }
                }
            }

            File file = new File(fileDir, fileName); //下载保存的文件
            params.setSaveFilePath(file.getAbsolutePath());
            // Requests the xUtils fast-cancel behaviour for this request.
            params.setCancelFast(true);
            //自动为文件命名
            params.setAutoRename(true);
            //断点下载
            params.setAutoResume(true);
            //下载文件
            x.http().get(params, new Callback.CommonCallback<File>() {
                @Override
                public void onSuccess(File result) {
                    // Absolute path of the file xUtils actually wrote.
                    downloadCallback.onFinish(result.getAbsolutePath());
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Errors and cancellations both reach the caller as onError, with the cause
                    // wrapped in a new Exception.
                    downloadCallback.onError(new Exception(ex));
                    LogUtils.e(ex);
                }

                @Override
                public void onCancelled(CancelledException cex) {
                    downloadCallback.onError(new Exception(cex));
                }

                @Override
                public void onFinished() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Covers failures before the request is queued, e.g. a null path failing at replace.
            downloadCallback.onError(e);
        }
    }
}
