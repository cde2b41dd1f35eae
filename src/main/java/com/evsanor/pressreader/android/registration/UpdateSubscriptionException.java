/*
 * Unchecked exception that only carries a failure message to RuntimeException.
 */
package com.evsanor.pressreader.android.registration;

public class UpdateSubscriptionException extends RuntimeException {
    public UpdateSubscriptionException(String failedMessage) {
        super(failedMessage);
    }
}
