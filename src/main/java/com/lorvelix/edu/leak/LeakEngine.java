package com.lorvelix.edu.leak;

import android.app.Application;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

/**
 * leak engine
 */

public class LeakEngine {
    public static LeakEngine instance;

    public static LeakEngine getInstance() {
        if (instance == null) {
            synchronized (LeakEngine.class) {
                if (instance == null) {
                    instance = new LeakEngine();
                }
            }
        }
        return instance;
    }

    private RefWatcher watcher;

    private LeakEngine() {

    }

    /**
     * Returns early in the heap analysis process, leaving the watcher null there.
     */
    public void init(Application application) {
        if (LeakCanary.isInAnalyzerProcess(application)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        // leak watching stays disabled
        watcher = RefWatcher.DISABLED;
    }

    public RefWatcher getWatcher() {
        return watcher;
    }
}
