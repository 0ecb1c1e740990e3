/*
 * Downloads an image over the shared OkHttp client into a new cache file and returns it. It
 * returns null on a non-2xx status, a failed write or an I/O error. The call blocks.
 */
package com.norravia.thd.util;

import com.blankj.utilcode.util.FileIOUtils;
import com.norravia.thd.App;
import com.norravia.thd.http.HttpHelper;

import java.io.File;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 同步下载打印用的曲线图（在子线程调用），失败时返回null
 */
public class ChartImageDownloadUtil {

    public static File downloadImageSync(String url) {
        try (Response response = HttpHelper.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return null;
            // The file is named by the current millisecond, so each call writes a new file.
            // Nothing here deletes these files.
            File file = new File(App.getApp().getCacheDir(), "chart_" + System.currentTimeMillis() + ".png");
            return FileIOUtils.writeFileFromIS(file, response.body().byteStream()) ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
