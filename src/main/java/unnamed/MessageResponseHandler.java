/*
 * Applies the outcome of one posted message batch to the message store. WebResponseHandler calls
 * onError on a parse error, onComplete on a transport failure, and onResult with the parsed
 * PostMessagesResponse otherwise. Each failure path backs off every id in messageIds: it raises
 * the retry count and sets a later retry time. A non-2xx reply whose Retry-After is "never" marks
 * those ids unrecoverable instead. On a 2xx reply each per-message result deletes or updates its
 * message, and handled ids are removed from messageIds; the public fields successful and
 * retryAfterMillis hold the outcome for the caller.
 */
package unnamed;

import java.util.Locale;
import java.util.Set;

/**
 * When it has been determined that the content in the response body
 * has been transferred and de-chunked, the parser.getResult() that is produced
 * when this is called produces a payload that this callback class
 * will handle.
 */
public class MessageResponseHandler implements RequestCallback {
	private static String logTag = OdotLog.tagFor(MessageResponseHandler.class);
	
	private OdotMessageStore messageStore;
	/**
	 * The caller's set is held by reference, so removals in handleSuccessfulResponse change it;
	 * ids left in it afterwards are the ones whose delete or update failed.
	 */
	private Set<String> messageIds;

	/**
	 * Milliseconds to wait before the next call. It comes from the call-after value, which the
	 * parser records only on non-2xx replies, so a 2xx reply always leaves the default.
	 */
	public long retryAfterMillis;
	public boolean successful;

	
	public MessageResponseHandler(OdotMessageStore messageStore, Set<String> messageIds) {
		this.messageStore = messageStore;
		this.messageIds = messageIds;

		successful = false;
		retryAfterMillis = OdotMessagePoller.POLL_DELAY_MS;
	}
	
	/**
	 * Called on a network failure; all pending messages are backed off.
	 */
	@Override
	public final void onComplete() {
		// Reached through WebResponseHandler.onError when the transport fails, so no response
		// exists and every message gets the default delay.
		OdotLog.error(logTag, "onNetworkFailure");
		
		successful = false;
		backOffMessages(OdotMessagePoller.POLL_DELAY_MS);
	} // onComplete()


	@Override
	public final void onError(ParseError error) {
		// Also reached for a non-2xx reply that lacks either retry header, since the parser
		// reports that as a parse error.
		OdotLog.error(logTag, "onParseError - " + error);
		
		successful = false;
		backOffMessages(OdotMessagePoller.POLL_DELAY_MS);
	} // onError(ParseError error)
	
	
	@Override
	public final void onResult(Object result) {
		if (result == null) {
			OdotLog.error(logTag, "onResponseComplete received null");
			successful = false;
			backOffMessages(OdotMessagePoller.POLL_DELAY_MS);
			return;
		}

		PostMessagesResponse response;
		response = (PostMessagesResponse) result;
		
		String callAfterHeader = response.callAfterHeader;
		// Examples: "3000" gives 3000 ms, while blank or "NEVER" gives POLL_DELAY_MS.
		if(ObjectUtils.isBlank(callAfterHeader) || callAfterHeader.toLowerCase(Locale.US).equals("never")) {
			retryAfterMillis = OdotMessagePoller.POLL_DELAY_MS;
		}
		else {
			String callAfterString = callAfterHeader.toLowerCase(Locale.US);
			try {
				retryAfterMillis = Long.parseLong(callAfterString);
			} catch (NumberFormatException ex) {
				// A non-numeric value such as "soon" falls back to the default poll delay.
				OdotLog.error(logTag, "onResponseComplete - retryAfter parse error " + callAfterString);
				retryAfterMillis = OdotMessagePoller.POLL_DELAY_MS;
			}
		}
		
		// The parser sets a non-2xx status only when both retry headers were present; otherwise
		// statusCode keeps its default of 200.
		if (response.statusCode < 200 || response.statusCode >= 300) {
			successful = false;
			long backoffMillis = OdotMessagePoller.POLL_DELAY_MS;
			
			String retryAfterHeader = response.retryAfterHeader;
			if(ObjectUtils.isBlank(retryAfterHeader)) {
				backOffMessages(backoffMillis);
				return;
			}
			
			String retryAfterString = retryAfterHeader.toLowerCase(Locale.US);
			// "never" changes only the status and leaves the retry count alone.
			if(retryAfterString.equals("never")) {
				markAllUnrecoverable();
				return;
			}
			
			try {
				backoffMillis = Long.parseLong(retryAfterString);
			} catch (NumberFormatException ex) {
				OdotLog.error(logTag, "onResponseComplete - retryAfter parse error " + retryAfterString);
			}
			
			backOffMessages(backoffMillis);
			return;

		} else {
			successful = true;
		}

		handleSuccessfulResponse((PostMessagesResponse) result);
	}
	
	private void handleSuccessfulResponse(PostMessagesResponse response) {
		int i = 0;
		while(i < response.getResponseCount()) {
			MessageResponse messageResponse;
			if (i >= response.getResponseCount()) {
				OdotLog.error(PostMessagesResponse.logTag, "GetDevicesWithMessagingResponse: getMessageResponse: index out of range.");
				messageResponse = null;
			} else {
				messageResponse = response.messageResponses.get(i);
			}
			String messageId = messageResponse.messageId;
			int statusCode = messageResponse.status;
			OdotLog.info(logTag, "handleSuccessfulResponse - statusCode for message with ID [" + messageId + "] - " + statusCode);
			// Decides between deleting the message and recording an error status with its retry
			// time.
			boolean statusSuccess = (statusCode/100 == 0);
			boolean updateReturn;
			if(statusSuccess) {
				OdotLog.info(logTag, "handleSuccessfulResponse - message with ID [" + messageId + "] is being deleted...");
				updateReturn = messageStore.deleteById(messageId);
			} else {
				OdotMessageImpl messageFromMap = (OdotMessageImpl) messageStore.getById(messageId);
				if(messageFromMap == null) {
					updateReturn = false;
					OdotLog.error(logTag, "handleSuccessfulResponse - message with ID [" + messageId + "] could not be updated");
				} else {
					// The parser lets retryDelay be nonzero only when shouldRetry is true; with
					// retryDelay 5000 the message becomes due five seconds from now.
					Long retryTime = System.currentTimeMillis() + messageResponse.retryDelay;
					MessageStatus newStatus;
					if(messageResponse.shouldRetry) {
						newStatus = MessageStatus.RETRYABLE_ERROR;
					} else {
						newStatus = MessageStatus.UNRECOVERABLE_ERROR;
					}
					
					messageFromMap.status = newStatus;
					// Only retryable errors count as another attempt.
					messageFromMap.retries = messageResponse.shouldRetry ? messageFromMap.retries + 1: messageFromMap.retries;
					messageFromMap.retryAfterUtc = retryTime;
					OdotLog.info(logTag, "handleSuccessfulResponse - message with ID [" + messageId + "] and status [" + newStatus + "] is being updated...");
					
					updateReturn = messageStore.update(messageFromMap);
				}
			}
			
			// Only ids whose store operation returned true are dropped, so the log below lists
			// batches with unhandled messages.
			if(updateReturn) {
				messageIds.remove(messageId);
			}
			
			i++;
		}
		
		if(messageIds.size() > 0) {
			OdotLog.error(logTag, "handleSuccessfulResponse - all messages were not updated or deleted");
		}
	}
	
	private void markAllUnrecoverable() {
		for(String mId: messageIds) {
			OdotMessageImpl message = (OdotMessageImpl) messageStore.getById(mId);
			message.status = MessageStatus.UNRECOVERABLE_ERROR;
			messageStore.update(message);
		}
	}
	
	/**
	 * Pushes every id in messageIds to now plus backoffMillis and adds one retry. It does not
	 * remove ids from the set.
	 */
	public final void backOffMessages(long backoffMillis) {
		for (String mId : messageIds) {
			OdotMessageImpl message = (OdotMessageImpl) messageStore.getById(mId);
			
			message.retries = message.retries + 1;
			message.retryAfterUtc = System.currentTimeMillis() + backoffMillis;

			messageStore.update(message);
		}
	}
}
