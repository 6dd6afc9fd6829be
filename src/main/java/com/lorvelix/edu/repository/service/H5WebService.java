/*
 * Retrofit interface for any full URL given at call time through @Url: GET and DELETE send no
 * body, POST and PUT send a string body, and each emits the response text as an Observable.
 */
package com.lorvelix.edu.repository.service;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

import rx.Observable;

/**
 * 暴力接收自定义H5链接
 */
public interface H5WebService {

    @GET
    Observable<String> getH5Method(@Url String url);

    @POST
    Observable<String> postH5Method(@Url String url, @Body String body);

    @PUT
    Observable<String> putH5Method(@Url String url, @Body String body);

    @DELETE
    Observable<String> deleteH5Method(@Url String url);

}
