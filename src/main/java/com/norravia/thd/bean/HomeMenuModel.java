/*
 * One home menu entry: background and icon ints plus title and number text.
 */
package com.norravia.thd.bean;

public class HomeMenuModel {
    public int bgImg;
    public int icon;
    public String title;
    public String number;
}
