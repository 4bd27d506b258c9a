/*
 * POST request that keeps PostRequest's body writing and response reading but opens its connection
 * through MapAccountHelper with the stored Android context.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public final class AuthenticatedPostRequest extends PostRequest {
   private Context context;

   public AuthenticatedPostRequest(String name, String url, String body, Context context) {
      // Encodes the string body as UTF-8 and passes no header builder; a null body throws
      // NullPointerException here, before any connection exists.
      this(name, url, body.getBytes(StandardCharsets.UTF_8), (HeaderBuilder)null, context);
   }

   public AuthenticatedPostRequest(String name, String url, byte[] body, HeaderBuilder headerBuilder, Context context) {
      super(name, url, body, headerBuilder);
      this.context = context;
   }

   @Override
   final HttpURLConnection openConnection() throws IOException {
      return MapAccountHelper.openAuthenticatedConnection(this.context, this.logTag);
   }

   @Override
   final String getLogTag() {
      return "AuthenticatedPOST";
   }
}
