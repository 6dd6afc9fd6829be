/*
 * Forwards web-page requests: it builds a URL from protocol, host and path, then sends GET, PUT,
 * POST or DELETE by method name. The response comes back as a string through toSubscribe. The
 * holder class builds its service once, on first use.
 */
package com.lorvelix.edu.repository.impl;

import android.text.TextUtils;

import com.lorvelix.edu.configuration.Constants;
import com.lorvelix.edu.repository.service.H5WebService;
import com.lorvelix.network.http.RESTUtility;

import rx.Subscriber;

public class H5DataSourceImpl extends BaseDataSourceImpl {

    public H5WebService getH5Service() {
        return ServiceHolder.h5WebService;
    }

    public void doH5Method(String method, String protocol, String host, String path, String body, Subscriber<String> subscriber) {
        String fullPath = path;
        // A single leading slash is removed so that joining with a base ending in a slash gives
        // one slash; for example "/a/b" becomes "a/b".
        if (!TextUtils.isEmpty(fullPath) && fullPath.startsWith("/")) {
            fullPath = fullPath.replaceFirst("/", "");
        }

        // This base URL is kept whenever host is empty, whatever the protocol.
        String url = "https://edu.service.example/" + fullPath;
        if (!TextUtils.isEmpty(protocol) && TextUtils.isEmpty(host)) { //父路径和子路径
            if ("https".equals(protocol.toLowerCase())) {
                url = "https://edu.service.example/" + fullPath;
            }
        } else if (TextUtils.isEmpty(protocol) && !TextUtils.isEmpty(host)){ //父路径和子路径
            url = "http://" + host + "/" + fullPath;
        } else if (!TextUtils.isEmpty(protocol) && !TextUtils.isEmpty(host)){ //全路径
            url = protocol + "://" + host + "/" + fullPath;
        }

        // Method names match case-insensitively; any other name sends nothing and the subscriber
        // is never called.
        if ("get".equals(method.toLowerCase())) {
            toSubscribe(getH5Service().getH5Method(url), subscriber);
        } else if ("put".equals(method.toLowerCase())) {
            toSubscribe(getH5Service().putH5Method(url, body), subscriber);
        } else if ("post".equals(method.toLowerCase())) {
            toSubscribe(getH5Service().postH5Method(url, body), subscriber);
        } else if ("delete".equals(method.toLowerCase())) {
            toSubscribe(getH5Service().deleteH5Method(url), subscriber);
        }
    }

    //静态内部类实现单例优化
    private static class ServiceHolder{
        public static H5WebService h5WebService = RESTUtility.createService(
                "https://edu.service.example/", H5WebService.class,
                true, -1, Constants.getCommonPublicHeaders(), null, null, false);
    }
}
