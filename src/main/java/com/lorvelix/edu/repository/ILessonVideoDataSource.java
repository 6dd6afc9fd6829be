/*
 * Contract for fetching the lesson videos for a given jid into a Subscriber.
 */
package com.lorvelix.edu.repository;

import com.lorvelix.edu.network.result.VideosResult;

import rx.Subscriber;

public interface ILessonVideoDataSource {
    public void getLessonVideo(String jid, Subscriber<VideosResult> subscriber);
}
