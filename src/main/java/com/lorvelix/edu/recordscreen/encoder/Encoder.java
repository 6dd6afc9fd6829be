/*
 * Common contract for encoders: preparing, stopping and releasing them, and reporting errors
 * through a Callback.
 */
package com.lorvelix.edu.recordscreen.encoder;

import java.io.IOException;

public interface Encoder {

    interface Callback {

        void onError(Encoder encoder, Exception exception);
    }

    void prepare() throws IOException;

    void setCallback(Callback callback);

    void stop();

    void release();

}
