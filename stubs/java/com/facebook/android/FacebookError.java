/*
 * Stand-in for the Facebook Android SDK's FacebookError (see Facebook): an error the service
 * reported.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Only the message form exists here, whereas the SDK's class also takes a type and a code.
     */
    public FacebookError(String a_Message) {
        super(a_Message);
    }
}
