/*
 * Checked IOException variant that either wraps a cause or carries only a message.
 */
package com.lorvelix.exception;

import java.io.IOException;

public final class QDMobileIOException extends IOException {

    public QDMobileIOException(Throwable cause) {
        super(cause);
    }

    public QDMobileIOException(String detailMessage) {
        super(detailMessage);
    }
}
