/*
 * Print settings. The first group is header text for the units, the shipment number, the car
 * number and a remark; the second is style options. A new instance prints time, name, average and
 * chart, skips humidity and phase, and formats times as HH:mm.
 */
package com.norravia.thd.bean;

public class PrintConfigModel {
    //单位监制信息
    public String title;
    public String groupTitle;
    public boolean withGroupTitle = true;//是否打印冷链组标识
    public String receiveDW;
    public String postDW;
    public String postNumber;
    public String carNumber;
    public String remark;

    //样式选项
    public int lineData;//每行打印温湿度
    public boolean printRH = false;
    public String dateformat = "HH:mm";
    public int printJG = 0;
    public int dataSortAscending = 0;//数据排序方式
    public boolean printTime = true;
    public boolean printName = true;
    public boolean printPhase = false;
    public boolean showAvg = true;
    public boolean printChart = true;

}
