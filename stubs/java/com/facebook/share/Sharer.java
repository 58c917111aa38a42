// Stand-in for the Facebook SDK: the result of a completed share.
package com.facebook.share;

public interface Sharer {
    /**
     * Empty here, while the SDK's result carries the post id.
     */
    class Result {
    }
}
