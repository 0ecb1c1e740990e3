/*
 * Posts one image file as a multipart form to one of two driver upload endpoints and reports the
 * outcome in an UploadResult instead of throwing. The two public methods differ only in the
 * endpoint, and the call blocks until the server answers.
 */
package com.norravia.thd.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norravia.thd.http.ApiException;
import com.norravia.thd.http.HttpHelper;
import com.norravia.thd.http.Urls;
import com.norravia.thd.http.info.BaseInfo;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 同步上传图片（在子线程调用），成功时返回服务器保存的路径
 */
public class FileUploadUtil {

    /**
     * result is true only on code 200, with path set to the server's data. Otherwise e holds the
     * ApiException or the caught error, and path stays null.
     */
    public static class UploadResult {
        public boolean result;
        public String path;
        public Throwable e;
    }

    public static UploadResult uploadOrderImageSync(File file) {
        return upload(Urls.BASE_URL + "app/driver/uploadOrderImg", file);
    }

    public static UploadResult uploadMedicineExpressOrderImageSync(File file) {
        return upload(Urls.BASE_URL + "app/driver/uploadDeliveryOrderImg", file);
    }

    private static UploadResult upload(String url, File file) {
        UploadResult uploadResult = new UploadResult();
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        try (Response response = HttpHelper.getClient().newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            BaseInfo<String> info = new Gson().fromJson(response.body().string(), new TypeToken<BaseInfo<String>>() {
            }.getType());
            // A body that is not JSON, or an empty one that parses to null, throws here and is
            // caught below as a failure.
            if (info.code == 200) {
                uploadResult.result = true;
                uploadResult.path = info.data;
            } else {
                uploadResult.e = new ApiException(info.msg);
            }
        } catch (Exception e) {
            uploadResult.e = e;
        }
        return uploadResult;
    }
}
