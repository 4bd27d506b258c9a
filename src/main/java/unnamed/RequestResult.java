/*
 * Outcome of an HttpRequest: either a response with success set to true, or an exception with
 * success set to false. A non-200 reply arrives as a StatusException, so response is null in that
 * case.
 */
package unnamed;

public final class RequestResult {

    private HttpRequest request;

    public boolean success;
    public HttpResponse response;
    public Exception exception;

    RequestResult(HttpRequest request, HttpResponse response) {
        this.request = request;
        this.response = response;
        this.success = true;
    }

    RequestResult(HttpRequest request, Exception exception) {
        this.request = request;
        this.exception = exception;
        this.success = false;
    }

}
