/*
 * Starts the app at SplashActivity from empty stored data with the driver's grantRequests turned
 * off. It then checks that the app reaches LoginActivity within 8 seconds and that SystemTool has
 * a non-empty local IMEI.
 */
package com.lorvelix.edu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.text.TextUtils;

import com.lorvelix.edu.data.DataCenter;
import com.lorvelix.edu.ui.activity.LoginActivity;
import com.lorvelix.edu.ui.activity.SplashActivity;
import com.lorvelix.utils.SystemTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartWithoutLoginStoresDeviceIdAndOpensLogin() {
        // Emptying DataCenter first makes this a first start with no one signed in.
        DataCenter.getInstance().removeAll();
        AppDriver driver = new AppDriver();
        driver.grantRequests = false;
        driver.start(SplashActivity.class, new Intent());
        assertNotNull(driver.waitFor(LoginActivity.class, 8000));
        assertFalse(TextUtils.isEmpty(SystemTool.getPhoneIMEILocal()));
    }
}
