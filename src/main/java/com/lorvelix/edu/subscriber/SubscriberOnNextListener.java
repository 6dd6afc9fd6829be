package com.lorvelix.edu.subscriber;

/**
 * Result callback. statusCode holds either a server code or a local code (1001, 1003 or 1005).
 */
public interface SubscriberOnNextListener<T> {
    void onNext(T t);

    void onError(int statusCode, String statusMsg);
}
