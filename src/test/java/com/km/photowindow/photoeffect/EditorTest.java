/*
 * Drives the editor's WindowView with synthetic touches and button clicks and reads its private
 * fields through reflection. polygonShapes holds the nested quads, rectShapes the nested shapes
 * after a shape button, and selectedRect the chosen shape. Shape buttons replace the quads with
 * shapes, and restore brings the six quads back. Every move of the outer selection is expected to
 * carry the inner ones along. The 400x300 photo scaled by 0.8 is 320x240, centred vertically at
 * (365 - 240) / 2 = 62.5.
 */
package com.km.photowindow.photoeffect;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.km.photowindow.Photos;
import com.km.photowindow.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the editor does with a 400x300 photo, fitted in the 320x365 WindowView at (0, 62.5)-(320, 302.5);
 * the first window is its middle half, (80, 122.5)-(240, 242.5).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private static final int[] BUTTONS = {R.id.imageview_heart, R.id.imageview_circle, R.id.imageview_bricks,
            R.id.imageview_oval, R.id.imageview_rectangle, R.id.imageview_triangle};
    /**
     * Index i is the shape type ShapePathFactory should build for BUTTONS[i]. ICONS and
     * SELECTED_ICONS line up the same way.
     */
    private static final int[] SHAPE_TYPES = {1, 2, 3, 4, 6, 5};
    private static final int[] ICONS = {R.drawable.ic_heart, R.drawable.ic_circle, R.drawable.ic_bricks,
            R.drawable.ic_oval, R.drawable.ic_rectangle, R.drawable.ic_triangle};
    private static final int[] SELECTED_ICONS = {R.drawable.ic_heart_selected, R.drawable.ic_circle_selected,
            R.drawable.ic_bricks_selected, R.drawable.ic_oval_selected, R.drawable.ic_rectangle_selected,
            R.drawable.ic_triangle_selected};

    private PhotoWindowActivity editor;
    private WindowView windowView;

    @Before
    public void openEditor() throws Exception {
        editor = Photos.openEditor(Photos.jpeg("photo.jpg", Photos.gradient(400, 300)));
        windowView = editor.findViewById(R.id.windowview);
    }

    @Test
    public void dragsACornerOrTheWholeQuadAndTheInnerQuadsFollow() {
        List<QuadSelection> quads = ReflectionHelpers.getField(windowView, "polygonShapes");
        QuadSelection quad = quads.get(0);

        // Pulls corner A from (80, 122.5) by (-20, -10).
        drag(80, 122.5f, 60, 112.5f);
        assertCorner(60, 112.5f, quad.cornerA);
        assertInnerQuadFollows(quads);

        // Both of the next corner drags, one to x -10 and one to x 200, are expected to leave
        // corner A at (60, 112.5).
        drag(60, 112.5f, -10, 112.5f);
        assertCorner(60, 112.5f, quad.cornerA);
        drag(60, 112.5f, 200, 112.5f);
        assertCorner(60, 112.5f, quad.cornerA);

        // A press inside the quad moves it whole by (20, 10). Corner A goes from (60, 112.5) back
        // to (80, 122.5), and corner C goes from (240, 242.5) to (260, 252.5).
        drag(150, 180, 170, 190);
        assertCorner(80, 122.5f, quad.cornerA);
        assertCorner(260, 252.5f, quad.cornerC);
        assertInnerQuadFollows(quads);
        // Moving 100 px right would take corner C to x 360, past the 320 px image, so the quad is
        // expected to stay put.
        drag(150, 180, 250, 180);
        assertCorner(80, 122.5f, quad.cornerA);
    }

    @Test
    public void eachShapeButtonSetsItsShapeAndMarksOnlyItself() {
        for (int i = 0; i < BUTTONS.length; i++) {
            editor.findViewById(BUTTONS[i]).performClick();
            // A shape button clears the quad list, so quads and shapes never exist at the same
            // time.
            assertNull(ReflectionHelpers.getField(windowView, "polygonShapes"));
            PathClip shape = ReflectionHelpers.getField(windowView, "selectedRect");
            // Outlines are compared as points approximated to within 0.5 px. The rectangle is the
            // quad's bounds cut to whole pixels, with 122.5 becoming 122 and 242.5 becoming 242.
            assertArrayEquals(ShapePathFactory.createShape(SHAPE_TYPES[i], new Rect(80, 122, 240, 242)).approximate(0.5f),
                    shape.getOutline().approximate(0.5f), 0.01f);
            for (int j = 0; j < BUTTONS.length; j++) {
                assertIcon(i == j ? SELECTED_ICONS[j] : ICONS[j], BUTTONS[j]);
            }
        }
    }

    @Test
    public void aShapeDragsAndResizesFromItsHandleAndTheInnerShapesFollow() {
        editor.findViewById(R.id.imageview_rectangle).performClick();
        List<PathClip> shapes = ReflectionHelpers.getField(windowView, "rectShapes");
        PathClip shape = shapes.get(0);

        // A press at the shape's centre moves it by (10, 5), from (80, 122, 240, 242) to (90, 127,
        // 250, 247).
        drag(160, 182, 170, 187);
        assertEquals(new RectF(90, 127, 250, 247), shape.getBounds());
        RectF bounds = shape.getBounds();
        // The inner shape's left edge lies 90 / 320 of the outer width in from the outer left
        // edge: 90 + 160 * 90 / 320 = 135.
        assertEquals(bounds.left + bounds.width() * 90 / 320, shapes.get(1).getBounds().left, 0.01f);
        // A move of 100 px right would push the right edge to 350, past 320, so the bounds are
        // expected to stay the same.
        drag(160, 182, 260, 182);
        assertEquals(new RectF(90, 127, 250, 247), shape.getBounds());

        drag(250, 247, 266, 259);
        assertTrue(shape.getBounds().width() > 160 && shape.getBounds().height() > 120);
        RectF resized = new RectF(shape.getBounds());
        // Growing by 200 px in each direction is expected to leave the left and right edges where
        // they were.
        drag(resized.right, resized.bottom, resized.right + 200, resized.bottom + 200);
        assertEquals(resized.left, shape.getBounds().left, 0.01f);
        assertEquals(resized.right, shape.getBounds().right, 0.01f);

        // The photo repeats inside the window: red starts again at its left edge.
        Photos.animateSwitch(editor).setChecked(false);
        Bitmap shown = Photos.draw(windowView);
        int left = (int) shape.getBounds().left;
        int y = (int) shape.getBounds().centerY() - 20;
        // Red is high just left of the edge, in the outer photo, and near zero just inside, where
        // the photo starts again. The difference must exceed 20.
        assertTrue(Color.red(shown.getPixel(left - 1, y)) > Color.red(shown.getPixel(left + 1, y)) + 20);
    }

    @Test
    public void restoreBringsBackTheQuadsAndUnmarksTheButtons() {
        editor.findViewById(R.id.imageview_circle).performClick();
        editor.findViewById(R.id.imageview_restore).performClick();
        List<QuadSelection> quads = ReflectionHelpers.getField(windowView, "polygonShapes");
        assertEquals(6, quads.size());
        assertNull(ReflectionHelpers.getField(windowView, "rectShapes"));
        for (int j = 0; j < BUTTONS.length; j++) {
            assertIcon(ICONS[j], BUTTONS[j]);
        }
    }

    @Test
    public void theSwitchStartsCheckedWithTheZoomRunningAndStopsAndStartsIt() {
        SwitchCompat animate = Photos.animateSwitch(editor);
        assertTrue(animate.isChecked());
        // While the zoom runs, two draws in a row differ because the zoom moves between them.
        assertFalse(Photos.draw(windowView).sameAs(Photos.draw(windowView)));
        animate.setChecked(false);
        Bitmap still = Photos.draw(windowView);
        assertTrue(still.sameAs(Photos.draw(windowView)));
        // (80, 123) lies on the selected quad's top-left handle.
        assertEquals(Color.WHITE, still.getPixel(80, 123));
        animate.setChecked(true);
        assertFalse(Photos.draw(windowView).sameAs(Photos.draw(windowView)));
    }

    @Test
    public void backLeavesTheEditorWhenNoAdIsReady() {
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        // Sends one down, one move and one up at 0, 10 and 20 ms, so the move jumps straight to
        // the end point.
        windowView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        windowView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        windowView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private void assertIcon(int drawable, int button) {
        ImageView view = editor.findViewById(button);
        // The shadow remembers which resource the drawable came from, which tells the selected and
        // plain icons apart.
        assertEquals(drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /**
     * The next quad's corner sits at the same fraction of this quad as this quad's corner of the image.
     */
    private static void assertInnerQuadFollows(List<QuadSelection> quads) {
        QuadSelection outer = quads.get(0);
        RectF bounds = outer.getBounds();
        // The image spans 320 px across, and 240 px down from y 62.5. For the starting quad, with
        // bounds from 80 to 240 and corner A at x 80, the next quad's corner A is at 80 + 160 * 80
        // / 320 = 120.
        assertCorner(bounds.left + bounds.width() * outer.cornerA.x / 320,
                bounds.top + bounds.height() * (outer.cornerA.y - 62.5f) / 240, quads.get(1).cornerA);
    }

    private static void assertCorner(float x, float y, PointF corner) {
        assertEquals(x, corner.x, 0.01f);
        assertEquals(y, corner.y, 0.01f);
    }
}
