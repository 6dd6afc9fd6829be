/*
 * Receives WeChat open SDK callbacks in an activity that shows nothing: it creates the API, passes
 * it the launching intent with itself as handler, and finishes at once. A successful response
 * fetches the app settings. If a room id for sharing is stored in DataCenter, it then awards that
 * room the configured share star count.
 */
package com.lorvelix.edu.wxapi;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.network.result.SettingResult;
import com.lorvelix.edu.utils.BusinessManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("WXEntryActivity", "onCreate");
        IWXAPI api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
        api.handleIntent(getIntent(), this);
        // Finishing straight after handleIntent keeps this activity from staying on screen.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("WXEntryActivity", "onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("WXEntryActivity", "onResp");
        // Only ERR_OK is handled; cancelled, denied and other codes do nothing.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                BusinessManager.getInstance().getSettings(new BusinessManager.NextCallBack() {
                    @Override
                    public <T> void next(T t) {
                        SettingResult settingResult = (SettingResult) t;
                        String roomId = DataCenter.getInstance().roomIdForShare;
                        if (roomId != null) {
                            // The stored room id is used both as a number and as a tag; for
                            // example, "42" gives share id 42 and the tag "42_share".
                            int shareId = Integer.parseInt(roomId);
                            BusinessManager.getInstance().userAddStars(shareId, settingResult.configData.star.shareStar, roomId + "_share", null, null);

                        }
                    }
                }, null);
                break;
        }
    }
}
