/*
 * Adds the login token to each request passing through OkHttp once App.token holds a value. Before
 * login, requests go out unchanged.
 */
package com.norravia.thd.http;

import android.text.TextUtils;

import com.norravia.thd.App;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 描述：给每个请求加上登录token的拦截器，登录前没有token时不加
 */
public class TokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (TextUtils.isEmpty(App.token)) {
            return chain.proceed(request);
        }
        // header() replaces any earlier "ventour-token" value instead of adding a second one.
        return chain.proceed(request.newBuilder().header("ventour-token", App.token).build());
    }
}
