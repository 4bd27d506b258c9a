package unnamed;

/**
 *
 * Represents codes allowed in response to a Message.
 *
 */
public class MessageResponse
{

    static String logTag = OdotLog.tagFor(MessageResponse.class);

    boolean statusSet;
    boolean retrySet;
    boolean retryDelaySet;
    
    String messageId;
    boolean shouldRetry;
    int status;
    String description;

    long retryDelay;
    
    /**
     * Checks if a candidate ID parameter can be used as the id of a message.
     *
     * @param id the requested ID of a message.
     * @return boolean True if the candidate ID was valid, false otherwise.
     */
    public static boolean isValidId(String id)
    {
        boolean result = true;
        
        // Same rule as for a message id: null or blank ids are rejected.
        if (ObjectUtils.isBlank(id))
        {
            OdotLog.info(logTag,
                    "MessageResponse: isValidId:  Returning false because id is null or empty.");
            result = false;
        }

        return result;
    }
}
