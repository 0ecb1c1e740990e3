/*
 * Ties an order number to a list of image path strings.
 */
package com.norravia.thd.bean;

import java.util.List;

public class OrderReplyImageBean {
    public String orderNo;
    public List<String> paths;
}
