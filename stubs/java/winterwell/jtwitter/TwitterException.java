/*
 * Stand-in for jtwitter's TwitterException (see Twitter): a request the service refused.
 */
package winterwell.jtwitter;

public class TwitterException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TwitterException(String a_Message) {
        super(a_Message);
    }
}
