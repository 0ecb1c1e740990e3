/*
 * Holds one version record: an int id, the version text, remarks, a url and an int isForce flag.
 */
package com.norravia.thd.http.info;

public class AppVersionInfo {

    public int id;
    public String version;
    public String remarks;
    public String url;
    public int isForce;

}
