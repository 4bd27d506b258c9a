/*
 * Represents one bookmark by its start position, keeping creation and last-modified times as
 * ISO-formatted strings, and serializes itself to a bookmark XML element. Identity, ordering and
 * hashing depend only on the start position.
 */
package unnamed;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public final class KindleBookmark extends Annotation implements Comparable {

   int startPosition;

   private String lastModificationTime;

   private String textSnippet;

   /**
    * A new bookmark is marked CREATE, and its creation and last-modified times are both set to
    * now.
    */
   public KindleBookmark(int startPosition) {
      this.startPosition = startPosition;
      changeType = ChangeType.CREATE;
      timestamp = ISO_FORMAT.format(new Date());
      lastModificationTime = ISO_FORMAT.format(new Date());
   }

   /**
    * All three keys must be present and hold strings. startPosition must parse as an integer,
    * otherwise Integer.valueOf throws NumberFormatException.
    */
   public KindleBookmark(JSONObject json) throws JSONException, ParseException {
      this.timestamp = toIsoFormat(json.getString("creationTime"));
      this.lastModificationTime = toIsoFormat(json.getString("lastModificationTime"));
      this.startPosition = Integer.valueOf(json.getString("startPosition"));
   }

   @Override
   public final void writeXml(XmlSerializer serializer) throws IOException {
      serializer.startTag("", "bookmark");
      serializer.attribute("", "action", changeType.toString());
      serializer.attribute("", "begin", String.valueOf(startPosition));
      serializer.endTag("", "bookmark");
   }

   public final Date getLastModificationTime() throws ParseException {
      return ISO_FORMAT.parse(lastModificationTime);
   }

   public final void setLastModificationTime(long timeInMillis) {
      lastModificationTime = ISO_FORMAT.format(timeInMillis);
   }

   public final void setTextSnippet(String textSnippet) {
      this.textSnippet = textSnippet;
   }

   @Override
   public final int compareTo(Object other) {
      KindleBookmark otherBookmark = (KindleBookmark) other;
      int startPosDiff = startPosition - otherBookmark.startPosition;
      if (startPosDiff < 0) {
         return -1;
      } else if (startPosDiff > 0) {
         return 1;
      }
      return 0;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof KindleBookmark)) {
         return false;
      }
      KindleBookmark otherBookmark = (KindleBookmark) obj;
      // Two bookmarks at the same position are equal even if their times, snippet or action
      // differ.
      return Objects.equals(startPosition, otherBookmark.startPosition);
   }

   @Override
   public final int hashCode() {
      return Objects.hash("kindle.bookmark", startPosition);
   }
}
