/*
 * Unchecked exception carrying only a message, such as a server reply's msg.
 */
package com.norravia.thd.http;

public class ApiException extends RuntimeException {
    public ApiException(String msg) {
        super(msg);
    }
}
