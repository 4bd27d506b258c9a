/*
 * Draws a book's reading progress bar. Each stretch of the track is coloured by whether it is
 * downloaded and whether it lies before the current progress, and not-downloaded stretches are
 * striped while offline. Breadcrumb dots with optional labels and a round thumb are drawn on top.
 * Colours and sizes come from styled attributes, with defaults scaled by display density; each
 * colour setter rebuilds its Paint and invalidates, so the next onDraw uses it. Every drawing and
 * hit-test step maps progress to x through progressToX. Touches near a breadcrumb snap progress to
 * it, other touches get normal SeekBar handling, and all callbacks reach the caller through one
 * forwarding listener.
 */
package com.amazon.klite.reader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.CollectionUtils;
import unnamed.ReadingStreamsLogger;
import unnamed.ResourceIds;
import unnamed.StringUtils2;

public class BookSeekBarView extends SeekBar {

    /**
     * Ordered by ascending position. onDraw sorts a copy of the list by this order before laying
     * out labels.
     */
    public static final class Breadcrumb implements Comparable {

        /**
         * Position is in the same units as progress, 0 to getMax(). A label that
         * StringUtils2.isEmpty treats as empty gets a dot but no text.
         */
        int position;
        String label;

        public Breadcrumb(int position, String label) {
            this.position = position;
            this.label = label;
        }

        @Override
        public final int compareTo(Object object) {
            return position - ((Breadcrumb) object).position;
        }

    }

    /**
     * A downloaded range in progress units. onDraw treats the gaps between consecutive segments,
     * and before the first and after the last, as not downloaded, so the list is meant to be
     * ordered by start.
     */
    public static final class Segment {

        public int start;
        public int end;

        public Segment(int start, int end) {
            this.start = start;
            this.end = end;
        }

    }

    /**
     * The caller's listener. The constructor registers a separate forwarding listener on the
     * superclass, and each dispatch method null-checks this one before calling it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    private int trackColorDownloadedRead;
    private int trackColorDownloadedUnread;
    private int trackColorNotDownloadedReadOnline;
    private int trackColorNotDownloadedReadOffline;
    private int trackColorNotDownloadedUnreadOnline;
    private int trackColorNotDownloadedUnreadOffline;
    private int thumbColor;
    private int thumbOutlineColor;
    private int breadcrumbColor;
    private int breadcrumbTextColor;

    /**
     * Pixel sizes. Defaults are already multiplied by density (text size by scaledDensity) in the
     * constructor.
     */
    private float trackHeight;
    private float horizontalMargin;
    private float stripeWidth;
    private float thumbSize;
    private float thumbOutlineWidth;
    private float breadcrumbSize;
    private float breadcrumbTextSize;
    private float labelOffset;
    /**
     * Largest horizontal distance in pixels between a touch and a breadcrumb's x for
     * selectBreadcrumbAt to snap to that breadcrumb.
     */
    private float touchTolerance;

    private Paint trackPaintDownloadedRead;
    private Paint trackPaintDownloadedUnread;
    private Paint trackPaintNotDownloadedReadOnline;
    private Paint trackPaintNotDownloadedReadOffline;
    private Paint trackPaintNotDownloadedUnreadOnline;
    private Paint trackPaintNotDownloadedUnreadOffline;
    private Paint thumbPaint;
    private Paint thumbOutlinePaint;
    private Paint breadcrumbPaint;
    private Paint breadcrumbTextPaint;

    /**
     * Kept as the caller passed it. onDraw sorts a copy, so this list's order is left alone.
     */
    private List<Breadcrumb> breadcrumbs;
    /**
     * Null or empty means the whole track is drawn as not downloaded.
     */
    private List<Segment> bufferedSegments = null;
    private boolean offline = false;

    public BookSeekBarView(Context context) {
        this(context, null);
    }

    public BookSeekBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);

        // scaledDensity also includes the user's font scale, so only the label text size follows
        // that setting.
        float density = context.getResources().getDisplayMetrics().density;
        float fontDensity = context.getResources().getDisplayMetrics().scaledDensity;

        // The numeric arguments are indexes into the styleable array, and each getter returns its
        // second argument when the attribute is unset. recycle in the finally block returns the
        // array even if a lookup throws.
        TypedArray array = context.getTheme().obtainStyledAttributes(
                attributeSet, ResourceIds.Styleable.BookSeekBarView, 0, 0);
        try {
            trackHeight = array.getDimension(18,
                    4 * density);
            horizontalMargin = array.getDimension(17,
                    25 * density);
            trackColorDownloadedRead = array.getColor(10,
                    0xff1e78ba);
            trackColorDownloadedUnread = array.getColor(11,
                    0xff000000);
            trackColorNotDownloadedReadOnline = array.getColor(13,
                    0xff1e78ba);
            // Read but not applied; the offline read color always uses the default.
            array.getColor(12,
                    0xffafcfe5);
            trackColorNotDownloadedUnreadOnline = array.getColor(15,
                    0xffc0c0c0);
            trackColorNotDownloadedUnreadOffline = array.getColor(14,
                    0xffe1e1e1);
            stripeWidth = array.getDimension(16,
                    2 * density);
            thumbSize = array.getDimension(9,
                    18 * density);
            thumbColor = array.getColor(6,
                    0xffffffff);
            thumbOutlineWidth = array.getDimension(8,
                    1 * density);
            thumbOutlineColor = array.getColor(7,
                    0xff1e78ba);
            breadcrumbSize = array.getDimension(2,
                    8 * density);
            breadcrumbColor = array.getColor(0,
                    0xff000000);
            breadcrumbTextSize = array.getDimension(1,
                    12 * fontDensity);
            breadcrumbTextColor = array.getColor(3,
                    0xff9b9b9b);
            labelOffset = array.getDimension(4,
                    8 * density);
            touchTolerance = array.getDimension(5,
                    20 * density);
        } finally {
            array.recycle();
        }

        // These calls build every Paint from the values just read. Without them the paint fields
        // would stay null when onDraw runs. The outline and label text paints are built through
        // their update methods directly.
        setTrackColorDownloadedRead(trackColorDownloadedRead);
        setTrackColorDownloadedUnread(trackColorDownloadedUnread);
        setTrackColorNotDownloadedReadOnline(trackColorNotDownloadedReadOnline);
        setTrackColorNotDownloadedReadOffline(0xffafcfe5);
        setTrackColorNotDownloadedUnreadOnline(trackColorNotDownloadedUnreadOnline);
        setTrackColorNotDownloadedUnreadOffline(trackColorNotDownloadedUnreadOffline);
        setThumbColor(thumbColor);
        updateThumbOutlinePaint();
        setBreadcrumbColor(breadcrumbColor);
        updateBreadcrumbTextPaint();
        // Each side is padded by the margin plus half the thumb: at defaults with density 1, 25 +
        // 18 / 2 = 34 px. Drawing uses horizontalMargin through progressToX, not this padding.
        setPadding((int) (horizontalMargin + thumbSize / 2), 0, (int) (horizontalMargin + thumbSize / 2), 0);

        // Registered on the superclass; the overridden setter only stores the listener this one
        // forwards to
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dispatchProgressChanged(progress, fromUser);
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                dispatchStartTrackingTouch();
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                dispatchStopTrackingTouch();
            }

        });
    }

    /**
     * Spreads 0..getMax() across the width minus a margin on each side. Example: max 100, width
     * 1000, margin 25, so progress 50 gives 25 + 0.5 × 950 = 500. With getMax() of 0 the float
     * division yields NaN or infinity.
     */
    private float progressToX(int progress) {
        return horizontalMargin + progress / (float) getMax() * (getWidth() - 2 * horizontalMargin);
    }

    /**
     * A fresh centred Paint makes each label's x its centre. drawBreadcrumbLabels relies on this
     * when it takes a label's edges as x ± width / 2.
     */
    private void updateBreadcrumbTextPaint() {
        breadcrumbTextPaint = new Paint();
        breadcrumbTextPaint.setColor(breadcrumbTextColor);
        breadcrumbTextPaint.setTextAlign(Paint.Align.CENTER);
        breadcrumbTextPaint.setTextSize(breadcrumbTextSize);

        invalidate();
    }

    /**
     * Stroke style paints only a ring of thumbOutlineWidth. onDraw draws this ring over the filled
     * thumb.
     */
    private void updateThumbOutlinePaint() {
        thumbOutlinePaint = new Paint();
        thumbOutlinePaint.setStyle(Paint.Style.STROKE);
        thumbOutlinePaint.setColor(thumbOutlineColor);
        thumbOutlinePaint.setStrokeWidth(thumbOutlineWidth);
        thumbOutlinePaint.setAntiAlias(true);

        invalidate();
    }

    /**
     * Reports this view as the source. onTouchEvent also calls it directly, with fromUser true,
     * when a move snaps to a breadcrumb.
     */
    private void dispatchProgressChanged(int progress, boolean fromUser) {
        if (seekBarChangeListener != null) {
            seekBarChangeListener.onProgressChanged(this, progress, fromUser);
        }
    }

    /**
     * Splits a range at the current progress: the part before it uses a read paint and the rest an
     * unread paint. Example with progress 50: range 20..80 draws 20..50 read and 50..80 unread,
     * 60..80 is all unread, and 10..50 is all read. Empty or reversed ranges draw nothing.
     */
    private void drawTrack(Canvas canvas, int start, int end, boolean downloaded) {
        if (start >= end) {
            return;
        }

        boolean read;
        if (end <= getProgress()) {
            read = true;
        } else if (getProgress() > start) {
            drawTrackRange(canvas, start, getProgress(), downloaded, true);
            drawTrackRange(canvas, getProgress(), end, downloaded, false);
            return;
        } else {
            read = false;
        }
        drawTrackRange(canvas, start, end, downloaded, read);
    }

    /**
     * Downloaded ranges ignore the offline flag. Not-downloaded ranges pick one of four paints by
     * read state and offline state.
     */
    private void drawTrackRange(Canvas canvas, int start, int end, boolean downloaded,
            boolean read) {
        Paint paint;
        if (downloaded) {
            if (read) {
                paint = trackPaintDownloadedRead;
            } else {
                paint = trackPaintDownloadedUnread;
            }
        } else {
            if (read) {
                if (offline) {
                    paint = trackPaintNotDownloadedReadOffline;
                } else {
                    paint = trackPaintNotDownloadedReadOnline;
                }
            } else {
                if (offline) {
                    paint = trackPaintNotDownloadedUnreadOffline;
                } else {
                    paint = trackPaintNotDownloadedUnreadOnline;
                }
            }
        }

        float left = progressToX(start);
        float right = progressToX(end);
        // The bar is centred vertically and is trackHeight tall.
        float top = getHeight() / 2.0F - trackHeight / 2;
        float bottom = getHeight() / 2.0F + trackHeight / 2;
        // Offline, not-downloaded ranges are filled with slanted stripes instead of a solid bar.
        if (offline && !downloaded) {
            // Stripes repeat every 2 × stripeWidth px counted from x = 0, so their phase follows
            // the view, not the range. Each stripe's bottom is shifted left by the track height,
            // so endIndex reaches that far past right to catch stripes leaning into the range.
            // Example: left 100, right 140, stripe 2, height 4 gives indexes 25 to 36, that is x
            // from 100 to 144.
            int startIndex = (int) Math.floor((left + stripeWidth) / (stripeWidth * 2));
            int endIndex = (int) Math.floor((right + (bottom - top)) / (stripeWidth * 2));

            // The clip trims stripe parts outside the range so neighbouring ranges are not painted
            // over. restore removes it again.
            canvas.save();
            canvas.clipRect(left, top, right, bottom);

            for (int i = startIndex; i <= endIndex; i++) {
                float x = i * (stripeWidth * 2);
                // A parallelogram: the top edge runs from x to x + stripeWidth, and the bottom
                // edge has the same length moved left by the track height, giving a 45-degree
                // slant.
                Path path = new Path();
                path.moveTo(x, top);
                path.lineTo(x + stripeWidth, top);
                path.lineTo(x + stripeWidth - (bottom - top), bottom);
                path.lineTo(x - (bottom - top), bottom);
                path.close();
                canvas.drawPath(path, paint);
            }

            canvas.restore();
        } else {
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    /**
     * Draws one dot per breadcrumb passed in, labelled or not, on the track's centre line.
     */
    private void drawBreadcrumbDots(Canvas canvas, List<Breadcrumb> unlabeledBreadcrumbs) {
        Iterator iterator = unlabeledBreadcrumbs.iterator();
        while (iterator.hasNext()) {
            Breadcrumb breadcrumb = (Breadcrumb) iterator.next();
            canvas.drawCircle(progressToX(breadcrumb.position), getHeight() / 2.0F,
                    breadcrumbSize / 2, breadcrumbPaint);
        }
    }

    /**
     * Works in three passes: measure every label, choose above or below for each, then nudge the
     * outer labels when there are exactly three. Expects the list sorted by position, as onDraw
     * supplies it.
     */
    private void drawBreadcrumbLabels(Canvas canvas, List<Breadcrumb> labeledBreadcrumbs) {
        List breadcrumbLabelWidths = new ArrayList(labeledBreadcrumbs.size());
        Iterator iterator = labeledBreadcrumbs.iterator();
        while (iterator.hasNext()) {
            Breadcrumb breadcrumb = (Breadcrumb) iterator.next();
            breadcrumbLabelWidths.add(breadcrumbTextPaint.measureText(breadcrumb.label));
        }

        // True means the label goes below the track. The first label is always below. Each later
        // one goes above only when it overlaps its left neighbour and that neighbour is below;
        // otherwise it goes below. Example: three labels, each overlapping the previous one, end
        // up below, above, below.
        List flippedBreadcrumbs = new ArrayList();
        flippedBreadcrumbs.add(true);
        if (labeledBreadcrumbs.size() > 1) {
            for (int i = 1; i < labeledBreadcrumbs.size(); i++) {
                Breadcrumb breadcrumb1 = (Breadcrumb) labeledBreadcrumbs.get(i - 1);
                Breadcrumb breadcrumb2 = (Breadcrumb) labeledBreadcrumbs.get(i);

                float edge1 = progressToX(breadcrumb1.position) +
                        (Float) breadcrumbLabelWidths.get(i - 1) / 2;
                float edge2 = progressToX(breadcrumb2.position) -
                        (Float) breadcrumbLabelWidths.get(i) / 2;
                // Labels are centred on their x, so two overlap when the right one's left edge is
                // at or before the left one's right edge.
                boolean breadcrumbOverlaps = edge2 <= edge1;
                boolean previousFlipped = (Boolean) flippedBreadcrumbs.get(i - 1);
                flippedBreadcrumbs.add(!(breadcrumbOverlaps && previousFlipped));
            }
        }

        float edgeAdjust1 = 0;
        float edgeAdjust2 = 0;
        // With three labels, the first and third can sit on the same side and still collide. Then
        // the first moves left and the third right by half the overlap each. Example: edge1 300
        // and edge2 260 give shifts of -20 and +20.
        if (labeledBreadcrumbs.size() == 3) {
            float edge1 = progressToX(((Breadcrumb) labeledBreadcrumbs.get(0)).position) +
                    (Float) breadcrumbLabelWidths.get(0) / 2;
            float edge2 = progressToX(((Breadcrumb) labeledBreadcrumbs.get(2)).position) -
                    (Float) breadcrumbLabelWidths.get(2) / 2;
            // The list holds values boxed by Boolean.valueOf, which returns one of two shared
            // instances, so == compares the values here.
            if (edge2 <= edge1 && flippedBreadcrumbs.get(0) == flippedBreadcrumbs.get(2)) {
                edgeAdjust1 = -(edge1 - edge2) / 2;
                edgeAdjust2 = (edge1 - edge2) / 2;
            }
        }

        for (int i = 0; i < labeledBreadcrumbs.size(); i++) {
            Breadcrumb breadcrumb = (Breadcrumb) labeledBreadcrumbs.get(i);

            // Labelled breadcrumbs get their dot drawn again here, over the one from
            // drawBreadcrumbDots.
            canvas.drawCircle(progressToX(breadcrumb.position), getHeight() / 2.0F, breadcrumbSize / 2,
                    breadcrumbPaint);
            // Below the track, the baseline sits labelOffset plus one text size under the centre,
            // so the text clears the track. Above, it sits labelOffset over the centre. The edge
            // adjustments apply only to the first and last labels and are non-zero only in the
            // three-label case.
            canvas.drawText(breadcrumb.label,
                    progressToX(breadcrumb.position) +
                            (i == 0 ? edgeAdjust1 : 0) +
                            (i == labeledBreadcrumbs.size() - 1 ? edgeAdjust2 : 0),
                    (Boolean) flippedBreadcrumbs.get(i) ?
                            getHeight() / 2.0F + labelOffset + breadcrumbTextSize :
                            getHeight() / 2.0F - labelOffset,
                    breadcrumbTextPaint);
        }
    }

    /**
     * Finds the breadcrumb whose x is nearest touchPosition and within touchTolerance, then moves
     * progress to its position. -1 marks that none was found yet. On equal distances the earlier
     * breadcrumb in the list is kept, because the test is strict. Returns false and leaves
     * progress unchanged when breadcrumbs is null or none is in range.
     */
    private boolean selectBreadcrumbAt(float touchPosition) {
        int breadcrumbProgress = -1;
        float breadcrumbDistance = 0;
        if (breadcrumbs != null) {
            Iterator iterator = breadcrumbs.iterator();
            while (iterator.hasNext()) {
                Breadcrumb breadcrumb = (Breadcrumb) iterator.next();
                float distance = Math.abs(progressToX(breadcrumb.position)
                        - touchPosition);
                boolean closest = breadcrumbProgress == -1 || distance < breadcrumbDistance;
                if (distance < touchTolerance && closest) {
                    breadcrumbProgress = breadcrumb.position;
                    breadcrumbDistance = distance;
                }
            }
        }

        if (breadcrumbProgress != -1) {
            setProgress(breadcrumbProgress);
            return true;
        } else {
            return false;
        }
    }

    private void dispatchStartTrackingTouch() {
        if (seekBarChangeListener != null) {
            seekBarChangeListener.onStartTrackingTouch(this);
        }
    }

    private void dispatchStopTrackingTouch() {
        if (seekBarChangeListener != null) {
            seekBarChangeListener.onStopTrackingTouch(this);
        }
    }

    public int getBreadcrumbColor() {
        return breadcrumbColor;
    }

    public int getBreadcrumbTextColor() {
        return breadcrumbTextColor;
    }

    public List<Breadcrumb> getBreadcrumbs() {
        return breadcrumbs;
    }

    public List<Segment> getBufferedSegments() {
        return bufferedSegments;
    }

    public int getThumbColor() {
        return thumbColor;
    }

    public int getThumbOutlineColor() {
        return thumbOutlineColor;
    }

    public float getThumbOutlineWidth() {
        return thumbOutlineWidth;
    }

    /**
     * The thumb centre's x for the current progress, in this view's coordinates.
     */
    public float getThumbX() {
        return progressToX(getProgress());
    }

    public int getTrackColorDownloadedRead() {
        return trackColorDownloadedRead;
    }

    public int getTrackColorDownloadedUnread() {
        return trackColorDownloadedUnread;
    }

    public int getTrackColorNotDownloadedReadOffline() {
        return trackColorNotDownloadedReadOffline;
    }

    public int getTrackColorNotDownloadedReadOnline() {
        return trackColorNotDownloadedReadOnline;
    }

    public int getTrackColorNotDownloadedUnreadOffline() {
        return trackColorNotDownloadedUnreadOffline;
    }

    public int getTrackColorNotDownloadedUnreadOnline() {
        return trackColorNotDownloadedUnreadOnline;
    }

    /**
     * Draw order sets the stacking: the track first, then breadcrumb dots and labels over it, then
     * the thumb on top.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without segments, the whole range is drawn as not downloaded. Example with segments, max
        // 100, segments 10..30 and 50..60: 0..10 not downloaded, 10..30 downloaded, 30..50 not
        // downloaded, 50..60 downloaded, 60..100 not downloaded.
        if (CollectionUtils.isEmpty(bufferedSegments)) {
            drawTrack(canvas, 0, getMax(), false);
        } else {
            for (int i = 0; i < bufferedSegments.size(); i++) {
                Segment segment1 = (Segment) bufferedSegments.get(i);
                int segment1Start;
                if (i == 0) {
                    segment1Start = 0;
                } else {
                    segment1Start = ((Segment) bufferedSegments.get(i - 1)).end;
                }
                drawTrack(canvas, segment1Start, segment1.start, false);
                drawTrack(canvas, segment1.start, segment1.end, true);
            }
            drawTrack(canvas,
                    ((Segment) bufferedSegments.get(bufferedSegments.size() - 1)).end,
                    getMax(),
                    false);
        }

        if (!CollectionUtils.isEmpty(breadcrumbs)) {
            // Sorting a copy keeps the caller's list order unchanged.
            List sortedBreadcrumbs = new ArrayList(breadcrumbs);
            Collections.sort(sortedBreadcrumbs);
            List labeledBreadcrumbs = new ArrayList();
            Iterator iterator = sortedBreadcrumbs.iterator();
            while (iterator.hasNext()) {
                Breadcrumb breadcrumb = (Breadcrumb) iterator.next();
                if (!StringUtils2.isEmpty(breadcrumb.label)) {
                    labeledBreadcrumbs.add(breadcrumb);
                }
            }
            drawBreadcrumbDots(canvas, sortedBreadcrumbs);
            drawBreadcrumbLabels(canvas, labeledBreadcrumbs);
        }

        // A filled disc and then a ring at the same centre, so the outline stays visible over the
        // fill.
        canvas.drawCircle(progressToX(getProgress()), getHeight() / 2.0F, thumbSize / 2, thumbPaint);
        canvas.drawCircle(progressToX(getProgress()), getHeight() / 2.0F, thumbSize / 2, thumbOutlinePaint);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Leaves room for a text line and an offset both above and below the track: at defaults
        // with density and font scale 1, 12 + 8 + 4 + 8 + 12 = 44 px. The height ignores
        // heightMeasureSpec, while the width takes the default size for the parent's spec.
        int height = (int) Math.ceil(breadcrumbTextSize + labelOffset + trackHeight + labelOffset
                + breadcrumbTextSize);

        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = false;

        // Action codes 0, 2 and 1 are MotionEvent ACTION_DOWN, ACTION_MOVE and ACTION_UP. A down
        // or move near a breadcrumb snaps to it and reports start, or a user progress change, here
        // instead of passing the event to super.
        if (motionEvent.getAction() == 0 && selectBreadcrumbAt(motionEvent.getX())) {
            handled = true;
            dispatchStartTrackingTouch();
        }
        if (motionEvent.getAction() == 2 && selectBreadcrumbAt(motionEvent.getX())) {
            handled = true;
            dispatchProgressChanged(getProgress(), true);
        }
        // On up, the logger records a breadcrumb use if the touch is near one, otherwise a seek
        // bar use. In the second case the event still goes on to super.
        if (motionEvent.getAction() == 1) {
            if (selectBreadcrumbAt(motionEvent.getX())) {
                handled = true;
                ReadingStreamsLogger.getInstance(getContext()).recordAction(
                        ReadingStreamsLogger.Screen.CONTROLS,
                        ReadingStreamsLogger.ActionEvent.BREADCRUMB_USE);
                dispatchStopTrackingTouch();
            } else {
                ReadingStreamsLogger.getInstance(getContext()).recordAction(
                        ReadingStreamsLogger.Screen.CONTROLS,
                        ReadingStreamsLogger.ActionEvent.SEEKBAR_USE);
            }
        }
        // Touches not near a breadcrumb get the normal SeekBar dragging behaviour.
        if (!handled) {
            return super.onTouchEvent(motionEvent);
        }
        return true;
    }

    public void setBreadcrumbColor(int color) {
        breadcrumbColor = color;

        breadcrumbPaint = new Paint();
        breadcrumbPaint.setColor(breadcrumbColor);
        breadcrumbPaint.setAntiAlias(true);

        invalidate();
    }

    public void setBreadcrumbTextColor(int color) {
        breadcrumbTextColor = color;

        updateBreadcrumbTextPaint();
    }

    /**
     * The list is stored as given, so later changes to it show up on the next draw.
     */
    public void setBreadcrumbs(List<Breadcrumb> list) {
        breadcrumbs = list;

        invalidate();
    }

    public void setBufferedSegments(List<Segment> list) {
        bufferedSegments = list;

        invalidate();
    }

    /**
     * Affects only not-downloaded ranges: it switches their read and unread paints and turns
     * striping on or off.
     */
    public void setOffline(boolean offlineMode) {
        offline = offlineMode;

        invalidate();
    }

    /**
     * Does not call super. The forwarding listener registered in the constructor stays in place,
     * so this only changes where events are forwarded.
     */
    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBarChangeListener = listener;
    }

    public void setThumbColor(int color) {
        thumbColor = color;

        thumbPaint = new Paint();
        thumbPaint.setColor(thumbColor);
        thumbPaint.setAntiAlias(true);

        invalidate();
    }

    public void setThumbOutlineColor(int color) {
        thumbOutlineColor = color;

        updateThumbOutlinePaint();
    }

    public void setThumbOutlineWidth(float width) {
        thumbOutlineWidth = width;

        updateThumbOutlinePaint();
    }

    /**
     * Each track colour setter stores the colour, replaces its Paint and invalidates.
     * drawTrackRange reads the paint, not the int field.
     */
    public void setTrackColorDownloadedRead(int color) {
        trackColorDownloadedRead = color;

        trackPaintDownloadedRead = new Paint();
        trackPaintDownloadedRead.setColor(trackColorDownloadedRead);

        invalidate();
    }

    public void setTrackColorDownloadedUnread(int color) {
        trackColorDownloadedUnread = color;

        trackPaintDownloadedUnread = new Paint();
        trackPaintDownloadedUnread.setColor(trackColorDownloadedUnread);

        invalidate();
    }

    public void setTrackColorNotDownloadedReadOffline(int color) {
        trackColorNotDownloadedReadOffline = color;

        trackPaintNotDownloadedReadOffline = new Paint();
        trackPaintNotDownloadedReadOffline.setColor(trackColorNotDownloadedReadOffline);

        invalidate();
    }

    public void setTrackColorNotDownloadedReadOnline(int color) {
        trackColorNotDownloadedReadOnline = color;

        trackPaintNotDownloadedReadOnline = new Paint();
        trackPaintNotDownloadedReadOnline.setColor(trackColorNotDownloadedReadOnline);

        invalidate();
    }

    public void setTrackColorNotDownloadedUnreadOffline(int color) {
        trackColorNotDownloadedUnreadOffline = color;

        trackPaintNotDownloadedUnreadOffline = new Paint();
        trackPaintNotDownloadedUnreadOffline.setColor(trackColorNotDownloadedUnreadOffline);

        invalidate();
    }

    public void setTrackColorNotDownloadedUnreadOnline(int color) {
        trackColorNotDownloadedUnreadOnline = color;

        trackPaintNotDownloadedUnreadOnline = new Paint();
        trackPaintNotDownloadedUnreadOnline.setColor(trackColorNotDownloadedUnreadOnline);

        invalidate();
    }

}
