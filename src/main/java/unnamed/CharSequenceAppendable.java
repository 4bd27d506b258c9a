/*
 * Appendable that also takes whole or counted CharSequence writes, which may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface CharSequenceAppendable extends Appendable {

  public void write(CharSequence str) throws IOException;

  public void write(CharSequence str, int count) throws IOException;

}
