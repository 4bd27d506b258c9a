package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * The WebResponse object contains the response to a WebRequest the developer has
 * sent to the server.
 * </p>
 */
public class WebResponse {
	public static String logTag = OdotLog.tagFor(WebResponse.class);

	public final Map<String,String> headers;
	public final List<String> headerNames;
	public long statusCode;
	
	public WebResponse() {
		headers = new HashMap<String, String>();
		headerNames = new ArrayList<String>();
		statusCode = 200;
	}
	
	public final String getHeader(String headerName) {
		// Keys are lowercased with Locale.US, so the map must have been filled with lowercase
		// names for lookups to match.
		return headers.get(headerName.toLowerCase(Locale.US));
	} // getHeader
}
