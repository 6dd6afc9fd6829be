/*
 * Tile controller that listens to its own video view. When a stream appears it records the
 * identifier, notifies the ConnectCallBack and fills the nickname and frame from DataCenter's
 * student info. When the stream goes away it notifies the callback and clears the identifier,
 * which LineConnectLayout matches to find a tile's frame image.
 */
package com.lorvelix.edu.ui.view;

import android.content.Context;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.models.UserInfo;
import com.lorvelix.edu.ui.ConnectCallBack;
import com.tencent.ilivesdk.view.VideoListener;

/**
 * @method name: 连麦View
 */
public class LineConnectController extends DynamicLineConnectController implements VideoListener {
    public static final String TAG = "LineConnectController";
    private String identifierTag = "";
    private ConnectCallBack connectCallBack;

    public LineConnectController(Context context) {
        super(context);
        // Registers itself as the root view's listener, so the callbacks below drive this tile.
        setVideoListener(this);
    }

    public void setConnectCallBack(ConnectCallBack connectCallBack) {
        this.connectCallBack = connectCallBack;
    }

    @Override
    public void onFirstFrameRecved(int i, int i1, int i2, String s) {

    }

    @Override
    public void onHasVideo(String s, int i) {
        identifierTag = s;
        if (connectCallBack != null)
            connectCallBack.onConnect(s);
        UserInfo studentInfo = DataCenter.getInstance().getStudentInfo(s);
        if (studentInfo != null) {
            setNick(studentInfo.nickName);
            setConnectFrame(studentInfo.frameUrl);
        } else {
            setNick(s);
            setConnectFrame(null);
        }
    }

    @Override
    public void onNoVideo(String s, int i) {
        if (connectCallBack != null)
            connectCallBack.onDisConnect(s);
        identifierTag = "";
    }


    public String getIdentifierTag() {
        return identifierTag;
    }
}
