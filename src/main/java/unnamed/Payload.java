/*
 * Wraps a native payload object built from a string through a nested builder. The builder and the
 * payload each hold a native handle and free it at most once, when release runs.
 */
package unnamed;

import com.amazon.kindle.fastmetrics.jni.fastmetricsJNI;

public final class Payload {
  public final static class PayloadBuilder {
    public transient long cPtr;
    protected transient boolean ownsCPtr;

    public PayloadBuilder(long cPtr, boolean cMemoryOwn) {
      ownsCPtr = cMemoryOwn;
      this.cPtr = cPtr;
    }

    /**
     * The string goes to the native builder constructor, and the resulting handle is owned by this
     * builder.
     */
    public PayloadBuilder(final String array) {
      this(fastmetricsJNI.new_Payload_Builder(array, 0), true);
    }

    private synchronized void release() {
      if (cPtr != 0) {
        if (ownsCPtr) {
          ownsCPtr = false;
          fastmetricsJNI.delete_Payload_Builder(cPtr);
        }
        cPtr = 0;
      }
    }

    public final Payload build() {
      // The returned payload's ownership flag defaults to true, so that payload deletes its native
      // object on release.
      return new Payload(fastmetricsJNI.Payload_Builder_build(cPtr, this));
    }

    @Override
    protected final void finalize() {
      release();
    }
  }

  public transient long cPtr;
  protected transient boolean ownsCPtr = true;

  protected Payload(long cPtr) {
    this.cPtr = cPtr;
  }

  /**
   * Release is private, so finalization is the only path that frees a payload.
   */
  private synchronized void release() {
    if (cPtr != 0) {
      if (ownsCPtr) {
        ownsCPtr = false;
        fastmetricsJNI.delete_Payload(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  protected final void finalize() {
    release();
  }
}
