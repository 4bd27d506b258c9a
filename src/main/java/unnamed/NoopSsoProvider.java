package unnamed;

/**
 * An SsoProvider that does nothing.
 */
public final class NoopSsoProvider implements SsoProvider
{
}
