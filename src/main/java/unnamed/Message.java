package unnamed;

import java.io.UnsupportedEncodingException;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * <p>This represents a message with an id, a topic and a payload.</p>
 */
public class Message implements JSONAware
{

    /** The Constant LOGTAG. */
    public static final String logTag = OdotLog.tagFor(Message.class);

    /** The payload. */
    public byte[] payload;

    /** The topic. */
    public String topic;
    
    /** The messageId. */
    public String messageId;

    /** The algorithm.  Can be null. */
    public String algorithm;

    /** The signature. */
    public String signature;

    /** The token. */
    public String token;
    
    /** The CRC-32 checksum of the encapsulated message payload. */
    public long crc;
    
    /** Used to indicate that credential checks should be skipped. */
    private static boolean skipCredentialChecks;
    
    /**
     * Indicates whether or not credential checks should be skipped.
     *
     * @return boolean True if the credential checks should be skipped.
     */
    public static boolean getSkipCredentialChecks()
    {
        return Message.skipCredentialChecks;
    }
    
    /**
     * Used to indicate whether or not credential checks should be skipped.
     *
     * @param bool True if the credential checks should be skipped.
     * @return always true.
     */
    public static boolean setSkipCredentialChecks(boolean bool)
    {
        Message.skipCredentialChecks = bool;
        return true;
    }

    /**
     * Checks if a candidate ID parameter can be used as the id of a message.
     *
     * @param id the requested ID of a message.
     * @return boolean True if the candidate ID was valid, false otherwise.
     */
    public static boolean isValidId(String id)
    {
        boolean result = true;
        
        if (ObjectUtils.isBlank(id))
        {
            OdotLog.info(logTag, "Message: isValidId:  Returning false because id is null or empty.");
            result = false;
        }
        
        return result;
    }

    /**
     * Checks if a candidate payload can be used as the payload of a message.
     *
     * @param payload the payload to test
     * @return boolean True if the candidate payload was valid, false otherwise.
     */
    public static boolean isValidPayload(byte[] payload)
    {
        boolean result = true;
        
        if (payload == null)
        {
            OdotLog.info(logTag, "Message: isValidPayload:  Returning false because payload is null.");
            result = false;
        }
        else if (payload.length > MessageLimits.getMaxPayloadSize())
        {
            OdotLog.info(logTag, "Message: isValidPayload:  Returning false because payload is too large.");
            result = false;
        }
        
        return result;
    }

    /**
     * Checks if a candidate topic can be used as the topic of a message.
     *
     * @param topic the topic to check
     * @return boolean True if the topic is not blank, false otherwise.
     */
    public static boolean isValidTopic(final String topic)
    {
        boolean result = true;
        
        if (ObjectUtils.isBlank(topic))
        {
            OdotLog.info(logTag, "Message: isValidTopic:  Returning false because topic is null or empty.");
            result = false;
        }
        return result;
    }

    /**
     * Checks if a candidate token can be used as a token in a message.
     * @param token the token
     * @return boolean True if the candidate token was valid, false otherwise.
     */
    public static boolean isValidToken(String token)
    {
        boolean result = true;
        if (ObjectUtils.isBlank(token) && !Message.skipCredentialChecks)
        {
            OdotLog.info(logTag, "Message: isValidToken:  Returning false because token is null or empty.");
            result = false;
        }
        return result;
    }
    
    /**
     * Checks if a candidate signature can be used as a signature in a message.
     * @param signature the signature
     * @return boolean True if the candidate signature was valid, false otherwise.
     */
    public static boolean isValidSignature(String signature)
    {
        boolean result = true;
        if (ObjectUtils.isBlank(signature) && !Message.skipCredentialChecks)
        {
            OdotLog.info(logTag, "Message: isValidSignature:  Returning false because signature is null or empty.");
            result = false;
        }
        return result;
    }
    
    /**
     * Return true if this message object holds all properly formed fields.
     *
     * @return Returns boolean return value.  True if successful, false otherwise.
     */
    public final boolean isValid()
    {
        // Every check runs even after a failure, so all failing parts are logged before the
        // summary warning.
        boolean result = true;
        if (!isValidId(messageId))
        {
            result = false;
        }
        if (!isValidTopic(topic))
        {
            result = false;
        }
        if (!isValidPayload(payload))
        {
            result = false;
        }
        if (!isValidToken(token))
        {
            result = false;
        }
        if (!isValidSignature(signature))
        {
            result = false;
        }

        if (result == false)
        {
            OdotLog.warn(logTag, "Message: isValid:  Returning false because one or more components is invalid."
                    + "  (See previous logs from Message: isValid... for details.)");
        }
        
        return result;
    }
    
    @Override
    public final String toJSONString()
    {
        String json;
        
        try
        {
            JSONObject jsonObject = new JSONObject();
            // The token is validated but not written to the JSON.
            jsonObject.put("id", messageId);
            jsonObject.put("topic", topic);

            jsonObject.put("payload",
                    new String(java.util.Base64.getEncoder().encode(payload), "UTF-8"));

            // Keeps the low 32 bits as an unsigned value, e.g. -1 becomes 4294967295.
            jsonObject.put("crc", crc & 0x00000000ffffffffl);

            jsonObject.put("signature", signature);

            // The alg key is written only when an algorithm is set.
            if (algorithm != null)
            {
                jsonObject.put("alg", algorithm);
            }

            json = jsonObject.toJSONString();
        }
        catch (UnsupportedEncodingException e)
        {
            OdotLog.error(logTag, "Failed to create JSON String for topic "
                    + topic + " because of unsupported encoding exception:" + e.getMessage());
            // An empty string comes back when the encoding is unsupported.
            json = "";
        }
        
        return json;
    }
}
