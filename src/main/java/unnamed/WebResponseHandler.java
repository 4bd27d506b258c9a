package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Defines a strategy for handling requests out for execution.
 * Responsible for giving a response appropriate to the request
 * type updated every time new information is generated for it in the WebRequest pipeline.
 */
public class WebResponseHandler implements WebResponseListener {
	private static final String logTag = OdotLog.tagFor(WebResponseHandler.class);
	private static final int MAX_BODY_PREVIEW_SIZE_BYTES = 1024;
	
	private RequestCallback callback;
	private StringBuilder bodyPreview;
	private MessageParser parser;
	
	public WebResponseHandler(MessageParser parser, RequestCallback callback) {
		this.callback = callback;
		this.parser = parser;
		this.bodyPreview = new StringBuilder();
	}
	
	
	/*
	 * Reflectively checks whether the object has a getError() method
	 * returning a non-null value. A null object counts as an error.
	 */
	private static boolean hasError(Object object) {
		if(object == null) {
			return true;
		}
		
		boolean hasError = false;
		try {
			// Any reflection failure, including no getError method, counts as no error.
			Method method = object.getClass().getMethod("getError");
			Object errorDetails = method.invoke(object); 
			hasError = errorDetails != null;
		} catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
		}
		
		return hasError;
	}

	
	@Override
	public final void onComplete() {
		parser.parseBody();
		
		
		// A parse failure goes to onError and onResult is not called.
		if(parser.getStatus() != ParseError.ParseErrorNoError) {
			OdotLog.debug(logTag, bodyPreview.toString());

			ParseError error = parser.getStatus();
			callback.onError(error);
			return;
		}
		
		Object transformedResponse = parser.getResult();
		
		// An error result is only logged; it is still passed to the callback.
		if(hasError(transformedResponse)) {
			OdotLog.debug(logTag, bodyPreview.toString());
		}
		
		callback.onResult(transformedResponse);
	}


	@Override
	public final void onHeaders(WebResponse response) {
		parser.parseHeaders(response);
	}


	@Override
	public final void onData(byte[] chunk, int size) {
		// Chunks are dropped once the parser reports isComplete.
		if(parser.isComplete()) {
			return;
		}
		
		if(bodyPreview.length() < MAX_BODY_PREVIEW_SIZE_BYTES) {
			// The preview is capped at 1024 characters; e.g. at 1000 with a 100-byte chunk only 24
			// are added.
			int bytesToAdd =
					bodyPreview.length() + size > MAX_BODY_PREVIEW_SIZE_BYTES
					? MAX_BODY_PREVIEW_SIZE_BYTES - bodyPreview.length()
					: size;
			bodyPreview.append(new String(chunk, 0, bytesToAdd));
		}
		
		parser.parseChunk(chunk, size);
	}

	@Override
	public final void onError() {
		// Network failures are reported through the callback's onComplete, which backs off pending
		// messages.
		callback.onComplete();
	}
}
