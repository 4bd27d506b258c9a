/*
 * Parses the reading-position service's XML answer into a ReadingPosition with XPath, and declares
 * the callback through which such a position is delivered.
 */
package unnamed;

import android.util.Log;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class WhisperSyncHelper {

    /**
     * Parses the whispersync service response.
     *
     * @param response the incoming response string.
     * @return a reading position POJO, or null if parsing fails.
     */
    static ReadingPosition parseMostRecentRead(final String response) {
        try {
            final XPath xpath = XPathFactory.newInstance().newXPath();
            // Evaluating the root path parses the input once into a DOM, so the four queries below
            // reuse one document instead of reparsing the string.
            final Document document =
                (Document) xpath.evaluate(
                    "/",
                    new InputSource(new StringReader(response)),
                    XPathConstants.NODE);
            // XPath numbers come back as Double. A missing attribute evaluates to NaN, whose
            // intValue and longValue are 0, so an absent position or time yields 0 rather than an
            // error.
            final int position = ((Double) xpath.evaluate(
                "/book/most_recent_read/@pos",
                document,
                XPathConstants.NUMBER)).intValue();
            // Missing text or attribute nodes evaluate to an empty string, never null.
            final String text = (String) xpath.evaluate(
                "/book/most_recent_read/text()",
                document,
                XPathConstants.STRING);
            final String sourceDevice = (String) xpath.evaluate(
                "/book/most_recent_read/@source_device",
                document,
                XPathConstants.STRING);
            final long timestamp = ((Double) xpath.evaluate(
                "/book/most_recent_read/@annotation_time_utc",
                document,
                XPathConstants.NUMBER)).longValue();
            return new ReadingPosition(position, text, sourceDevice, timestamp);
        } catch (final XPathException e) {
            Log.e("WhisperSyncHelper", "Unable to parse whisper sync response", e);
        }

        return null;
    }

    public interface Callback {
        void onResult(final ReadingPosition position);
    }
}
