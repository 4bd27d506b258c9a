/*
 * Pairs each verb constant with the method string an HTTP request uses.
 */
package unnamed;

/**
 * HTTP method of a web request.
 */
public enum HttpVerb {
    HttpVerbGet("GET"),
    HttpVerbPost("POST");

    final String method;

    HttpVerb(String method) {
        this.method = method;
    }
}
