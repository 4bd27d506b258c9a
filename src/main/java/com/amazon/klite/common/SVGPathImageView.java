/*
 * Custom view that draws a vector icon from an XML resource of path data. The constructor reads
 * the resource id, color and scale from styled attributes and parses the resource into Paths
 * scaled by scale times screen density. onDraw fills each path with its own color when the source
 * gave one, and otherwise with the shared paint. Changing the resource or scale reparses the
 * paths, changing the color only updates the shared paint, and each setter redraws the view.
 */
package com.amazon.klite.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.PathParser;
import unnamed.PathSegment;
import unnamed.ResourceIds;
import unnamed.SvgParseException;
import unnamed.SvgPath;

/**
 * A view that draws svg path vector icons
 */
public class SVGPathImageView extends View {

    /**
     * The resource ID of the path list
     */
    private int resourceId;

    /**
     * The color to paint the svg path vector
     */
    private int color;

    /**
     * The icon scale
     */
    private float scale;

    /**
     * Default paint
     */
    private Paint paint;

    /**
     * List of paths to draw
     */
    private List<PathEntry> paths;


    final class PathEntry {
        public Path path;
        public Paint paint;

    }

    public SVGPathImageView(final Context context) {
        this(context, null);
    }

    public SVGPathImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // The indices 0, 1 and 2 read color, resource and scale and must match the attribute order
        // in that styleable. recycle sits in finally so the array is returned even if a read
        // throws.
        final TypedArray styledAttrs = context.getTheme()
                .obtainStyledAttributes(attrs, ResourceIds.Styleable.SVGPathImageView, 0, 0);
        try {
            resourceId = styledAttrs.getResourceId(1, 0);
            color = styledAttrs.getColor(0, Color.BLACK);
            scale = styledAttrs.getFloat(2, 1.0f);
        } finally {
            styledAttrs.recycle();
        }

        // Paths load before paint exists, which works because loadPaths builds only per-path
        // paints.
        reloadPaths();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
    }


    /**
     * On a parse error it logs and returns the entries built so far, so an icon may be drawn
     * partly or not at all.
     */
    private List<PathEntry> loadPaths(final int id, final float iconScale) {
        final List<PathEntry> newPathEntries = new ArrayList<>();
        final float density = getContext().getResources().getDisplayMetrics().density;
        // For example, scale 1.5 on a density-2 screen gives a factor of 3, moving a path point at
        // (10, 4) to (30, 12).
        final float scale = iconScale * density;

        // Scale for the density of the screen
        final Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        try (XmlResourceParser parser = getContext().getResources().getXml(id)) {
            // Parse the SVG path
            for (final SvgPath svgPath : PathParser.parsePathData(parser)) {
                // Create a scaled path
                final Path path = new Path();
                PointF firstPoint = null;
                for (final PathSegment segment : svgPath.segments) {
                    // Each segment receives the point returned by the one before, starting from
                    // null, and adds its own drawing to the path.
                    firstPoint = segment.apply(firstPoint, path);
                }
                path.transform(matrix);

                // Create the paint
                Paint pathPaint = null;
                if (svgPath.fillColor != null) {
                    pathPaint = new Paint();
                    pathPaint.setStyle(Paint.Style.FILL);
                    pathPaint.setColor(svgPath.fillColor);
                    pathPaint.setAntiAlias(true);
                }

                // Store the new path entry
                final PathEntry pathEntry = new PathEntry();
                pathEntry.path = path;
                pathEntry.paint = pathPaint;
                newPathEntries.add(pathEntry);
            }
        } catch (final IOException | XmlPullParserException | SvgParseException e) {
            Log.w("SVGPathImageView", "Error loading or parsing SVG path. Nothing will be drawn.", e);
        }

        return newPathEntries;
    }

    private void reloadPaths() {
        // A resource id of 0 means no icon: paths stays null and onDraw draws nothing.
        paths = (resourceId == 0) ? null : loadPaths(resourceId, scale);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (paths != null) {
            for (PathEntry pathEntry : paths) {
                Paint p = pathEntry.paint != null ? pathEntry.paint : paint;
                canvas.drawPath(pathEntry.path, p);
            }
        }
    }

    /**
     * Only the shared paint changes, so paths with their own fill color keep that color.
     */
    public void setColor(final int theColor) {
        this.color = theColor;
        paint.setColor(theColor);
        invalidate();
    }

    public void setImageResource(final int resource) {
        resourceId = resource;
        reloadPaths();
        invalidate();
    }

    public void setScale(final float theScale) {
        scale = theScale;
        reloadPaths();
        invalidate();
    }
}
