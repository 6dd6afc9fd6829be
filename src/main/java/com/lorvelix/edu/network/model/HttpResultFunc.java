package com.lorvelix.edu.network.model;

import com.lorvelix.edu.network.result.HttpResult;
import com.lorvelix.exception.QDApiException;

import rx.functions.Func1;

/**
 * Unwraps the server envelope: a "fail" ret becomes a QDApiException with the server's code and
 * message, anything else yields the content.
 */
public class HttpResultFunc<T> implements Func1<HttpResult<T>, T> {
    @Override
    public T call(HttpResult<T> result) {
        if (!result.isSuccess()) {
            throw new QDApiException(result.code, result.message);
        }
        return result.content;
    }
}
