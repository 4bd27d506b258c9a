/*
 * Pairs an auth id with an AuthType. equals and hashCode both use the two fields, so two instances
 * with equal ids (or both null ids) and the same type act as the same map or set key.
 */
package unnamed;

/**
 * Represents an auth id and type.
 */
public final class AuthInfo
{
    public String authId;
    public AuthType authType;

    /**
     * Instantiates a new auth info.
     * 
     * @param authId the auth id
     * @param atype the auth type
     */
    public AuthInfo(final String authId, final AuthType atype)
    {
        // The id may be null but the type may not. hashCode calls authType.hashCode() with no null
        // guard.
        if (atype == null)
        {
            throw new IllegalArgumentException("dcpAuthType cannot be null!");
        }
        this.authId = authId;
        this.authType = atype;
    }

    @Override
    public final boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final AuthInfo authInfo = (AuthInfo) o;

        if (authId != null ? !authId.equals(authInfo.authId) : authInfo.authId != null)
        {
            return false;
        }
        if (authType != authInfo.authType)
        {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode()
    {
        int result = authId != null ? authId.hashCode() : 0;
        result = 31 * result + authType.hashCode();
        return result;
    }
}
