package unnamed;

import java.util.ArrayList;
import java.util.List;
import org.json.simple.JSONObject;

/**
 * <p>
 * A subclass of PostMessagesRequest which constructs a WebRequest suitable for
 * use with anonymous messages.
 * </p>
 */
public class PostAnonymousMessagesRequest extends PostMessagesRequest {
	private static String logTag2 = OdotLog.tagFor(PostAnonymousMessagesRequest.class);
	public static String anonymousMessagesKey = "anonymousMessagesKey";
	
	/**
	 * The endpoint value selects production or pre-production hosts in the base constructor.
	 */
	public PostAnonymousMessagesRequest(int adpEndpoint) {
		super(adpEndpoint);
	} // PostAnonymousMessagesRequest(int adpEndpoint)
	
	

	// *** Public Methods ***

	/**
	 * <p>
	 * Ensures we have at least one message in the dictionary;
	 * otherwise, we could not build a valid request.
	 * </p>
	 * @return true if valid; false if invalid.
	 */
	@Override
	public final boolean isValid() {
		// Duplicates the base check but logs under this class's tag.
		boolean isValid = true;
		
		// A request cannot be built before at least one message was added.
		if (messagesByToken.keySet().size() == 0) {
			OdotLog.info(logTag2, "PostAnonymousMessagesRequest::isValid:  Returning false because addMessage was not [successfully] called.");
			isValid = false;
		}
		
		return isValid;
	} // isValid()
	
	
	
	/**
	 * <p>
	 * Adds the given message to the outgoing request under the
	 * anonymous messages key.
	 * </p>
	 * @param message A reference to the message which is to be added.
	 * @return true if successfully added; false if not.
	 */
	@Override
	public final boolean addMessage(Message message) {
		boolean successful;
		
		if (message != null && message.isValid()) {
			// Only messages created while credential checks are skipped are accepted here; others
			// must go through the signed PostMessagesRequest.
			if (Message.getSkipCredentialChecks()) {
				// All anonymous messages share one fixed key, so they form a single batch
				// regardless of any token the message carries.
				String theToken = anonymousMessagesKey;

				List<Message> messagesForThisToken;
				if (messagesByToken.containsKey(theToken)) {
					messagesForThisToken = messagesByToken.get(theToken);
				} else {
					messagesForThisToken = new ArrayList<Message>();
					messagesByToken.put(theToken, messagesForThisToken);
				}
			
				messagesForThisToken.add(message);
				successful = true;
			} else {
				successful = false;
				OdotLog.error(logTag2, "PostAnonymousMessagesRequest::addMessage:  Cannot add message, as it was not anonymous. Use PostMessagesRequest instead.");
			}
		} else {
			OdotLog.error(logTag2, "PostAnonymousMessagesRequest::addMessage:  Cannot add message, as it was " + (message == null ? "null" : "not valid."));
			successful = false;
		}
		
		return successful;
	} // addMessage(Message message)
	
	
	
	/**
	 * <p>
	 * This is where we construct the PostAnonymousMessages-specific
	 * WebRequest.
	 * </p>
	 * @return A reference to a valid WebRequest, or null if no message was added.
	 */
	@Override
	public final WebRequest getWebRequest() {
		WebRequest returnValue;
		
		if (!isValid()) {
			OdotLog.warn(logTag2, "PostAnonymousMessagesRequest::getWebRequest:  Cannot construct a WebRequest because addMessage was not [successfully] called.");
			returnValue = null;
		} else {
			// The request is built once and cached, so messages added after the first call never
			// reach the returned WebRequest.
			if (webRequest == null) {
				webRequest = new WebRequest();
				webRequest.limits = MessageLimits.identity(endpointHost);
				
				webRequest.addPath("/PostAnonymousMessages");
				webRequest.verb = HttpVerb.HttpVerbPost;
				
				webRequest.addHeader("Accept", "application/json");
				webRequest.addHeader("Content-Type", "application/json");
			
				// Anonymous requests go out unsigned, unlike the base class which sets signed to
				// true.
				webRequest.signed = false;

				// The shared body builder turns the anonymous key back into a null token.
				JSONObject body = super.buildBody();
				String jsonString = body.toJSONString();
				webRequest.setBody(jsonString);
			} // if
				
			returnValue = webRequest;
		} // if...else
			
		return returnValue;
	} // getWebRequest()
	
} // PostAnonymousMessagesRequest
