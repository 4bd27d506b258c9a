// Stand-in for the legacy Apache HTTP client's DateUtils (org.apache.http.legacy, not on the
// class path): parses HTTP dates in the RFC 1123, RFC 1036 and asctime formats, in GMT.
package org.apache.http.impl.cookie;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {
    private static final String[] PATTERNS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy"
    };

    private DateUtils() {
    }

    public static Date parseDate(String dateValue) throws DateParseException {
        if (dateValue == null) {
            throw new IllegalArgumentException("Date value may not be null");
        }
        String value = dateValue;
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            value = value.substring(1, value.length() - 1);
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Strict and whole-string only, unlike the library, which parses leniently, ignores
            // trailing text and fixes the start of two-digit years.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        throw new DateParseException("Unable to parse the date " + dateValue);
    }
}
