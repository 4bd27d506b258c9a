/*
 * Holds a last-read location with an ISO timestamp, built either from the current time or from
 * JSON, and serializes it as a last_read XML element. Equality and hashing use only the location.
 */
package unnamed;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public final class LastReadPosition extends Annotation {

   private int location;

   LastReadPosition(int readPosition) {
      this.location = readPosition;
      this.timestamp = ISO_FORMAT.format(new Date());
   }

   LastReadPosition(JSONObject json) throws JSONException, ParseException {
      // The location must be a numeric string and creationTime must be present, otherwise parsing
      // throws.
      this.location = Integer.valueOf(json.getString("location"));
      this.timestamp = toIsoFormat(json.getString("creationTime"));
   }

   @Override
   public final void writeXml(final XmlSerializer serializer) throws IOException {
      serializer.startTag("", "last_read");
      serializer.attribute("", "begin", String.valueOf(location));
      // The location attribute is always written as -1, while the real position goes into begin.
      serializer.attribute("", "location", "-1");
      serializer.attribute("", "timestamp", timestamp);
      serializer.endTag("", "last_read");
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof LastReadPosition)) {
         return false;
      }
      LastReadPosition otherLastReadPosition = (LastReadPosition) obj;
      return Objects.equals(this.location, otherLastReadPosition.location);
   }

   @Override
   public final int hashCode() {
      // The constant tag is combined with the location, so the hash stays consistent with equals,
      // which also compares only the location.
      return Objects.hash("kindle.lpr", location);
   }
}
