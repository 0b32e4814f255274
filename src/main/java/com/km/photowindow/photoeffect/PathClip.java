/*
 * Holds an outline Path and its bounding rectangle, and draws a bitmap stretched over those bounds
 * but clipped to the outline; setOutline or recomputeBounds must run before drawClipped, since
 * bounds starts out unset.
 */
package com.km.photowindow.photoeffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

public class PathClip {

	public float touchRadius = 20;
	private Path outline = new Path();
	private RectF bounds;
	
	public Path getOutline() {
		return outline;
	}

	public void setTouchRadius(float touchRadius) {
		this.touchRadius = touchRadius;
	}
	
	public void drawClipped(Canvas canvas, Bitmap b) {
		canvas.save();
		canvas.clipPath(outline);
		canvas.drawBitmap(b, null, bounds, null);
        canvas.restore();
	}
	
	public void setOutline(Path outline) {
		this.outline = outline;
		 bounds = new RectF();
		 outline.computeBounds(bounds, true);
	}
	
	public RectF getBounds() {
		return bounds;
	}
   
	/**
	 * Call this after changing the Path returned by getOutline in place, because bounds is only
	 * refreshed here and in setOutline.
	 */
	public void recomputeBounds() {
		 bounds = new RectF();
		 outline.computeBounds(bounds, true);
	}
}
