/*
 * Holds a list of temp and dateTime string pairs, and the list is null until assigned.
 */
package com.norravia.thd.http.info;

import java.util.List;

public class PrintDataInfo {

    public List<DevDateAndTempVoListBean> devDateAndTempVoList;

    public static class DevDateAndTempVoListBean {

        public String temp;
        public String dateTime;
    }
}
