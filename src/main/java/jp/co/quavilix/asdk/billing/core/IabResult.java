/*
 * Pairs a billing response code with a log message and tells success from failure.
 */
package jp.co.quavilix.asdk.billing.core;

/**
 * Outcome of a billing operation: Google's response code, or one of IabHelper's own negative codes,
 * with a message for the log.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is appended to the message, so IabResult(3, "Setup") reads "Setup (response
		// 3)".
		mMessage = message + " (response " + response + ")";
	}
	public int getResponse() {
		return mResponse;
	}
	public String getMessage() {
		return mMessage;
	}
	public boolean isSuccess() {
		// Only 0 counts as success, and the helper's negative codes count as failures.
		return mResponse == IabHelper.RESPONSE_OK;
	}
	public boolean isFailure() {
		return !isSuccess();
	}
}
