/*
 * Creates one OkHttpClient when the class loads and shares it. getApi wraps that client in
 * Retrofit with Gson conversion and RxJava2 call adapters, producing ApiService instances bound to
 * the base URL.
 */
package com.norravia.thd.http;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpHelper {
    private static OkHttpClient mOkHttpClient;

    static {
        // The static block runs once at class load, so the client exists before getClient or
        // getApi can run.
        initOkHttpClient();
    }

    private static void initOkHttpClient() {
        if (mOkHttpClient == null) {
            synchronized (HttpHelper.class) {
                if (mOkHttpClient == null) {
                    // Application interceptors run in the order added, so LogInterceptor sees the
                    // request after TokenInterceptor and returns its response back through it.
                    // NO_PROXY bypasses any system proxy.
                    mOkHttpClient = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .addInterceptor(new TokenInterceptor())
                            .addInterceptor(new LogInterceptor(false))
                            .proxy(Proxy.NO_PROXY)
                            .build();
                }
            }
        }
    }

    /**
     * Builds a new Retrofit on every call. Each instance shares the same client and therefore the
     * same connection pool.
     */
    private static <T> T createApi(Class<T> clz, String baseUrl) {
        Retrofit mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mOkHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return mRetrofit.create(clz);
    }

    /**
     * The shared client (token header, timeouts), also for the app's direct uploads and downloads.
     */
    public static OkHttpClient getClient() {
        return mOkHttpClient;
    }

    /**
     * 默认基础链接
     */
    public static ApiService getApi() {
        // Reads Urls.BASE_URL on each call, so a changed value applies to later getApi calls.
        // Retrofit requires the value to end with '/'.
        return createApi(ApiService.class, Urls.BASE_URL);
    }
}
