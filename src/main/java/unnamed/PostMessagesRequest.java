package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.simple.JSONObject;

/**
 * <p>
 * Concrete class from which PostMessages WebRequests are constructed.
 * Messages are validated when they are added and grouped by their token.
 * </p><p>
 * In object-oriented terms, you can think of this and its subclasses
 * as a sort of "factory class" for WebRequests.
 * </p>
 */
public class PostMessagesRequest {
	private static String logTag = OdotLog.tagFor(PostMessagesRequest.class);

	protected String protocolHost, hostName;
	protected final Map<String, List<Message>> messagesByToken;
	protected String endpointHost;
	protected WebRequest webRequest;



	// *** Initializers and Constructors ***
	
	/**
	 * <p>
	 * Constructor which configures this instance to use the production
	 * endpoint when the online mode is given, and the pre-production
	 * endpoint otherwise.
	 * </p>
	 * @param adpEndpoint	The desired ADP endpoint to target.
	 */
	public PostMessagesRequest(int adpEndpoint) {
		// Messages are grouped by token; HashMap gives no fixed batch order in the body.
		messagesByToken = new HashMap<String, List<Message>>();
		
		// Any value other than the online mode selects the pre-production hosts.
		if (adpEndpoint == OdotMessageProcessor.Mode.TYPE_ONLINE) {
			protocolHost = "protocol.device-messaging-na.amazon.com";
			hostName = "host.device-messaging-na.amazon.com";
			endpointHost = "device-messaging-na.amazon.com";
		} else {
			protocolHost = "protocol.device-messaging-na-preprod.amazon.com";
			hostName = "host.device-messaging-na-preprod.amazon.com";
			endpointHost = "device-messaging-na-preprod.amazon.com";
		}
	} // PostMessagesRequest(int adpEndpoint)
	

	
	// *** Public Methods ***
	
	

	/**
	 * <p>
	 * Convenience method which ensures that the outgoing dictionary
	 * includes at least one valid Message.  If
	 * false, it is guaranteed that getWebRequest will return null.
	 * </p>
	 * @return true if valid; false if invalid.
	 */
	public boolean isValid() {
		boolean isValid = true;
		
		// A request cannot be built before at least one message was added.
		if (messagesByToken.keySet().size() == 0) {
			OdotLog.info(logTag, "PostMessagesRequest::isValid:  Returning false because addMessage was not [successfully] called.");
			isValid = false;
		} // if
		
		return isValid;
	} // isValid
	
	
	
	/**
	 * <p>
	 * Adds the given message to the outgoing request, grouped by its token.
	 * Messages with the same token keep the order in which they were added.
	 * </p>
	 * @param message A reference to the message which is to be added.
	 * @return true if successfully added; false if not.
	 */
	public boolean addMessage(Message message) {
		boolean successful;
		
		if (message != null && message.isValid()) {
			String token = message.token;
			
			List<Message> messagesForThisToken;
			// Messages sharing a token go in one list in the order added.
			if (messagesByToken.containsKey(token)) {
				messagesForThisToken = messagesByToken.get(token);
			} else {
				messagesForThisToken = new ArrayList<Message>();
				messagesByToken.put(token, messagesForThisToken);
			} // if...else
			
			messagesForThisToken.add(message);
			successful = true;
		} else {
			OdotLog.error(logTag, "PostMessagesRequest::addMessage:  Cannot add message, as it was not valid.");
			successful = false;
		} // if...else
		
		return successful;
	} // addMessage(Message message)
	



	/**
	 * <p>
	 * This is where we construct the PostMessages-specific WebRequest.
	 * </p>
	 * @return A reference to a valid WebRequest, or null if no message was added.
	 */
	public WebRequest getWebRequest() {
		WebRequest returnValue;
		
		if (!isValid()) {
			OdotLog.warn(logTag, "PostMessagesRequest::getWebRequest:  Cannot construct a WebRequest because addMessage was not [successfully] called.");
			returnValue = null;
		} else {
			// The built request is cached, so later addMessage calls do not change an already
			// returned WebRequest.
			if (webRequest == null) {
				webRequest = new WebRequest();
				webRequest.limits = MessageLimits.identity(endpointHost);
				
				webRequest.addPath("/PostMessages");
				webRequest.verb = HttpVerb.HttpVerbPost;
				
				webRequest.addHeader("Accept", "application/json");
				webRequest.addHeader("Content-Type", "application/json");
			
				// Token-bearing requests are signed; the anonymous subclass turns this off.
				webRequest.signed = true;

				JSONObject body = buildBody();
				String jsonString = body.toJSONString();
				webRequest.setBody(jsonString);
			} // if
				
			returnValue = webRequest;
		} // if...else
			
		return returnValue;
	} // getWebRequest()



	
	protected final JSONObject buildBody() {
		JSONObject body = new JSONObject();

		List<JSONObject> batches = new ArrayList<JSONObject>();
		for (Map.Entry<String, List<Message>> eachEntry : messagesByToken.entrySet()) {
			JSONObject entryJson = new JSONObject();
			
			// Anonymous messages are sent without a token.
			String token = eachEntry.getKey().equals(PostAnonymousMessagesRequest.anonymousMessagesKey) ? null : eachEntry.getKey();
			entryJson.put("token", token);

			List<Message> messages = eachEntry.getValue();
			// Each batch holds the token and its full message list, e.g. two tokens give two
			// entries under messageBatches.
			entryJson.put("messages", messages);
			
			batches.add(entryJson);
		} // for each entry
		
		body.put("messageBatches", batches);
		
		return body;
	} // buildBody
} // PostMessagesRequest
