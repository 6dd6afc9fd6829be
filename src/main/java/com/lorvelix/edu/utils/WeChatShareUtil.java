package com.lorvelix.edu.utils;

import android.content.Context;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares web pages through the WeChat OpenSDK. The result comes back to wxapi/WXEntryActivity,
 * which registers with the same app id.
 */
public class WeChatShareUtil {
    private static final String APP_ID = "WX_APP_ID_PLACEHOLDER";

    private static WeChatShareUtil sInstance;
    private final IWXAPI mApi;

    private WeChatShareUtil(Context context) {
        mApi = WXAPIFactory.createWXAPI(context, APP_ID, false);
        mApi.registerApp(APP_ID);
    }

    /**
     * Keeps only the application context, so the activity passed in is not held.
     */
    public static synchronized WeChatShareUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WeChatShareUtil(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * True when WeChat is installed and new enough to post to the timeline (朋友圈).
     */
    public boolean isSupportWX() {
        return mApi.isWXAppInstalled() && mApi.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }

    /**
     * scene is a SendMessageToWX.Req scene: 0 a chat, 1 the timeline. thumb may be null. Returns
     * whether WeChat accepted the request.
     */
    public boolean shareUrl(String url, String title, byte[] thumb, String description, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        msg.description = description;
        msg.thumbData = thumb;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        return mApi.sendReq(req);
    }
}
