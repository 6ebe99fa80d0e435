/*
 * Stand-in for the Facebook Android SDK's DialogError (see Facebook): a sign-in page that failed
 * to load.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    /**
     * The code and URL are dropped, unlike the SDK's class.
     */
    public DialogError(String a_Message, int a_ErrorCode, String a_FailingUrl) {
        super(a_Message);
    }
}
