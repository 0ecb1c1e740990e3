/*
 * Holds a device's devNum and devName as strings.
 */
package com.norravia.thd.http.info;

public class RD300Info {

    public String devNum;
    public String devName;
}
