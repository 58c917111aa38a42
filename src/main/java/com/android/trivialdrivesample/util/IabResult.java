/*
 * Holds one billing outcome. The constructor adds the code to the message, so new IabResult(0,
 * "Success") reads "Success (response: 0)" and counts as a success.
 */
package com.android.trivialdrivesample.util;

/**
 * The outcome of a billing call: the store's response code (0 is success; IabHelper's own codes
 * are negative) and a message naming it.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    /**
     * Only 0 succeeds; positive store codes and negative helper codes are all failures.
     */
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
