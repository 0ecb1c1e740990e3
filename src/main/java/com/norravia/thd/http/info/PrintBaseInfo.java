/*
 * Holds three lists, receive, forwarding and delivery, each made of a nested class with id,
 * groupCode, type, content and inputTime. It matches AppPrintCommonInfo without the address and
 * orgCode fields, but its nested types are distinct, so entries cannot be swapped between the two
 * classes.
 */
package com.norravia.thd.http.info;

import java.util.List;

public class PrintBaseInfo {

    public List<ReceiveBean> receive;

    public List<ForwardingBean> forwarding;
    public List<DeliveryBean> delivery;

    public static class ReceiveBean {

        public int id;
        public String groupCode;
        public int type;
        public String content;
        public String inputTime;
    }

    public static class ForwardingBean {

        public int id;
        public String groupCode;
        public int type;
        public String content;
        public String inputTime;
    }

    public static class DeliveryBean {

        public int id;
        public String groupCode;
        public int type;
        public String content;
        public String inputTime;
    }
}
