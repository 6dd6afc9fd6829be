package com.lorvelix.edu.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * @method name: H5课件/页面容器
 * WebView set up for the app's H5 pages: JavaScript on (they talk to the app through the
 * "JavaMethods" bridge the callers add), DOM storage, and file access, since courseware is loaded
 * from local files with a file:// base URL. Links open inside the view, not in a browser.
 */
public class WebViewExt extends WebView {

    public WebViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Lesson audio and video start from script, without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());
    }
}
