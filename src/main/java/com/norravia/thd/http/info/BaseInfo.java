/*
 * A generic wrapper that pairs an int code and a msg string with a data payload of any type T.
 */
package com.norravia.thd.http.info;

public class BaseInfo<T> {

    public int code;
    public String msg;
    public T data;

}
