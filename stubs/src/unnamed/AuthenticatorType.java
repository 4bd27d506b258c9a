// Stand-in for the sign-in SDK's kinds of request authentication: ADP request signing or an
// OAuth access token.
package unnamed;

public enum AuthenticatorType {
    ADPAuthenticator,
    OAuth
}
