/*
 * Checked exception for SIP engine set-up failures, carrying a message, a cause, both or neither.
 */
package com.welsanor.call;

/**
 * A failure of the SIP engine's set-up, such as settings it cannot use.
 */
public class LinphoneException extends Exception {

    public LinphoneException() {
    }

    public LinphoneException(String message) {
        super(message);
    }

    public LinphoneException(String message, Throwable cause) {
        super(message, cause);
    }

    public LinphoneException(Throwable cause) {
        super(cause);
    }
}
