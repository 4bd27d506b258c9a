/*
 * GET request whose connection is opened by MapAccountHelper with the stored Android context; body
 * handling and response reading are inherited from GetRequest.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class AuthenticatedGetRequest extends GetRequest {
   private Context context;

   public AuthenticatedGetRequest(String name, String url, HeaderBuilder headerBuilder, Context context) {
      super(name, url, headerBuilder);
      this.context = context;
   }

   @Override
   final HttpURLConnection openConnection() throws IOException {
      // Passes the inherited logTag field as it stands.
      return MapAccountHelper.openAuthenticatedConnection(this.context, this.logTag);
   }

   @Override
   final String getLogTag() {
      return "AuthenticatedGET";
   }
}
