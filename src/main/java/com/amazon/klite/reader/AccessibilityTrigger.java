/*
 * Attaches an accessibility delegate so that when the view gains accessibility focus, the callback
 * runs, a static flag is set, and the thread delivering the event waits. The wait ends when reset
 * opens the condition or after five seconds. The callback must be set before the view can receive
 * focus, since it is run without a null check.
 */
package com.amazon.klite.reader;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import android.support.v4.view.AccessibilityDelegateCompat;
import unnamed.ViewUtils;

/**
 * This View's only job is to listen for accessibility focus events. When one arrives it runs
 * the trigger callback and blocks the thread until it is reset or the timeout elapses.
 */
public class AccessibilityTrigger extends View {

    private static long timeoutMs = 5000;
    private Runnable triggerCallback;
    /**
     * Starts open; closing it just before block() makes the wait last until reset() or the
     * timeout.
     */
    private ConditionVariable blockingCondition = new ConditionVariable(true);
    /**
     * Static, so the flag is shared by all instances: reset on any one clears it for every one.
     */
    private static boolean triggered = false;

    private AccessibilityDelegateCompat accessibilityListener = new AccessibilityDelegateCompat() {
        @Override
        public final void sendAccessibilityEventUnchecked(View host, AccessibilityEvent event) {
            super.sendAccessibilityEventUnchecked(host, event);
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                triggerCallback.run();
                blockingCondition.close();
                triggered = true;
                // Returns early only if reset opens the condition, otherwise after timeoutMs, 5000
                // ms.
                blockingCondition.block(timeoutMs);
            }
        }
    };

    public AccessibilityTrigger(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.setAccessibilityDelegate(this, accessibilityListener);
    }

    public void setTriggerCallback(Runnable triggerCallback) {
        this.triggerCallback = triggerCallback;
    }

    public static boolean isTriggered() {
        return triggered;
    }

    public final void reset() {
        blockingCondition.open();
        AccessibilityTrigger.triggered = false;
    }
}
