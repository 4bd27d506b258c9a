package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Parses the buffered bytes into a JsonObject.
 */
public class JsonBufferParser
{

    /**
     * The raw bytes to parse.
     */
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private static String logTag = OdotLog.tagFor(JsonBufferParser.class);

    /**
     * Parses the buffer.
     * 
     * @return the JsonObject from the parsed buffer, or null if parsing failed
     */
    public final JSONObject parse()
    {
        try
        {
            // The reader uses the platform default charset.
            final InputStreamReader r =
                    new InputStreamReader(new ByteArrayInputStream(buffer.toByteArray()));

            // The cast fails for a top-level JSON array or value, and that failure also gives
            // null.
            JSONObject json = (JSONObject) new JSONParser().parse(r);

            return json;
        }
        catch (final Exception e)
        {
            OdotLog.error(logTag, "Parsing failed becase of error: " + e.getMessage());
            return null;
        }
        catch (final Error error)
        {
            OdotLog.error(logTag, "Parsing failed becase of error: " + error.getMessage());
            return null;
        }
    }
}
