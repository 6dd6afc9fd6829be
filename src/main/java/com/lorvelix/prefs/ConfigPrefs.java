package com.lorvelix.prefs;

import com.lorvelix.helper.PreferenceHelper;

/**
 * The app's general settings file (for example the device "uuid").
 */
public class ConfigPrefs extends PreferenceHelper {
    private static ConfigPrefs sInstance;

    public static synchronized ConfigPrefs getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigPrefs();
        }
        return sInstance;
    }

    @Override
    protected String filename() {
        return "config_prefs";
    }
}
