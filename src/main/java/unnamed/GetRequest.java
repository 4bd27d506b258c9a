/*
 * HTTP GET request that sends no body and reads either the normal or the error stream into a byte
 * array limited by maxBodySize, wrapped in an HttpResponse.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetRequest extends HttpRequest {
   public GetRequest(String name, String url, HeaderBuilder headerBuilder) {
      super(name, url, headerBuilder);
   }

   /**
    * Empty because GET carries no body; configureConnection is also empty, leaving
    * HttpURLConnection at its default method, GET.
    */
   @Override
   final void writeBody(HttpURLConnection connection) throws IOException {
   }

   @Override
   final void configureConnection(HttpURLConnection connection) throws IOException {
   }

   @Override
   final HttpResponse readResponse(HttpURLConnection connection) throws IOException, AppException {
      // getInputStream throws IOException for error status codes, so error bodies are read
      // separately from getErrorStream.
      try (InputStream inputStream = connection.getInputStream()) {
         byte[] body = AppUtils.readLimited(inputStream, this.maxBodySize);
         return new HttpResponse(this.name, connection.getResponseCode(), body, this.getLastRequestTime());
      }
   }

   @Override
   final HttpResponse readErrorResponse(HttpURLConnection connection) throws IOException, AppException {
      // try-with-resources skips close when getErrorStream returns null; maxBodySize is passed to
      // readLimited as the limit.
      try (InputStream errorStream = connection.getErrorStream()) {
         byte[] body = AppUtils.readLimited(errorStream, this.maxBodySize);
         return new HttpResponse(this.name, connection.getResponseCode(), body, this.getLastRequestTime());
      }
   }

   @Override
   HttpURLConnection openConnection() throws IOException {
      return (HttpURLConnection)(new URL(this.logTag)).openConnection();
   }

   @Override
   String getLogTag() {
      return "GET";
   }
}
