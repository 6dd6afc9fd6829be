/*
 * Fetches a lesson's videos by passing the id to the service's getLessonVideo, then handing that
 * call's result and the caller's subscriber to the inherited toSubscribe.
 */
package com.lorvelix.edu.repository.impl;

import com.lorvelix.edu.network.result.VideosResult;
import com.lorvelix.edu.repository.ILessonVideoDataSource;

import rx.Subscriber;

public class LessonVideoImpl extends BaseDataSourceImpl implements ILessonVideoDataSource {
    @Override
    public void getLessonVideo(String jid, Subscriber<VideosResult> subscriber) {
        toSubscribe(getService().getLessonVideo(jid), subscriber);
    }
}
