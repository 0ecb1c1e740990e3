/*
 * Holds the two server base addresses as public, mutable static strings.
 */
package com.norravia.thd.http;

public class Urls {

    public static String BASE_PRIVACY_URL = "http://appapi.example/";

    public static String BASE_URL = "http://appapi.example/";
}
