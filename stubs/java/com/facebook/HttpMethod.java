/*
 * Stand-in for the Facebook SDK's HttpMethod (see FacebookSdk in this folder).
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
