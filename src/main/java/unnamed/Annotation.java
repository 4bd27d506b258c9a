/*
 * Base type for annotation records that are read from server JSON, written out as XML by
 * subclasses, and stamped with a time held as a zone-less ISO-style string. fromJson picks the
 * subclass from the record's type field.
 */
package unnamed;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public abstract class Annotation {

    protected static final SimpleDateFormat ISO_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    protected static final SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected String timestamp;

    /**
     * Starts as MODIFY; only setChangeType replaces it.
     */
    protected ChangeType changeType = ChangeType.MODIFY;

    Annotation() {
    }

    /**
     * Returns null for any type other than the two known strings, so callers must null-check the
     * result.
     */
    public static Annotation fromJson(JSONObject json) throws JSONException, ParseException {

        String type = json.getString("type");
        switch (type) {
            case "kindle.bookmark":
                return new KindleBookmark(json);
            case "kindle.lpr":
                return new LastReadPosition(json);
            default:
                return null;
        }
    }

    /**
     * Rewrites a space-separated date-time into the T-separated form stored in timestamp; input in
     * any other layout throws ParseException.
     */
    protected static String toIsoFormat(String date) throws ParseException {
        return ISO_FORMAT.format(DISPLAY_FORMAT.parse(date));
    }

    public abstract void writeXml(XmlSerializer serializer) throws IOException;

    public final Date getDate() throws ParseException {
        return ISO_FORMAT.parse(timestamp);
    }

    /**
     * Takes epoch milliseconds; DateFormat.format accepts the boxed Long as a Number and formats
     * it as that instant.
     */
    public final void setTimestamp(long timestamp) {
        this.timestamp = ISO_FORMAT.format(timestamp);
    }

    public final void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

}
