// Stand-in for the legacy Apache HTTP client's DateParseException (org.apache.http.legacy, not on
// the class path): an HTTP date that matches none of the accepted formats.
package org.apache.http.impl.cookie;

/**
 * Has only the message constructor; the library class also has a no-argument one.
 */
public class DateParseException extends Exception {
    public DateParseException(String message) {
        super(message);
    }
}
