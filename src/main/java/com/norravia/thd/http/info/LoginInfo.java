/*
 * Holds a user's id, name, group code and group name, token and telephone, plus a nested AppConfig
 * that is null until assigned.
 */
package com.norravia.thd.http.info;

public class LoginInfo {

    public int userId;
    public String userName;
    public String groupCode;
    public String groupName;
    public String token;
    public String telephone;
    public AppConfig appConfig;

    /**
     * Both show flags start false and stay off unless they are set; homeHeaderImgUrl has no
     * default.
     */
    public static class AppConfig {
        public boolean homeShowLock = false;
        public boolean homeShowUser = false;
        public String homeHeaderImgUrl;
    }
}
