package unnamed;

import android.os.Bundle;

public final class CallbackResponses {
	@Deprecated
	private static Bundle buildErrorBundle(final int errorCode, final String errorMsg, final Bundle extra) {
		final Bundle result = new Bundle();
		result.putInt("error_code_key", errorCode);
		result.putString("error_message_key", errorMsg);
		if (extra != null) {
			result.putAll(extra);
		}
		return result;
	}

	/**
	* Constructs and sends an error bundle with the given error code and error message.
	*
	* @param responseCallback
	*            the result will be sent to this {@code ResponseCallback}.
	* @param errorCode
	*            the error code identifying the error.
	* @param errorMsg
	*            the error message.
	*/
	@Deprecated
	public static void sendErrorCode(final ResponseCallback responseCallback, final int errorCode, final String errorMsg) {
		// Sends no extra values, so the bundle holds only the code and message.
		responseCallback.onError(buildErrorBundle(errorCode, errorMsg, null));
	}

	/**
     * Logs and sends the error for a null corpus, with error code 3.
     *
     * @param responseCallback
     *            the result will be sent to this {@code ResponseCallback}.
     * @param logTag
     *            the tag used to log the error.
     */
	@Deprecated
	public static void sendErrorMessage(final ResponseCallback responseCallback, final String logTag) {
		final String errorMsg = "Cannot sign a null corpus.";
		Logger.error(logTag, errorMsg);
		// The message is logged under the caller's tag before being sent with code 3.
		sendErrorCode(responseCallback, 3, errorMsg);
	}

	/**
	* Constructs and sends an error bundle with error code 5, the given error message and the extra values.
	*
	* @param responseCallback
	*            the result will be sent to this {@code ResponseCallback}.
	* @param errorMsg
	*            the error message.
	* @param extra
	*            values added to the error bundle, may be null.
	*/
	@Deprecated
	public static void sendErrorBundle(final ResponseCallback responseCallback, final String errorMsg, final Bundle extra) {
		// Every error sent through this method uses code 5, whatever the message.
		responseCallback.onError(buildErrorBundle(5, errorMsg, extra));
	}
}
