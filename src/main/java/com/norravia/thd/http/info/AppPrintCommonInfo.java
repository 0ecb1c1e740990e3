/*
 * Groups three lists of entries, receive, forwarding and delivery. Each list uses its own nested
 * class, and all three classes have the same seven public fields. Because the classes are separate
 * types, an entry from one list cannot go into another list without copying its fields one by one.
 */
package com.norravia.thd.http.info;

import java.util.List;

public class AppPrintCommonInfo {


    /**
     * Nothing sets these lists when the object is created, so each list is null until it is
     * assigned.
     */
    public List<ReceiveBean> receive;

    public List<ForwardingBean> forwarding;
    public List<DeliveryBean> delivery;

    public static class ReceiveBean {

        public int id;
        public String groupCode;
        public int type;
        public String address;
        public String content;
        public String orgCode;
        public String inputTime;
    }

    public static class ForwardingBean {

        public int id;
        public String groupCode;
        public int type;
        public String address;
        public String content;
        public String orgCode;
        public String inputTime;
    }

    public static class DeliveryBean {

        public int id;
        public String groupCode;
        public int type;
        public String address;
        public String content;
        public String orgCode;
        public String inputTime;
    }
}
