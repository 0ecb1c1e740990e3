/*
 * Carries one device number string, set once at construction and read through getDevNum.
 */
package com.norravia.thd.event;

public class SendDevNumberPrintEvent {

    private String devNum;

    public SendDevNumberPrintEvent(String devNum) {
        this.devNum = devNum;
    }

    public String getDevNum() {
        return devNum;
    }
}
