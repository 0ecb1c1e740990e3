/*
 * Declares a class with no fields or methods, so an instance carries no data.
 */
package com.norravia.thd.http.info;

public class UserInfo {

}
