/*
 * HTTP POST request holding its body as bytes: it sets the method and length, writes the bytes to
 * the connection, and reads the normal or error stream into a size-limited HttpResponse.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class PostRequest extends HttpRequest {
   private byte[] body;

   public PostRequest(String name, String url) {
      // An empty body, so Content-Length is sent as "0".
      this(name, url, new byte[0], (HeaderBuilder)null);
   }

   public PostRequest(String name, String url, String body, HeaderBuilder headerBuilder) {
      // Content-Length then counts UTF-8 bytes, not characters: "é" encodes to 2 bytes.
      this(name, url, body.getBytes(StandardCharsets.UTF_8), headerBuilder);
   }

   public PostRequest(String name, String url, byte[] body, HeaderBuilder headerBuilder) {
      super(name, url, headerBuilder);
      this.body = body;
   }

   @Override
   final void configureConnection(HttpURLConnection connection) throws IOException {
      connection.setRequestMethod("POST");
      // Taken from the same array that writeBody sends, so the header and the payload agree.
      connection.setRequestProperty("Content-Length", Integer.toString(this.body.length));
      connection.setDoInput(true);
      // setDoOutput(true) must be set before writeBody calls getOutputStream.
      connection.setDoOutput(true);
   }

   @Override
   final void writeBody(HttpURLConnection connection) throws IOException {
      StreamUtils.copy(new ByteArrayInputStream(this.body), connection.getOutputStream());
   }

   @Override
   final HttpResponse readResponse(HttpURLConnection connection) throws IOException, AppException {
      try (InputStream inputStream = connection.getInputStream()) {
         byte[] responseBody = AppUtils.readLimited(inputStream, this.maxBodySize);
         return new HttpResponse(this.name, connection.getResponseCode(), responseBody, this.getLastRequestTime());
      }
   }

   @Override
   final HttpResponse readErrorResponse(HttpURLConnection connection) throws IOException, AppException {
      // Error bodies pass through the same size limit and response type as success bodies.
      try (InputStream errorStream = connection.getErrorStream()) {
         byte[] responseBody = AppUtils.readLimited(errorStream, this.maxBodySize);
         return new HttpResponse(this.name, connection.getResponseCode(), responseBody, this.getLastRequestTime());
      }
   }

   @Override
   HttpURLConnection openConnection() throws IOException {
      return (HttpURLConnection)(new URL(this.logTag)).openConnection();
   }

   @Override
   String getLogTag() {
      return "POST";
   }
}
