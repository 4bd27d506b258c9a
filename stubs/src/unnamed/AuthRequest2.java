// Stand-in for the sign-in SDK's sign-in request kinds: signing in to an existing account or
// creating a new one, each through the SDK's web sign-in screen.
package unnamed;

public enum AuthRequest2 {
    WebviewSignin,
    WebviewCreateAccount
}
