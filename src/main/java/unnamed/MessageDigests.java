/*
 * Wraps MessageDigest.getInstance so callers get a new digest without handling a checked
 * exception.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests by algorithm name.
 */
public final class MessageDigests {
    private MessageDigests() {
    }

    /**
     * A new digest of the algorithm; every Java platform has MD5, SHA-1 and SHA-256, so an unknown
     * name is a programming error.
     */
    public static MessageDigest get(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Keeps the original exception as the cause, so the unknown name still shows in the
            // stack trace.
            throw new IllegalArgumentException(e);
        }
    }
}
