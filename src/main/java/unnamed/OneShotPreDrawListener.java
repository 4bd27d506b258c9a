package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * A {@link android.view.ViewTreeObserver.OnPreDrawListener} that runs a
 * {@link Runnable} once, right before the next draw pass, and then removes
 * itself. Detaching the watched view from its window also removes the listener.
 */
final class OneShotPreDrawListener
      implements View.OnAttachStateChangeListener,
                 ViewTreeObserver.OnPreDrawListener {
   private final View view;
   private ViewTreeObserver observer;
   private final Runnable action;

   private OneShotPreDrawListener(View view, Runnable action) {
      this.view = view;
      this.observer = view.getViewTreeObserver();
      this.action = action;
   }

   /**
    * Both listeners are registered so that detaching the view also removes the pre-draw hook.
    */
   public static OneShotPreDrawListener attach(View view, Runnable action) {
      OneShotPreDrawListener listener =
            new OneShotPreDrawListener(view, action);
      view.getViewTreeObserver().addOnPreDrawListener(listener);
      view.addOnAttachStateChangeListener(listener);
      return listener;
   }

   private void detach() {
      // The stored observer can die when the view is reattached, so a dead one is replaced with
      // the view's current observer before removing.
      ViewTreeObserver settingsToUse = observer.isAlive() ? observer :
            view.getViewTreeObserver();
      settingsToUse.removeOnPreDrawListener(this);
      view.removeOnAttachStateChangeListener(this);
   }

   @Override
   public final boolean onPreDraw() {
      // Detaching runs before the action, so an action that triggers another draw never runs
      // twice. Returning true lets the draw go ahead.
      detach();
      action.run();
      return true;
   }

   @Override
   public final void onViewAttachedToWindow(View v) {
      // A new window brings a new observer, so the stored one is refreshed here.
      observer = v.getViewTreeObserver();
   }

   @Override
   public final void onViewDetachedFromWindow(View v) {
      detach();
   }
}
