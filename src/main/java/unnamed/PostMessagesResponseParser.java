/*
 * Turns a PostMessages HTTP reply into a PostMessagesResponse. parseHeaders runs first; on a
 * non-2xx status it records the status and both retry headers in a new response. Body bytes
 * collect in jsonParser's buffer through appendBody. parseBody then fills per-message entries only
 * when no response exists yet. Any malformed part sets ParseErrorMalformedBody and stops parsing.
 * getParsedResponse returns whatever response was built, possibly partly filled.
 */
package unnamed;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * <p>
 * An implementation of WebResponseParser specifically designed to
 * parse the HTTP response resulting from a PostMessages API request.
 * </p>
 */
public class PostMessagesResponseParser extends AbstractResponseParser {
	private static String logTag = OdotLog.tagFor(PostMessagesResponseParser.class);
	
	/**
	 * Collects every body chunk so the JSON is parsed once, in parseBody.
	 */
	private final JsonBufferParser jsonParser;
	/**
	 * Null until parseHeaders sees a non-2xx status or parseBody reads valid JSON.
	 */
	private PostMessagesResponse response;
	


	// *** Constructors and Initializers ***

	public PostMessagesResponseParser() {
		super(PostMessagesResponseParser.class.getName());
			
		jsonParser = new JsonBufferParser();
	} // PostMessagesResponseParser()
	
	

	// *** Overrides & Base Class Stubs ***

	@Override
	protected final void parseBody() {
		// A response created by parseHeaders on an error status keeps the error body from being
		// parsed into it.
		if (response != null) {
			return;
		}

		JSONObject json = jsonParser.parse();
		if (json == null)
		{
			setParseStatus(ParseError.ParseErrorMalformedBody);
			OdotLog.error(logTag, "PostMessagesResponseParser:  Response couldn't be parsed.  Invalid JSON?");
			return;
		}

		response = new PostMessagesResponse();

		JSONArray responses = JsonValues.getTypedValue(json, "responses", JSONArray.class);
		// The root must have exactly one key, "responses", holding an array;
		// {"responses":[],"x":1} is rejected.
		if (json.keySet().size() == 1 && responses != null) {
			int i, c;
			for (i = 0, c = responses.size(); i < c; i++) {
				JSONObject theResponse = JsonValues.castOrNull(responses.get(i), JSONObject.class);
				// Entries that are not JSON objects are skipped without an error.
				if (theResponse == null) continue;
				MessageResponse messageResponse = new MessageResponse();
				
				String messageId = JsonValues.getTypedValue(theResponse, "id", String.class);
				Number status = JsonValues.getTypedValue(theResponse, "status", Number.class);
				Boolean retry = JsonValues.getTypedValue(theResponse, "retry", Boolean.class);
				// Missing or mistyped id, status or retry aborts the whole parse, not just this
				// entry.
				boolean mandatoryFieldMissing = messageId == null || status == null || retry == null;
				if (mandatoryFieldMissing) {
					setParseStatus(ParseError.ParseErrorMalformedBody);
					OdotLog.error(logTag, "PostMessagesResponseParser:  Missing mandatory fields in response #" + i);
					return; //abort processing
				}
				// An invalid id is left unset; the check further down then rejects the entry.
				if(!MessageResponse.isValidId(messageId)) {
					OdotLog.error(MessageResponse.logTag, "MessageResponse: setId:  Supplied id is invalid.  Cannot be set.");
				} else {
					messageResponse.messageId = messageId;
				}
				messageResponse.status = status.intValue();
				messageResponse.statusSet = true;
				messageResponse.shouldRetry = retry;
				messageResponse.retrySet = true;

				// When present, retryAfter must be a number, and a JSON null counts as a type
				// mismatch.
				if (theResponse.containsKey("retryAfter")) {
					Number retryAfter = JsonValues.getTypedValue(theResponse, "retryAfter", Number.class);
					if (retryAfter == null) {
						setParseStatus(ParseError.ParseErrorMalformedBody);
						OdotLog.error(logTag, "PostMessagesResponseParser:  Type mismatch on retryAfter field in response #" + i);
						return; //abort processing
					}
					
					messageResponse.retryDelay = retryAfter.intValue();
					messageResponse.retryDelaySet = true;
				}

				if (theResponse.containsKey("description")) {
					String description = JsonValues.getTypedValue(theResponse, "description", String.class);
					boolean descriptionNullAccepted = false;
					// A description given as JSON null is stored as an empty string; a non-string
					// value aborts.
					if (theResponse.containsKey("description") && theResponse.get("description") == null) {
						descriptionNullAccepted = true;
					}
					
					if (description == null && !descriptionNullAccepted) {
						setParseStatus(ParseError.ParseErrorMalformedBody);
						OdotLog.error(logTag, "PostMessagesResponseParser:  Type mismatch on description field in response #" + i);
						return; //abort processing
					}
					else if(descriptionNullAccepted) {
						messageResponse.description = "";
					} else {
						messageResponse.description = description;
					}
				}
				
				boolean isValid = true;
						
				if (!messageResponse.statusSet) {
					OdotLog.warn(messageResponse.logTag, "MessageResponse: isValid:  Returning false because statusCode (a mandatory field) was not set");
					isValid = false;
				}

				if (!messageResponse.retrySet) {
					OdotLog.warn(messageResponse.logTag, "MessageResponse: isValid:  Returning false because shouldRetry (a mandatory field) was not set");
					isValid = false;
				}
				
				// A retryable entry must say when to retry, and a final one must carry a zero
				// delay; for example, {"retry":false,"retryAfter":30} is rejected.
				if (messageResponse.shouldRetry && !messageResponse.retryDelaySet) {
					OdotLog.warn(messageResponse.logTag, "MessageResponse: isValid:  Returning false because retryDelay was not set and shouldRetry was true");
					isValid = false;
				}

				if (!messageResponse.shouldRetry && messageResponse.retryDelay != (long) 0) {
					OdotLog.warn(messageResponse.logTag, "MessageResponse: isValid:  Returning false because retryDelay was nonzero and shouldRetry was false");
					isValid = false;
				}

				if (!messageResponse.isValidId(messageResponse.messageId)) {
					isValid = false;
				}

				if (!isValid) {
					OdotLog.warn(messageResponse.logTag, "MessageResponse: isValid:  Returning false because one or more components is invalid.  (See previous logs from MessageResponse: isValid... for details.)");
				}

				// Parsing stops at the first invalid entry; entries accepted before it stay in the
				// response.
				if (isValid) {
					response.messageResponses.add(messageResponse);
				} else {
					setParseStatus(ParseError.ParseErrorMalformedBody);
					OdotLog.error(logTag, "PostMessagesResponseParser:  Invalid message after parsing response #" + i);
					return;
				} // if...else
			} // for

		} else {
			setParseStatus(ParseError.ParseErrorMalformedBody);
			OdotLog.error(logTag, "PostMessagesResponseParser:  Expected single root array element \"responses\".");
		} // if...else
	} // parseBody()
	

	@Override
	protected final void appendBody(byte[] chunk, long size) {
		// Only the first size bytes of the chunk are appended.
		jsonParser.buffer.write(chunk, 0, (int) size);
	}
	
	@Override
	public final boolean parseHeaders(WebResponse webResponse) {
		String contentType = webResponse.getHeader("Content-Type");
		// A 2xx reply needs Content-Type to equal "application/json" exactly, so
		// "application/json; charset=utf-8" is rejected. getHeader only lower-cases the header
		// name.
		if(webResponse.statusCode >= 200 && webResponse.statusCode < 300) {
			if(!"application/json".equals(contentType)) {
				setParseStatus(ParseError.ParseErrorMalformedBody);
				OdotLog.error("PostMessagesResponseParser:  Unexpected response content type of %s.", contentType);
				return true;
			}
		} else {
			String retryAfterHeader = webResponse.getHeader("Retry-After");
			String callAfterHeader = webResponse.getHeader("X-ADP-Call-After");
			// Both Retry-After and X-ADP-Call-After must be non-blank; otherwise the reply is
			// reported as an HTTP error.
			if(ObjectUtils.isBlank(retryAfterHeader) || ObjectUtils.isBlank(callAfterHeader)) {
				setParseStatus(ParseError.ParseErrorHttpError);
				return true;
			}
			
			if(null == response) {
				response = new PostMessagesResponse();
			}

			response.statusCode = webResponse.statusCode;
			response.retryAfterHeader = retryAfterHeader;
			response.callAfterHeader = callAfterHeader;
		}
		
		// Returns true on every path, including after setting an error status.
		return true;
	}

	@Override
	public final Object getParsedResponse() {
		return this.response;
	}

} // PostMessagesResponseParser
