/*
 * Keeps cookies in memory for an OkHttp client. Cookies from a response replace stored ones with
 * the same name, domain and path. A request gets only unexpired cookies that match its URL. Both
 * methods synchronize on the instance because they modify the shared list.
 */
package com.norravia.thd.http;

import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * 描述：cookie管理
 */
public class CookieManager implements CookieJar {

    /**
     * Holds the only copy of the cookies, so all of them are lost when the instance is discarded.
     */
    private List<Cookie> cache = new ArrayList<>();

    /**
     * 服务器返回的Cookie的保存
     * @param url
     * @param cookies
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        LogUtils.e("cookies: " + cookies.size());
        //同名、同域、同路径的旧cookie被新的替换
        for (Cookie cookie : cookies) {
            // Walks backwards so that remove(i) shifts only entries already checked.
            for (int i = cache.size() - 1; i >= 0; i--) {
                Cookie old = cache.get(i);
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path())) {
                    cache.remove(i);
                }
            }
        }
        cache.addAll(cookies);
    }

    /**
     * 获取cookie 并添加到Request Header
     * @param url 当前url
     * @return List<Cookie>
     */
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {

        //过滤掉过期的cookie
        List<Cookie> expiredCookies = new ArrayList<>();
        List<Cookie> validCookies = new ArrayList<>();
        for (Cookie cookie : cache) {
            // Expired cookies are collected for removal even if they don't match this URL.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                expiredCookies.add(cookie);
            } else if (cookie.matches(url)) {
                validCookies.add(cookie);
            }
        }
        //缓存中移除过期的cookie
        cache.removeAll(expiredCookies);

        // A new list is returned, so the caller can't change the cache through it.
        return validCookies;
    }
}
