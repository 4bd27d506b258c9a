/*
 * Owns a native publisher object through a handle. Release deletes it once and zeroes the handle,
 * and finalization calls release.
 */
package unnamed;

import com.amazon.kindle.fastmetrics.jni.fastmetricsJNI;

public final class FastMetricsPublisher {
  public transient long cPtr;
  protected transient boolean ownsCPtr = true;

  public FastMetricsPublisher() {
    this(fastmetricsJNI.new_FastMetricsPublisher());
  }

  /**
   * Only the no-argument constructor calls this, so every instance owns its handle.
   */
  private FastMetricsPublisher(long cPtr) {
    this.cPtr = cPtr;
  }

  public final synchronized void release() {
    if (cPtr != 0) {
      if (ownsCPtr) {
        ownsCPtr = false;
        fastmetricsJNI.delete_FastMetricsPublisher(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  protected final void finalize() {
    release();
  }
}
