package unnamed;

/**
 * Identifies the authentication type used for signing web requests.
 */
public enum AuthType
{

    /**
     * ADP request signing is selected here; OAuth covers any other type.
     */
    ADPAuthenticator,

    OAuth;
}
