/*
 * Wraps a failed request's status code or exception; every member body is empty.
 */
package com.welrarex.middleware.request;

public class RequestError {
    public RequestError(int statusCode) {
    }

    public RequestError(Exception error) {
    }

    public void parseBody(String body) {
    }
}
