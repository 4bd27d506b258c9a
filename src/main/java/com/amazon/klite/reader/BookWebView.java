/*
 * A WebView that, while accessibility is enabled, turns hover events into word lookups in the page
 * script and announces each new word found. A long click then asks the script to select at the
 * last announced word's point. Hover coordinates go to the script in dp, and the reply arrives
 * later in a callback that updates selectedWord and selectionPoint. Setting touchEnabled to false
 * makes the view swallow touch events.
 */
package com.amazon.klite.reader;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import unnamed.AccessibilityUtils;
import unnamed.AppUtils;
import unnamed.StringUtils2;

public class BookWebView extends WebView {

    /**
     * In dp, set only when a word is announced. While it is null, a long click is consumed without
     * selecting anything.
     */
    public Point selectionPoint;
    public String selectedWord = "";
    public boolean touchEnabled = true;

    public BookWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public final boolean onLongClick(View view) {
                // Returning false while accessibility is off leaves the long click to the
                // WebView's own handling.
                if (!AccessibilityUtils.isAccessibilityEnabled(getContext())) {
                    return false;
                }
                if (selectionPoint == null) {
                    return true;
                }

                evaluateJavascript(String.format("performSelection(%s, %s)",
                        AppUtils.toJson(selectionPoint.x),
                        AppUtils.toJson(selectionPoint.y)),
                        null);
                return true;
            }

        });
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent motionEvent) {
        if (!AccessibilityUtils.isAccessibilityEnabled(getContext())) {
            return super.dispatchHoverEvent(motionEvent);
        }

        // Pixel coordinates are rounded and converted to dp, the units passed to getWordAtPoint.
        final Point point = new Point(
                AppUtils.pxToDp(getContext(), Math.round(motionEvent.getX())),
                AppUtils.pxToDp(getContext(), Math.round(motionEvent.getY())));

        evaluateJavascript(String.format("getWordAtPoint(%s, %s)",
                AppUtils.toJson(point.x), AppUtils.toJson(point.y)),
                new ValueCallback() {

                    @Override
                    public final void onReceiveValue(Object value) {
                        String word = AppUtils.fromJson((String) value, String.class);
                        // Announces only a non-null word that differs from the last one, so
                        // hovering across one word speaks it once. A null reply still clears
                        // selectedWord, so returning to the same word announces it again.
                        boolean shouldAnnounce = word != null && !StringUtils2.areEqual(selectedWord, word);
                        selectedWord = word;
                        if (shouldAnnounce) {
                            AccessibilityUtils.interruptAccessibility(getContext());
                            selectionPoint = point;
                            announceForAccessibility(word);
                        }
                    }

                });

        // While accessibility is on, hover events are consumed here and never reach super.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!touchEnabled) {
            // Reports the event as handled without passing it on, so the page receives no touches.
            return true;
        }
        return super.onTouchEvent(motionEvent);
    }

}
