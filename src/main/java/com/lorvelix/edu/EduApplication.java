package com.lorvelix.edu;

import android.app.Application;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.leak.LeakEngine;
import com.lorvelix.edu.live.impl.TCLiveEngine;
import com.lorvelix.utils.ContextUtils;

/**
 * Sets up what the screens rely on before the first one starts: the application context, the saved
 * session, leak watching and the live engine.
 */
public class EduApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ContextUtils.init(this);
        DataCenter.getInstance();
        LeakEngine.getInstance().init(this);
        TCLiveEngine.getInstance().doInit(this);
    }
}
