package com.norravia.thd.bean;

/**
 * 打印产品数据实体类
 */
public class PrintProductModel {
    public String name;//产品名称
    public String pickNumber;//提货单号
    /**
     * AddProductDialog only stores counts above zero.
     */
    public int count;//产品数量
}
