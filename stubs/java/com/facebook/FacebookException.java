// Stand-in for the Facebook SDK: an error that the other app answered.
package com.facebook;

public class FacebookException extends RuntimeException {
    /**
     * Only a message constructor here; the SDK's exception also has constructors that take a
     * cause.
     */
    public FacebookException(String message) {
        super(message);
    }
}
