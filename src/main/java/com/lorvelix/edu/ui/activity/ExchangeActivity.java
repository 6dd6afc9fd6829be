/*
 * Hosts the exchange web page in a WebViewExt and exposes JsConnectorImpl to page script under the
 * name "JavaMethods". The page calls requestDataByApp to have the app run a request through
 * H5DataSourceImpl. The reply goes back by loading a javascript: URL that calls the page-supplied
 * callback name, either with the URL-encoded result or with no argument on error. getEnvironment
 * answers through the same path with ResponseData JSON, and backToApp closes the activity.
 */
package com.lorvelix.edu.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import com.lorvelix.edu.R;
import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.ResponseData;
import com.lorvelix.edu.repository.impl.H5DataSourceImpl;
import com.lorvelix.edu.ui.view.WebViewExt;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import rx.Subscriber;

/**
 * @description: 兑换
 */
public class ExchangeActivity extends BaseActivity {

    private WebViewExt webView;

    /**
     * Relative path; onCreate prefixes the host and appends the logged-in user's jid.
     */
    private String baseUrl = "web/app/frameList?jid=";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_exchange);
        webView = (WebViewExt) findViewById(R.id.web_view);
        // Registered before the first load so the bridge object is present when the page's script
        // runs.
        webView.addJavascriptInterface(new JsConnectorImpl(), "JavaMethods");
        loadUrl("https://edu.example/" + baseUrl + DataCenter.getInstance().userInfo.jid);
    }

    class JsConnectorImpl{
        private Gson gson = new Gson();
        @JavascriptInterface
        public void getLocalDataByApp(String param, String callback){
            Log.i("js----", "getLocalDataByApp---"+param);
        }

        @JavascriptInterface
        public void requestDataByApp(String method,
                                     String protocol,
                                     String host,
                                     String path,
                                     String body,
                                     String callback){
            Log.i("js----", "requestDataByApp--");
            // A fresh data source per request. Each emitted string is forwarded to the page
            // callback, and completion needs no action.
            new H5DataSourceImpl().doH5Method(method, protocol, host, path, body, new Subscriber<String>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Log.e("JsConnector", "requestDataByApp-error", e);
                    // Calling the callback with no argument lets the page tell a failure apart
                    // from a result.
                    callbackError(callback);
                }

                @Override
                public void onNext(String data) {
                    callback(callback, data);
                }
            });
        }

        @JavascriptInterface
        public void backToApp(){
            finish();
        }
        @JavascriptInterface
        public void jsLog(String str){
            Log.i("js----","jsLog-----"+str);
        }
        @JavascriptInterface
        public void getEnvironment(String certInfo){
            // The argument is used as the callback function name, and the reply is a serialized
            // ResponseData.
            callback(certInfo, gson.toJson(new ResponseData.Builder()
                    .setEnvironment("1").create()));
        }

        private void callback(final String callback, final String result){
            Log.i(TAG, "callback: ----->>"+callback+"-----"+result);
            // WebView calls must run on the UI thread, but bridge methods are invoked on a WebView
            // background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Strips the two-character sequences backslash-n and backslash-r, not real
                        // line breaks, then URL-encodes so quotes cannot break the single-quoted
                        // JS string. For example, {"a":"b c"} becomes %7B%22a%22%3A%22b+c%22%7D,
                        // which the page must decode.
                        String back = "javascript:"+callback+"('"+URLEncoder.encode(result.replace("\\n","").replace("\\r",""), "utf-8")+"')";
                        Log.i("js----", "callback--->"+back);
                        ExchangeActivity.this.loadUrl(back);
                    }catch (UnsupportedEncodingException e){
                        e.printStackTrace();
                        callbackError(callback);
                    }
                }
            });
        }

        private void callbackError(String callback){
            ExchangeActivity.this.loadUrl("javascript:"+callback+"()");
        }
    }

    public void loadUrl(String url)
    {
        // Guards against loads arriving before onCreate has found the view.
        if (webView != null)
            webView.loadUrl(url);
    }
}
