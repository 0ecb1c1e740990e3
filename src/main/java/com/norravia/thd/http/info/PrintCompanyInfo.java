/*
 * Holds one company entry: an id, an infoId, a name, a telephone and an input time.
 */
package com.norravia.thd.http.info;

public class PrintCompanyInfo {

    public int id;
    public int infoId;
    public String name;
    public String telephone;
    public String inputTime;

}
