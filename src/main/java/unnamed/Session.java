/*
 * Base wrapper for a native session handle. Subclasses share its ownership flag, and release
 * deletes the native object only while it is owned.
 */
package unnamed;

import com.amazon.kindle.fastmetrics.jni.fastmetricsJNI;

public class Session {
  private transient long cPtr;
  protected transient boolean ownsCPtr = true;

  protected Session(long cPtr) {
    this.cPtr = cPtr;
  }

  /**
   * After the first call the handle is 0, so further calls and finalize do nothing.
   */
  public synchronized void release() {
    if (cPtr != 0) {
      if (ownsCPtr) {
        ownsCPtr = false;
        fastmetricsJNI.delete_Session(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  protected void finalize() {
    release();
  }
}
