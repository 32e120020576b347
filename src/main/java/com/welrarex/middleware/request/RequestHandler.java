/*
 * Serves as the callback base for requests with response type T: every hook here does nothing and
 * shouldRetry returns false, so subclasses override only what they need.
 */
package com.welrarex.middleware.request;

import com.welrarex.middleware.Action;

import java.util.Map;

public abstract class RequestHandler<T> {

    public void onSuccess(T resp, Action action) {
    }

    public void onSuccessWithHeaders(T resp, Action action, Map headers) {
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    public boolean shouldRetry() {
        return false;
    }

    public void onFailure(String url, Action action, RequestError error) {
    }


}
