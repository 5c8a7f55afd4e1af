/*
 * Stand-in for the Facebook SDK's FacebookException (see FacebookSdk in this folder).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
