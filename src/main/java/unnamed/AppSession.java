/*
 * Wraps a native app session object behind a handle, created through a nested builder that holds
 * its own native builder handle. Each wrapper frees its native object at most once: release clears
 * ownership before deleting and then zeroes the handle. Finalization calls release, so wrappers
 * that are never released explicitly are still freed.
 */
package unnamed;

import com.amazon.kindle.fastmetrics.jni.fastmetricsJNI;

public final class AppSession extends Session {

  public final static class AppSessionBuilder {
    public transient long cPtr;
    protected transient boolean ownsCPtr;

    public AppSessionBuilder() {
      this(fastmetricsJNI.new_AppSession_Builder(), true);
    }

    public AppSessionBuilder(long cPtr, boolean cMemoryOwn) {
      ownsCPtr = cMemoryOwn;
      this.cPtr = cPtr;
    }

    /**
     * Ownership is cleared before the delete, so a later call or finalize skips it. The handle is
     * zeroed even when it was never owned.
     */
    private synchronized void release() {
      if (cPtr != 0) {
        if (ownsCPtr) {
          ownsCPtr = false;
          fastmetricsJNI.delete_AppSession_Builder(cPtr);
        }
        cPtr = 0;
      }
    }

    public final AppSession build() {
      // The new session gets the default ownership of true from Session, so it is responsible for
      // deleting its native object.
      return new AppSession(fastmetricsJNI.AppSession_Builder_build(cPtr, this));
    }

    @Override
    protected final void finalize() {
      release();
    }
  }

  public transient long cPtr;

  protected AppSession(long cPtr) {
    // The base class receives the upcast pointer, while this class keeps the original pointer in
    // its own field.
    super(fastmetricsJNI.AppSession_SWIGUpcast(cPtr));
    this.cPtr = cPtr;
  }

  @Override
  public final synchronized void release() {
    if (cPtr != 0) {
      // The shared ownership flag is cleared here, so the super.release call that follows only
      // zeroes the base handle instead of deleting a second time.
      if (ownsCPtr) {
        ownsCPtr = false;
        fastmetricsJNI.delete_AppSession(cPtr);
      }
      cPtr = 0;
    }
    super.release();
  }

  @Override
  protected final void finalize() {
    release();
  }
}
