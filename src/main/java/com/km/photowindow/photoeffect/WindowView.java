/*
 * Shows a bitmap fitted inside the view with a chain of nested shapes over it, each shape half the
 * size of the one before it, and each drawn clipped to its own outline and to every earlier one.
 * It can also animate an endless zoom through that chain and export one loop of the zoom as a GIF.
 * The view has two modes, and the mode is simply whichever shape list is non-null.
 * setSourceBitmap, refreshPolygons and onSizeChanged build four-corner quads, while setEffect
 * builds outlines from ShapePathFactory; when both lists exist, the rect list wins in drawing,
 * touch and export. Touch edits only the first shape, and its position relative to the image is
 * then copied down the chain. The scale levels are shared between the live animation and the
 * export, and an export resets them.
 */
package com.km.photowindow.photoeffect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.km.photowindow.R;
import com.km.photowindow.gif.GifEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WindowView extends View {

    private float progress = 0;
    private Bitmap sourceBitmap;
    /**
     * Always the first element of polygonShapes once that list is built. Touch edits only this
     * quad, and updatePolygonPoints copies its layout to the other quads.
     */
    private QuadSelection selectedPolygon;
    private List<QuadSelection> polygonShapes;
    /**
     * Always the first element of rectShapes once that list is built. handleRectTouch moves or
     * scales only this shape, and updateRectPath repositions the rest.
     */
    private PathClip selectedRect;
    private List<PathClip> rectShapes;
    /**
     * Set on a down that lands in the central half of the selected shape. Both touch handlers
     * share this flag.
     */
    private boolean dragging;
    /**
     * Set on a down inside the square of side touchRadius centred on the selected rect's
     * bottom-right corner. Only the next down clears it.
     */
    private boolean resizing;

    private Paint fillPaint;
    private Paint strokePaint;

    private Context context;
    /**
     * Where the bitmap sits in view coordinates, taken from fitBitmapToRect. Any move that would
     * take a shape outside this area is undone, and shape positions are measured as fractions of
     * it.
     */
    private RectF imageBounds;

    private boolean animating = false;
    int counter = 0;

    private List<Float> floatHistory = new ArrayList<>();

    /**
     * A mutable holder, so that advanceScaleLevels can grow each level in place without rebuilding
     * the list.
     */
    private class ScaleLevel {
        public float scale;
    }

    /**
     * Ordered from largest to smallest. The live animation and both export loops all read and
     * advance this single list.
     */
    private ArrayList<ScaleLevel> scaleLevels;
    /**
     * The smallest level made by initScaleLevels. It is appended whenever the largest level is
     * retired, so the list keeps a constant length.
     */
    private float lastScale;
    private Bitmap watermarkBitmap;

    public WindowView(Context context) {
        super(context);
        this.context = context;
    }

    public WindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public WindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public WindowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Scales about the source's own centre, then shifts the result by fractions of the source's
     * size. For example, source (0,0,100,200) at scale 0.5 with zero offsets gives (25,50,75,150).
     */
    private RectF scaledRect(RectF source, float offsetRatioX, float offsetRatioY, float scale) {
        RectF result = new RectF(source);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale, source.centerX(), source.centerY());
        matrix.mapRect(result);
        result.offset(source.width() * offsetRatioX, source.height() * offsetRatioY);
        return result;
    }

    /**
     * Gives the largest rect with the bitmap's aspect that fits inside rect, centred in it. For
     * example, a 1080x1920 view and a 2000x1000 bitmap give a ratio of 0.5, so w=1080 and h=540.
     * That fits, and offsetTo(540-540, 960-270) yields (0,690,1080,1230).
     */
    private RectF fitBitmapToRect(RectF rect, Bitmap bitmap) {
        float bitmapAspectRatio = (float) bitmap.getHeight() / bitmap.getWidth();
        float w = rect.width();
        float h = w * bitmapAspectRatio;
        if (h > rect.height()) {
            h = rect.height();
            w = h / bitmapAspectRatio;
        }
        RectF result = new RectF(0, 0, w, h);
        result.offsetTo(rect.centerX() - result.centerX(), rect.centerY() - result.centerY());
        return result;
    }

    /**
     * Finger position at the previous event. Each move applies only the delta since then.
     */
    float downX, downY;
    /**
     * The point findTouchedCorner returned on down, or null when the down missed every corner.
     * When non-null it is handled before dragging.
     */
    PointF touchPoint;

    /**
     * Builds quad mode from scratch and records imageBounds. The view must already have its size,
     * because the quads are derived from getWidth and getHeight.
     */
    private void initPolygonShapes() {

        selectedPolygon = null;
        polygonShapes = new ArrayList<>();
        RectF c = fitBitmapToRect(new RectF(0, 0, getWidth(), getHeight()), sourceBitmap);
        Log.e("view w h", getWidth() + " " + getHeight());
        imageBounds = c;

        // A touch radius of 10 density-independent pixels; for example, 30 px at density 3.
        float r = getResources().getDisplayMetrics().density * 10;
        // f only counts passes: 50, 25, 12.5, 6.25, 3.125 and 1.5625 give six. Each pass halves c
        // about its centre, so the six quads are nested and all centred on the image.
        for (float f = 50.0f; f >= 1.0f; f /= 2.0f) {
            c = scaledRect(c, 0, 0, 0.5f);
            QuadSelection p = new QuadSelection();
            p.setCorners(new PointF(c.left, c.top), new PointF(c.right, c.top), new PointF(c.right, c.bottom), new PointF(c.left, c.bottom));
            p.setTouchRadius((int) r);
            polygonShapes.add(p);

            // The first and largest quad becomes the one the user edits.
            if (selectedPolygon == null) {
                selectedPolygon = p;
            }
        }

    }

    /**
     * Turns each corner of the selected quad into a fraction of imageBounds. For example, if
     * cornerA sits 25% across the image, a1 is 0.25. It then places every later quad's corners at
     * those same fractions inside the bounds of the quad before it.
     */
    private void updatePolygonPoints() {
        float a1 = (selectedPolygon.cornerA.x - imageBounds.left) / imageBounds.width();
        float a2 = (selectedPolygon.cornerA.y - imageBounds.top) / imageBounds.height();

        float b1 = (selectedPolygon.cornerB.x - imageBounds.left) / imageBounds.width();
        float b2 = (selectedPolygon.cornerB.y - imageBounds.top) / imageBounds.height();

        float c1 = (selectedPolygon.cornerC.x - imageBounds.left) / imageBounds.width();
        float c2 = (selectedPolygon.cornerC.y - imageBounds.top) / imageBounds.height();

        float d1 = (selectedPolygon.cornerD.x - imageBounds.left) / imageBounds.width();
        float d2 = (selectedPolygon.cornerD.y - imageBounds.top) / imageBounds.height();

        Log.e("scale", a1 + " " + a2 + " " + b1 + " " + b2 + " " + c1 + " " + c2 + " " + d1 + " " + d2 + " ");

        // The loop runs in index order, so each quad is set from its predecessor and the
        // selection's shape repeats at every level of nesting.
        for (int i = 1; i < polygonShapes.size(); ++i) {
            QuadSelection current = polygonShapes.get(i - 1);
            QuadSelection next = polygonShapes.get(i);


            PointF pa = new PointF(current.getBounds().left + current.getBounds().width() * a1,
                    current.getBounds().top + current.getBounds().height() * a2);
            PointF pb = new PointF(current.getBounds().left + current.getBounds().width() * b1,
                    current.getBounds().top + current.getBounds().height() * b2);
            PointF pc = new PointF(current.getBounds().left + current.getBounds().width() * c1,
                    current.getBounds().top + current.getBounds().height() * c2);
            PointF pd = new PointF(current.getBounds().left + current.getBounds().width() * d1,
                    current.getBounds().top + current.getBounds().height() * d2);

            next.setCorners(pa, pb, pc, pd);
        }
    }

    /**
     * Measures the selected rect's top-left as a fraction of imageBounds and moves each later
     * shape so that its top-left sits at the same fraction of the previous shape's bounds.
     */
    private void updateRectPath() {
        float a1 = (selectedRect.getBounds().left - imageBounds.left) / imageBounds.width();
        float a2 = (selectedRect.getBounds().top - imageBounds.top) / imageBounds.height();

        float b1 = (selectedRect.getBounds().right - imageBounds.left) / imageBounds.width();
        float b2 = (selectedRect.getBounds().top - imageBounds.top) / imageBounds.height();

        float c1 = (selectedRect.getBounds().right - imageBounds.left) / imageBounds.width();
        float c2 = (selectedRect.getBounds().bottom - imageBounds.top) / imageBounds.height();

        float d1 = (selectedRect.getBounds().left - imageBounds.left) / imageBounds.width();
        float d2 = (selectedRect.getBounds().bottom - imageBounds.top) / imageBounds.height();

        Log.e("scale", a1 + " " + a2 + " " + b1 + " " + b2 + " " + c1 + " " + c2 + " " + d1 + " " + d2 + " ");

        for (int i = 1; i < rectShapes.size(); ++i) {
            PathClip previous = rectShapes.get(i - 1);
            PathClip next = rectShapes.get(i);

            Path outline = next.getOutline();
            float newLeft = previous.getBounds().left + previous.getBounds().width() * a1;
            float newTop = previous.getBounds().top + previous.getBounds().height() * a2;
            // The outline is only offset, never scaled, so each shape keeps its own size and only
            // its position follows the selection. recomputeBounds then runs before the next pass
            // reads this shape's bounds.
            outline.offset(newLeft - next.getBounds().left, newTop - next.getBounds().top);
            next.recomputeBounds();
        }
    }

    /**
     * Down picks either a corner to reshape or the centre area to drag. Move applies the per-event
     * delta and undoes it when the result breaks a rule. Up clears both modes. Only these three
     * actions are handled.
     */
    private void handlePolygonTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchPoint = selectedPolygon.findTouchedCorner(event);

                // The drag area is the bounds halved about their centre. For example, bounds
                // 200x100 give a central 100x50 box. A down outside it that also misses every
                // corner does nothing.
                RectF dragArea = new RectF(selectedPolygon.getBounds());
                Matrix dragAreaScale = new Matrix();
                dragAreaScale.postScale(0.5f, 0.5f, dragArea.centerX(), dragArea.centerY());
                dragAreaScale.mapRect(dragArea);

                downX = event.getX();
                downY = event.getY();

                dragging = dragArea.contains(downX, downY);
                break;
            case MotionEvent.ACTION_UP:
                touchPoint = null;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:

                // Corner moves are checked before dragging, so a down on a corner that also lies
                // inside the drag area reshapes the quad rather than moving it.
                if (touchPoint != null) {
                    touchPoint.offset(event.getX() - downX, event.getY() - downY);
                    selectedPolygon.recomputeBounds();
                    // Each pair of opposite edges is measured along one axis only: horizontal
                    // spans for the top and bottom edges, vertical spans for the left and right.
                    float widthUp = Math.abs(selectedPolygon.cornerA.x - selectedPolygon.cornerB.x);
                    float widthDown = Math.abs(selectedPolygon.cornerD.x - selectedPolygon.cornerC.x);
                    float heightLeft = Math.abs(selectedPolygon.cornerA.y - selectedPolygon.cornerD.y);
                    float heightRight = Math.abs(selectedPolygon.cornerB.y - selectedPolygon.cornerC.y);
                    float halfWidth = selectedPolygon.getBounds().width() / 2.0f;
                    float halfHeight = selectedPolygon.getBounds().height() / 2.0f;
                    // A move is rejected when any span is not larger than half the bounding box in
                    // its axis. For example, with bounds 200 wide and a top span of 90, 90 > 100
                    // is false, so the corner goes back. The negated comparison also rejects NaN.
                    boolean tooSmallX = !(widthUp > halfWidth) || !(widthDown > halfWidth);
                    boolean tooSmallY = !(heightLeft > halfHeight) || !(heightRight > halfHeight);
                    if (!imageBounds.contains(touchPoint.x, touchPoint.y) || tooSmallX || tooSmallY) {
                        // The undo applies the same delta negated, then recomputeBounds runs again
                        // before updatePolygonPoints reads the bounds.
                        touchPoint.offset(-(event.getX() - downX), -(event.getY() - downY));
                        selectedPolygon.recomputeBounds();
                    }

                    // This runs even when the move was undone, so the other quads always follow
                    // the selected quad's final corners.
                    updatePolygonPoints();

                } else {
                    if (dragging) {
                        // Dragging shifts all four corners by the same delta and reverts all four
                        // if the new bounds would leave imageBounds.
                        selectedPolygon.cornerD.offset(event.getX() - downX, event.getY() - downY);
                        selectedPolygon.cornerC.offset(event.getX() - downX, event.getY() - downY);
                        selectedPolygon.cornerB.offset(event.getX() - downX, event.getY() - downY);
                        selectedPolygon.cornerA.offset(event.getX() - downX, event.getY() - downY);
                        selectedPolygon.recomputeBounds();
                        if (!imageBounds.contains(selectedPolygon.getBounds())) {
                            selectedPolygon.cornerD.offset(-(event.getX() - downX), -(event.getY() - downY));
                            selectedPolygon.cornerC.offset(-(event.getX() - downX), -(event.getY() - downY));
                            selectedPolygon.cornerB.offset(-(event.getX() - downX), -(event.getY() - downY));
                            selectedPolygon.cornerA.offset(-(event.getX() - downX), -(event.getY() - downY));
                            selectedPolygon.recomputeBounds();
                        }

                        updatePolygonPoints();
                    }
                }
                // The reference point is updated after every move, accepted or not, so each delta
                // covers only one event.
                downX = event.getX();
                downY = event.getY();

                break;
        }
    }

    /**
     * Zooms the view onto the selected quad, then draws the image repeatedly inside the quad's
     * outline at every scale level, and schedules the next frame.
     */
    private void drawPolygonAnimation(Canvas canvas) {
        RectF rect = selectedPolygon.getBounds();
        // The zoom makes the selection fill the canvas width. For example, a 1080-wide canvas and
        // a 270-wide selection give screenF 4. The translation moves the selection's centre to the
        // canvas centre.
        float screenF = canvas.getWidth() / rect.width();
        float translateXF = canvas.getWidth() / 2 - rect.centerX();
        float translateYF = canvas.getHeight() / 2 - rect.centerY();
        // The pivot is the centre of the smallest quad, the point the zoom converges on.
        int pivotX = (int) polygonShapes.get(polygonShapes.size() - 1).getBounds().centerX();
        int pivotY = (int) polygonShapes.get(polygonShapes.size() - 1).getBounds().centerY();
        Path outlinePath = selectedPolygon.getOutline();
        canvas.save();
        canvas.translate(translateXF, translateYF);
        canvas.scale(screenF, screenF, rect.centerX(), rect.centerY());
        // The clip keeps only the zoomed selection visible, with the full image drawn behind the
        // nested copies.
        canvas.clipRect(rect);
        canvas.drawBitmap(sourceBitmap, null, imageBounds, null);

        float scf = 0;
        for (int i = 0; i < scaleLevels.size(); ++i) {
            scf = scaleLevels.get(i).scale;
            canvas.save();
            // Each level draws the image squeezed into the selection, scaled about the pivot. The
            // clip is set after the scale, so the outline is scaled along with the image.
            canvas.scale(scf, scf, pivotX, pivotY);
            canvas.clipPath(outlinePath);
            canvas.drawBitmap(sourceBitmap, null, rect, null);
            canvas.restore();
        }
        canvas.restore();
        // The levels grow one step, and another frame is requested in 40 ms, so the animation runs
        // for as long as onDraw keeps returning here.
        advanceScaleLevels();
        postInvalidateDelayed(40);
    }

    /**
     * Starts at 2.0 and divides by 1.05, keeping every 14th value until the value drops below the
     * threshold. That is 157 divisions, giving twelve levels from 2.0 down to about 0.0011, each
     * about 1.98 times the next.
     */
    private void initScaleLevels() {
        scaleLevels = new ArrayList<>();
        ScaleLevel scaleLevel = new ScaleLevel();
        scaleLevel.scale = 2.0f;
        lastScale = 2.0f;
        scaleLevels.add(scaleLevel);
        float scf = 2.0f;
        int counter = 0;
        while (scf >= 0.000976562f) {
            scf /= 1.05f;
            counter++;
            if (counter == 14) {
                ScaleLevel scaleLevelNew = new ScaleLevel();
                scaleLevelNew.scale = scf;
                scaleLevels.add(scaleLevelNew);
                lastScale = scf;
                counter = 0;
            }

        }
        Log.e("size", scaleLevels.size() + "");
    }

    /**
     * Grows every level by 1.05 and returns true only on the call that retires the largest level.
     * The export loops use that true to stop after one cycle.
     */
    private boolean advanceScaleLevels() {
        boolean completed = false;
        for (ScaleLevel scaleLevel : scaleLevels) {
            scaleLevel.scale *= 1.05f;
        }

        // 3.9598 is just under 2 × 1.05^14 ≈ 3.95986, so the first level is retired after about 14
        // calls. By then each later level has grown to its predecessor's starting value, and
        // appending lastScale restores the starting list, so the zoom loops seamlessly.
        if (scaleLevels.get(0).scale > 3.9598f) {
            Log.e("scale last", scaleLevels.get(0).scale + "");
            completed = true;
            scaleLevels.remove(0);
            ScaleLevel scaleLevelNew = new ScaleLevel();
            scaleLevelNew.scale = lastScale;
            scaleLevels.add(scaleLevelNew);
        }

        return completed;
    }

    /**
     * Down chooses between resize (bottom-right corner box) and drag (central half). Move then
     * either shifts or scales the selected outline, undoes any change that leaves imageBounds, and
     * repositions the rest of the chain.
     */
    private void handleRectTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A square of side touchRadius centred on the bottom-right corner; for example, a
                // radius of 30 gives a 30x30 box.
                RectF corner = new RectF(selectedRect.getBounds().right - selectedRect.touchRadius / 2.0f,
                        selectedRect.getBounds().bottom - selectedRect.touchRadius / 2.0f,
                        selectedRect.getBounds().right + selectedRect.touchRadius / 2.0f,
                        selectedRect.getBounds().bottom + selectedRect.touchRadius / 2.0f);
                resizing = corner.contains(event.getX(), event.getY());

                RectF dragArea = new RectF(selectedRect.getBounds());
                Matrix dragAreaScale = new Matrix();
                dragAreaScale.postScale(0.5f, 0.5f, dragArea.centerX(), dragArea.centerY());
                dragAreaScale.mapRect(dragArea);

                downX = event.getX();
                downY = event.getY();

                // On move, drag is tested before resize, so a down inside both areas drags.
                dragging = dragArea.contains(downX, downY);
                break;

            // Only dragging is cleared here; resizing keeps its value until the next down.
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    selectedRect.getOutline().offset(event.getX() - downX, event.getY() - downY);
                    selectedRect.recomputeBounds();

                    if (!imageBounds.contains(selectedRect.getBounds())) {
                        selectedRect.getOutline().offset(-(event.getX() - downX), -(event.getY() - downY));
                        selectedRect.recomputeBounds();
                    }

                    updateRectPath();

                } else if (resizing) {
                    Matrix mm = new Matrix();
                    // The finger delta becomes a growth factor per axis, and the larger of the two
                    // is used for both axes. For example, 200x100 bounds with dx=20 and dy=5 give
                    // 1.1 and 1.05, so the scale is 1.1.
                    float scf = (selectedRect.getBounds().width() + (event.getX() - downX)) / selectedRect.getBounds().width();
                    float scfHeight = (selectedRect.getBounds().height() + (event.getY() - downY)) / selectedRect.getBounds().height();
                    if (!(scf > scfHeight)) {
                        scf = scfHeight;
                    }
                    RectF old = new RectF(selectedRect.getBounds());
                    // The scale pivot sits inside the rect at the same fractions that the rect's
                    // centre has within the image. For example, a centre 25% across the image puts
                    // the pivot 25% across the rect.
                    float offsetXF = (old.centerX() - imageBounds.left) / imageBounds.width();
                    float offsetYF = (old.centerY() - imageBounds.top) / imageBounds.height();
                    mm.postScale(scf, scf, old.left + old.width() * offsetXF, old.top + old.height() * offsetYF);
                    selectedRect.getOutline().transform(mm);

                    selectedRect.recomputeBounds();

                    // The undo scales by the inverse factor about the same pivot, which returns
                    // the outline to its size before this move.
                    if (!imageBounds.contains(selectedRect.getBounds())) {
                        mm.reset();
                        mm.postScale(1.0f / scf, 1.0f / scf, old.left + old.width() * offsetXF, old.top + old.height() * offsetYF);
                        selectedRect.getOutline().transform(mm);
                        selectedRect.recomputeBounds();
                    }

                    updateRectPath();
                }

                downX = event.getX();
                downY = event.getY();
                break;
        }

    }

    /**
     * Flips between the static editor and the zoom animation. The redraw starts the animation's
     * self-scheduling loop.
     */
    public void toggleAnimating() {
        animating = !animating;
        invalidate();
    }

    /**
     * Replaces every shape with shaped outlines for the given effect, keeping the current bitmap.
     * A bitmap must already be set, since buildRectShapes fits to it.
     */
    public void setEffect(int effect) {
        selectedPolygon = null;
        polygonShapes = null;
        selectedRect = null;
        rectShapes = null;

        strokePaint = new Paint();
        strokePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        strokePaint.setAlpha(127);
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        // buildRectShapes fills rectShapes and leaves polygonShapes null, which switches the view
        // to rect mode.
        buildRectShapes(effect);
        if (!animating) {
            invalidate();
        }
        // Restarts the zoom from its first level for the new shapes.
        initScaleLevels();
    }

    /**
     * Like initPolygonShapes, this makes up to six halving rects, but it builds outlines from
     * ShapePathFactory and skips any rect under one pixel, so the list can be shorter.
     */
    private void buildRectShapes(int effectIndex) {
        rectShapes = new ArrayList<>();

        RectF c = fitBitmapToRect(new RectF(0, 0, getWidth(), getHeight()), sourceBitmap);
        imageBounds = c;

        float r = getResources().getDisplayMetrics().density * 10;
        for (float f = 50.0f; f >= 1.0f; f /= 2.0f) {
            c = scaledRect(c, 0, 0, 0.5f);

            // The bounds are truncated to whole pixels before the shape factory receives them.
            Rect newShape = new Rect((int) c.left, (int) c.top, (int) c.right, (int) c.bottom);

            if (c.width() < 1 || c.height() < 1) {
                continue;
            } // don't add shapes that are less than one pixel in either dimension

            Path outline = ShapePathFactory.createShape(effectIndex, newShape);
            PathClip p = new PathClip();
            p.setOutline(outline);
            p.setTouchRadius((int) r);

            rectShapes.add(p);

            if (selectedRect == null) {
                selectedRect = p;
            }
        }
    }

    /**
     * Sets the image and returns to quad mode with fresh paints and shapes. The watermark is
     * decoded on every call, and drawWatermark needs it before any export.
     */
    public void setSourceBitmap(Bitmap source) {
        watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermarklogo);
        polygonShapes = null;
        selectedPolygon = null;
        rectShapes = null;
        selectedRect = null;
        sourceBitmap = source;
        strokePaint = new Paint();
        strokePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        strokePaint.setAlpha(127);
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint();
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        // This needs a laid-out view, since the shapes are sized from getWidth and getHeight.
        // Before layout, onSizeChanged rebuilds them once the size is known.
        initPolygonShapes();
        if (!animating) {
            invalidate();
        }
        initScaleLevels();
    }

    /**
     * Rebuilds the quads only when coming back from rect mode. If quads already exist, their edits
     * are kept and only a redraw is requested.
     */
    public void refreshPolygons() {
        if (polygonShapes == null) {
            rectShapes = null;
            selectedRect = null;
            selectedPolygon = null;
            polygonShapes = null;
            initPolygonShapes();
        }
        if (!animating) {
            invalidate();
        }
    }

    /**
     * Rebuilds the quads for the new size unless rect mode is active, which also resets any quad
     * edits.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (sourceBitmap != null && (rectShapes == null)) {
            initPolygonShapes();
        }
    }

    /**
     * Prefers DCIM/Camera. Otherwise it takes the DCIM subfolder with the most entries, and falls
     * back to the public Pictures folder when none qualifies.
     */
    public File getCameraDirectory() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File pictureFile = new File(dir, "Camera");
        if (!pictureFile.exists() || !pictureFile.isDirectory()) {
            pictureFile = null;
            File[] dcimList = dir.listFiles();
            if (dcimList != null && dcimList.length > 0) {
                int count = 0;
                for (int i = 0; i < dcimList.length; ++i) {
                    if (dcimList[i].isDirectory()) {
                        // A folder that cannot be listed counts as empty, so it is never taken.
                        File[] subList = dcimList[i].listFiles();
                        int subCount = subList == null ? 0 : subList.length;
                        // The comparison is strict, so on a tie the earliest listed folder with
                        // that count is kept.
                        if (subCount > count) {
                            // Two folder names are excluded, and the check happens only once a
                            // folder would otherwise win.
                            if (dcimList[i].getName().equalsIgnoreCase(".thumbnails")
                                    || dcimList[i].getName().equalsIgnoreCase("Facebook")) {
                                continue;
                            }
                            count = subCount;
                            pictureFile = dcimList[i];
                        }
                    }
                }

            }
            if (pictureFile == null) {
                pictureFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            }

        }
        return pictureFile;
    }

    /**
     * Rect-mode twin of drawPolygonAnimation. It zooms on the selected rect, pivots on the centre
     * of the last shape in rectShapes, and redraws every 60 ms.
     */
    private void drawPreviewAnimation(Canvas canvas) {
        RectF rect = selectedRect.getBounds();
        float screenF = canvas.getWidth() / rect.width();
        float translateXF = canvas.getWidth() / 2 - rect.centerX();
        float translateYF = canvas.getHeight() / 2 - rect.centerY();
        int pivotX = (int) rectShapes.get(rectShapes.size() - 1).getBounds().centerX();
        int pivotY = (int) rectShapes.get(rectShapes.size() - 1).getBounds().centerY();
        Log.e("center", pivotX + " " + pivotY);
        Path outlinePath = selectedRect.getOutline();
        Log.e("screenF", "" + screenF);
        canvas.save();
        canvas.translate(translateXF, translateYF);
        canvas.scale(screenF, screenF, rect.centerX(), rect.centerY());
        canvas.clipRect(rect);
        canvas.drawBitmap(sourceBitmap, null, imageBounds, null);

        float scf = 0;
        for (int i = 0; i < scaleLevels.size(); ++i) {
            scf = scaleLevels.get(i).scale;

            canvas.save();
            canvas.scale(scf, scf, pivotX, pivotY);
            canvas.clipPath(outlinePath);
            canvas.drawBitmap(sourceBitmap, null, rect, null);
            canvas.restore();
        }

        canvas.restore();
        advanceScaleLevels();
        postInvalidateDelayed(60);
    }

    /**
     * The logo is half the frame's width with its aspect kept, placed with its left edge 5 px left
     * of the frame centre and its bottom 8 px above the frame bottom. For example, a 400-wide
     * frame and a logo ratio of 0.25 give a 200x50 logo.
     */
    private void drawWatermark(Canvas canvas, RectF displayRect) {
        float ratio = (float) watermarkBitmap.getHeight() / watermarkBitmap.getWidth();
        float newWidth = displayRect.width() / 2.0f;
        RectF targetLogo = new RectF(0, 0, newWidth, ratio * newWidth);
        targetLogo.offsetTo(displayRect.centerX() - 5, displayRect.bottom - targetLogo.height() - 8);
        canvas.drawBitmap(watermarkBitmap, null, targetLogo, null);
    }

    /**
     * Renders one full zoom cycle off-screen in quad mode and returns a new bitmap for each step.
     */
    private List<Bitmap> captureFrames(boolean saveWithoutLogo) {

        // The render is at view size, so the translation and scale match the live animation
        // exactly.
        Bitmap renderBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(renderBitmap);

        List<Bitmap> frames = new ArrayList<>();

        RectF rect = selectedPolygon.getBounds();
        float screenF = canvas.getWidth() / rect.width();
        float translateXF = canvas.getWidth() / 2 - rect.centerX();
        float translateYF = canvas.getHeight() / 2 - rect.centerY();
        int pivotX = (int) polygonShapes.get(polygonShapes.size() - 1).getBounds().centerX();
        int pivotY = (int) polygonShapes.get(polygonShapes.size() - 1).getBounds().centerY();
        Path outlinePath = selectedPolygon.getOutline();
        // The zoom puts the selection's centre at the view's centre, so each frame is cut there.
        RectF frameRect = new RectF(rect);
        frameRect.offset(translateXF, translateYF);

        // This resets the shared levels, so a running preview also jumps back to its first frame.
        initScaleLevels();

        // Because this is a do-while, the frame at the starting levels is always captured. The
        // loop stops on the step that retires a level, which gives about 14 frames.
        do {
            // Clearing to transparent keeps earlier frames from showing through.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            canvas.save();
            canvas.translate(translateXF, translateYF);
            canvas.scale(screenF, screenF, rect.centerX(), rect.centerY());
            canvas.clipRect(rect);
            canvas.drawBitmap(sourceBitmap, null, imageBounds, null);

            float scf = 0;
            for (int i = 0; i < scaleLevels.size(); ++i) {
                scf = scaleLevels.get(i).scale;
                canvas.save();
                canvas.scale(scf, scf, pivotX, pivotY);
                canvas.clipPath(outlinePath);
                canvas.drawBitmap(sourceBitmap, null, rect, null);
                canvas.restore();
            }

            canvas.restore();

            // The watermark is drawn after restore, so it lands in unzoomed view coordinates
            // inside the frame area.
            if (!saveWithoutLogo) drawWatermark(canvas, frameRect);

            // Each frame is a new bitmap the size of the selection, cut from the middle of the
            // render. The render bitmap itself is reused for the next step.
            frames.add(Bitmap.createBitmap(renderBitmap, (int) frameRect.left, (int) frameRect.top, (int) rect.width(), (int) rect.height()));
        }
        while (!advanceScaleLevels());

        return frames;
    }

    /**
     * Same loop as captureFrames, driven by the selected rect and rectShapes instead of the quads.
     */
    private List<Bitmap> getFinalBitmapListShape(boolean saveWithoutLogo) {

        Bitmap renderBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(renderBitmap);

        List<Bitmap> frames = new ArrayList<>();

        RectF rect = selectedRect.getBounds();
        float screenF = canvas.getWidth() / rect.width();
        float translateXF = canvas.getWidth() / 2 - rect.centerX();
        float translateYF = canvas.getHeight() / 2 - rect.centerY();
        int pivotX = (int) rectShapes.get(rectShapes.size() - 1).getBounds().centerX();
        int pivotY = (int) rectShapes.get(rectShapes.size() - 1).getBounds().centerY();
        Path outlinePath = selectedRect.getOutline();
        RectF frameRect = new RectF(rect);
        frameRect.offset(translateXF, translateYF);

        initScaleLevels();

        do {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.save();
            canvas.translate(translateXF, translateYF);
            canvas.scale(screenF, screenF, rect.centerX(), rect.centerY());
            canvas.clipRect(rect);

            canvas.drawBitmap(sourceBitmap, null, imageBounds, null);

            float scf = 0;
            for (int i = 0; i < scaleLevels.size(); ++i) {
                scf = scaleLevels.get(i).scale;

                canvas.save();
                canvas.scale(scf, scf, pivotX, pivotY);
                canvas.clipPath(outlinePath);
                canvas.drawBitmap(sourceBitmap, null, rect, null);
                canvas.restore();
            }

            canvas.restore();

            if (!saveWithoutLogo) drawWatermark(canvas, frameRect);

            frames.add(Bitmap.createBitmap(renderBitmap, (int) frameRect.left, (int) frameRect.top, (int) rect.width(), (int) rect.height()));
        }
        while (!advanceScaleLevels());

        return frames;
    }

    /**
     * Frames are recycled and the list cleared after encoding, so the caller must not use them
     * afterwards. The file name is the current time in milliseconds. Returns null when the file
     * cannot be written.
     */
    public String saveGif(List<Bitmap> frames) {
        GifEncoder encoder = new GifEncoder();
        encoder.setRepeat(0);
        encoder.setDelay(100);
        // The target folder is created when it is missing.
        File cameraPath = getCameraDirectory();
        Log.e("Camera Path", cameraPath.getPath());
        if (!cameraPath.exists()) {
            cameraPath.mkdirs();
        }
        File gifFile = new File(cameraPath, System.currentTimeMillis() + ".gif");
        try {
            // A failed create is only logged; the stream open below decides whether the save
            // continues.
            gifFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream imageStream;
        try {
            imageStream = new FileOutputStream(gifFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // Frames are written in list order, which is the zoom's order.
        encoder.start(imageStream);
        for (Bitmap bitmap : frames) {
            encoder.addFrame(bitmap);
        }


        encoder.finish();
        for (Bitmap bitmap : frames) {
            bitmap.recycle();
        }
        frames.clear();

        // Announces the finished file so that gallery and media apps can pick it up.
        broadcastNewPicture(getContext(), gifFile);
        broadcastNewPicture(getContext(), gifFile);

        return gifFile.getPath();
    }

    /**
     * Rect mode wins when both sets exist; the logo is left out of either when saveWithoutLogo is set.
     */
    public String exportImage(boolean saveWithoutLogo) {
        List<Bitmap> frames;
        if (rectShapes != null) {
            frames = getFinalBitmapListShape(saveWithoutLogo);
        } else {
            frames = captureFrames(saveWithoutLogo);
        }
        return saveGif(frames);
    }

    /**
     * Sends three broadcasts about the file, each granting read access to its URI: two new-picture
     * actions and a media scanner request.
     */
    private void broadcastNewPicture(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        // Above API 23 a file URI cannot be shared with other apps, so a FileProvider content URI
        // is used instead. The authority must match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(context,
                    "com.km.photowindow.fileprovider", file);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent i = new Intent("android.hardware.action.NEW_PICTURE", uri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.sendBroadcast(i);
        }
        Intent i = new Intent("com.android.camera.NEW_PICTURE", uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.sendBroadcast(i);

        Intent mediaintent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mediaintent.setData(uri);
        context.sendBroadcast(mediaintent);
    }

    /**
     * Animating draws only the current zoom frame. Otherwise it draws the image, the nested
     * shapes, and handles for the selected shape.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until a bitmap is set and its bounds have been computed.
        if (sourceBitmap != null && imageBounds != null) {
            if (animating) {
                // Rect mode wins when both lists exist, matching the touch and export handling.
                if (rectShapes != null) {
                    drawPreviewAnimation(canvas);
                } else if (polygonShapes != null) {
                    drawPolygonAnimation(canvas);
                }
            } else {
                // The full image is drawn first, so areas outside the shapes show it unchanged.
                canvas.drawBitmap(sourceBitmap, null, imageBounds, null);

                if (rectShapes != null) {
                    //save the canvas state for each shape; the clips nest,
                    //so each shape is drawn inside the previous ones
                    for (PathClip p : rectShapes) {
                        canvas.save();
                        canvas.clipPath(p.getOutline());
                        p.drawClipped(canvas, sourceBitmap);
                    }
                    //iterate again to restore the state
                    for (PathClip p : rectShapes) {
                        canvas.restore();
                    }
                }
                if (polygonShapes != null) {
                    //save the canvas state for each shape; the clips nest,
                    //so each shape is drawn inside the previous ones
                    for (QuadSelection p : polygonShapes) {
                        canvas.save();
                        canvas.clipPath(p.getOutline());
                        p.drawClipped(canvas, sourceBitmap);
                    }
                    //iterate again to restore the state
                    for (QuadSelection p : polygonShapes) {
                        canvas.restore();
                    }
                }

                // A white dot at the bottom-right corner marks where handleRectTouch starts a
                // resize.
                if (selectedRect != null) {
                    canvas.drawCircle(selectedRect.getBounds().right, selectedRect.getBounds().bottom, selectedRect.touchRadius, fillPaint);
                }

                // The selected quad gets a translucent outline and a dot at each corner that
                // findTouchedCorner can pick.
                if (selectedPolygon != null) {
                    canvas.drawPath(selectedPolygon.getOutline(), strokePaint);

                    canvas.drawCircle(selectedPolygon.cornerA.x, selectedPolygon.cornerA.y, selectedPolygon.touchRadius, fillPaint);
                    canvas.drawCircle(selectedPolygon.cornerB.x, selectedPolygon.cornerB.y, selectedPolygon.touchRadius, fillPaint);
                    canvas.drawCircle(selectedPolygon.cornerC.x, selectedPolygon.cornerC.y, selectedPolygon.touchRadius, fillPaint);
                    canvas.drawCircle(selectedPolygon.cornerD.x, selectedPolygon.cornerD.y, selectedPolygon.touchRadius, fillPaint);
                }
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (rectShapes != null) {
            handleRectTouch(event);
        } else if (polygonShapes != null) {
            handlePolygonTouch(event);
        }
        //if we're not animating, we have to call invalidate to
        //get the screen to update
        if (!animating) {
            invalidate();
        }
        //we want to keep getting touch events so always return true
        return true;
    }

    /**
     * Unlike toggleAnimating, this does not invalidate, so the change appears only at the next
     * redraw.
     */
    public void setAnimating(boolean b) {
        animating = b;
    }
}
