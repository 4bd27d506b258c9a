package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Result of a call to POST /PostMessages.
 * </p>
 */
public class PostMessagesResponse {
	static String logTag = OdotLog.tagFor(PostMessagesResponse.class);

	long statusCode;
	String retryAfterHeader;
	String callAfterHeader;
	final List<MessageResponse> messageResponses;

	

	// *** Constructors & Initializers ***

	/**
	 * <p>
	 * Creates and initializes a new instance of PostMessagesResponse.
	 * </p>
	 */
	public PostMessagesResponse() {
		messageResponses = new ArrayList<MessageResponse>();
		// Defaults to 200 so a response built from the body alone counts as successful; headers
		// overwrite it for non-2xx replies.
		statusCode = 200;
	}
	
	

	// *** Public Methods ***

	/**
	 * <p>
	 * Returns the number of Message responses contained
	 * in this instance.
	 * </p>
	 * @return The number of Message responses.
	 */
	public final long getResponseCount() {
		// Returns long although the list size is an int.
		return messageResponses.size();
	}
	
} // PostMessagesResponse
