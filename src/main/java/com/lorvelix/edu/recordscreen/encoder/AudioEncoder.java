/*
 * Supplies BaseEncoder with an audio codec name and a MediaFormat, both taken from one
 * AudioEncodeConfig that is kept for the encoder's lifetime.
 */
package com.lorvelix.edu.recordscreen.encoder;

import android.media.MediaFormat;

import com.lorvelix.edu.recordscreen.config.AudioEncodeConfig;

public class AudioEncoder extends BaseEncoder {

    private final AudioEncodeConfig mConfig;

    public AudioEncoder(AudioEncodeConfig config) {
        super(config.codecName);
        mConfig = config;
    }

    @Override
    protected MediaFormat createMediaFormat() {
        return mConfig.toFormat();
    }

}
