/*
 * Marks an I/O failure by its type alone and adds no fields or constructors.
 */
package unnamed;

import java.io.IOException;

public final class ConnectionIOException extends IOException
{
}
