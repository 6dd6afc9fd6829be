/*
 * Shared base for the data sources. It caches two REST service clients in static fields that all
 * subclasses use, and it offers toSubscribe. toSubscribe runs a request on the IO scheduler,
 * delivers results on the Android main thread, and turns a failed HttpResult into an error.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.configuration.Constants;
import com.lorvelix.edu.network.result.HttpResult;
import com.lorvelix.edu.repository.service.QdWebService;
import com.lorvelix.exception.QDApiException;
import com.lorvelix.network.http.RESTUtility;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public abstract class BaseDataSourceImpl {
    private static QdWebService mService;
    private static QdWebService mVersionService;
    protected String TAG = this.getClass().getSimpleName();

    /**
     * 获取接口服务
     */
    public QdWebService getService() {
        // Built on first use, then reused by every instance of every subclass until reset() clears
        // it.
        if (mService == null) {
            mService = RESTUtility.createService(
                    "https://edu.service.example/", QdWebService.class,
                    true, -1, Constants.getCommonPublicHeaders(), null, null, false);
        }
        return mService;
    }

    public QdWebService getVersionService() {
        // Built the same way as getService except for the fourth argument, 1000 instead of -1, and
        // cached separately.
        if (mVersionService == null) {
            mVersionService = RESTUtility.createService(
                    "https://edu.service.example/", QdWebService.class,
                    true, 1000, Constants.getCommonPublicHeaders(), null, null, false);
        }
        return mVersionService;
    }

    public static void reset() {
        // Clears only mService, so the next getService() builds a new client while mVersionService
        // stays cached.
        mService = null;
    }

    public <T> void toSubscribe(Observable<T> o, Subscriber<T> s) {
        o.map(new Func1<T, T>() {
            @Override
            public T call(T t) {
                // An HttpResult whose isSuccess() is false throws QDApiException with its code and
                // message, which RxJava delivers to onError instead of onNext; any other value
                // passes through unchanged.
                if (t instanceof HttpResult) {
                    HttpResult result = (HttpResult) t;
                    if (!result.isSuccess()) {
                        throw new QDApiException(result.code, result.message);
                    }
                }
                return t;
            }
        })
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(s);
    }
}
