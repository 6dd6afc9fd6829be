/*
 * The steps of screen recording in call order: set up the configuration, ask for capture
 * permission from an Activity, start with the permission result, stop, and release.
 */
package com.lorvelix.edu.recordscreen;

import android.app.Activity;
import android.content.Intent;

public interface IScreenRecordEngine {

    void initConfig();

    void requestScreenRecord(Activity activity);

    void startScreenRecord(int resultCode, Intent data);

    void stopScreenRecord();

    void release();

}
