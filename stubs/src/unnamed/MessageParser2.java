// Stand-in for the push messaging SDK: reads the JSON metadata and content parts of a push payload.
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Both parts must be present, parse with Gson and yield objects; otherwise MessageException2 is
 * thrown, wrapping any Gson parse error.
 */
public final class MessageParser2 {
    private MessageParser2() {
    }

    public static NotificationMessage parseMessage(String metadata, String content)
            throws MessageException2 {
        if (metadata == null) {
            throw new MessageException2("Missing message part: " + MessagePart.METADATA);
        }
        if (content == null) {
            throw new MessageException2("Missing message part: " + MessagePart.CONTENT);
        }
        final Gson gson = new Gson();
        final NotificationMessage message = new NotificationMessage();
        try {
            message.metadata = gson.fromJson(metadata, NotificationMetadata.class);
            message.content = gson.fromJson(content, NotificationContent.class);
        } catch (JsonParseException e) {
            throw new MessageException2("Malformed push payload", e);
        }
        if (message.metadata == null || message.content == null) {
            throw new MessageException2("Empty push payload");
        }
        return message;
    }
}
