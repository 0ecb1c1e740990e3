/*
 * Logs each response line, the request body and the response body when enabled. Reading the
 * response body consumes it, so the interceptor rebuilds the response around an in-memory copy.
 * When disabled, it returns the response unchanged.
 */
package com.norravia.thd.http;

import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * 描述：打印网络日志的拦截器
 */
public class LogInterceptor implements Interceptor {

    /**
     * Set only in the constructor. With false, intercept just forwards the request and response.
     */
    private boolean isLog;

    public LogInterceptor(boolean isLog) {
        this.isLog = isLog;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // newBuilder().build() copies the request without changing it.
        Request request = chain.request().newBuilder().build();
        return logReqAndResp(request,chain.proceed(request));
    }

    private Response logReqAndResp(Request request, Response response){
        if (isLog){
            try {
                Response mResponse = response.newBuilder().build();
                ResponseBody responseBody = mResponse.body();
                MediaType mediaType = responseBody.contentType();
                StringBuilder builder = new StringBuilder(1024);
                builder.append(mResponse.toString()).append("\n");

                RequestBody requestBody = request.body();
                // An unknown body length is reported as -1, which passes this check, so such
                // bodies are still printed.
                if (null != requestBody && requestBody.contentLength() <= 50000) {
                    Buffer buffer = new Buffer();
                    requestBody.writeTo(buffer);
                    builder.append(buffer.readString(Charset.forName("UTF-8")));
                }else{
                    builder.append("请求体过长或为空，忽略打印……");
                }
                builder.append("\n");

                String body = responseBody.string();
                // The whole body is read before this check, so the 50000 limit only affects what
                // gets logged, not what is buffered.
                if (responseBody.contentLength() > 50000) {
                    builder.append("响应体太长");
                }else{
                    builder.append(body);
                }
                LogUtils.e(builder.toString());

                //responseBody被流读取后，被close，无法继续读取
                //所以这里在创建一个response
                ResponseBody copyBody = ResponseBody.create(mediaType, body);
                // The copy keeps the original status and headers but carries the already-read
                // body.
                Response.Builder copyBuilder = mResponse.newBuilder();
                return copyBuilder.body(copyBody).build();
            }catch (Exception e){
                // Any failure falls through to returning the response received from the chain.
                e.printStackTrace();
            }
        }
        return response;
    }
}
