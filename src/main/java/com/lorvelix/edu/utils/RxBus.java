/*
 * Process-wide event bus: post pushes objects into one serialized PublishSubject, and
 * toObserverable returns that stream filtered to a given class.
 */
package com.lorvelix.edu.utils;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class RxBus {

    private final Subject<Object, Object> bus;

    private RxBus() {
        bus = PublishSubject.create().toSerialized();
    }

    public static RxBus getDefault() {
        return SingletonHolder.sInstance;
    }

    /**
     * Only subscribers present at the time receive the event; nothing is replayed later.
     */
    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObserverable(Class<T> type) {
        return bus.ofType(type);
    }

    private static class SingletonHolder {
        public static final RxBus sInstance = new RxBus();
    }
}
