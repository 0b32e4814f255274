/*
 * Models a four-corner selection: setCorners stores corners A, B, C, D and traces the closed
 * outline A→B→C→D→A, and drawClipped draws a bitmap stretched to the outline's bounding box but
 * clipped to the quadrilateral. findTouchedCorner hit-tests a touch against the corners and
 * returns the stored PointF object itself, so a caller can move it in place and then call
 * recomputeBounds to rebuild the outline and bounds. setCorners must run before findTouchedCorner,
 * drawClipped or recomputeBounds, because the corners and bounds start out unset.
 */
package com.km.photowindow.photoeffect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/* 
 *  Point A ---- Point B
 *    |            |
 *    |            |
 *  Point D ---- Point C 
 * 
 */

public class QuadSelection {

	public PointF cornerA;
	public PointF cornerB;
	public PointF cornerC;
	public PointF cornerD;
	public float touchRadius = 20;
	private Path outline = new Path();
	private RectF bounds;
	
	public Path getOutline() {
		return outline;
	}
	
	/**
	 * Each corner gets a square of side 2*touchRadius centred on it, tested in order A, B, C, D,
	 * so overlapping squares go to the earliest corner; e.g. radius 20, corner at (100,100), a
	 * touch at (118,85) returns that corner.
	 */
	public PointF findTouchedCorner(MotionEvent event) {
		if(event.getX()>=cornerA.x-touchRadius && event.getX()<=cornerA.x+touchRadius && event.getY()>=cornerA.y-touchRadius && event.getY()<=cornerA.y+touchRadius) {
			return cornerA;
		} else 	if(event.getX()>=cornerB.x-touchRadius && event.getX()<=cornerB.x+touchRadius && event.getY()>=cornerB.y-touchRadius && event.getY()<=cornerB.y+touchRadius) {
			return cornerB;
		} else 	if(event.getX()>=cornerC.x-touchRadius && event.getX()<=cornerC.x+touchRadius && event.getY()>=cornerC.y-touchRadius && event.getY()<=cornerC.y+touchRadius) {
			return cornerC;
		} else 	if(event.getX()>=cornerD.x-touchRadius && event.getX()<=cornerD.x+touchRadius && event.getY()>=cornerD.y-touchRadius && event.getY()<=cornerD.y+touchRadius) {
			return cornerD;
		} else {
			return null;
		}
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
	
	public void setCorners(PointF a, PointF b, PointF c, PointF d) {
		this.cornerA = a;
		this.cornerD = d;
		this.cornerC = c;
		this.cornerB = b;
		 outline.reset();
		 outline.moveTo(cornerA.x, cornerA.y);
		 outline.lineTo(cornerB.x, cornerB.y);
		 outline.lineTo(cornerC.x, cornerC.y);
		 outline.lineTo(cornerD.x, cornerD.y);
		 outline.lineTo(cornerA.x, cornerA.y);
		 bounds = new RectF();
		 outline.computeBounds(bounds, true);
	}
	
	public RectF getBounds() {
		return bounds;
	}
   
	public void recomputeBounds() {
		 outline.reset();
		 outline.moveTo(cornerA.x, cornerA.y);
		 outline.lineTo(cornerB.x, cornerB.y);
		 outline.lineTo(cornerC.x, cornerC.y);
		 outline.lineTo(cornerD.x, cornerD.y);
		 outline.lineTo(cornerA.x, cornerA.y);
		 bounds = new RectF();
		 outline.computeBounds(bounds, true);
	}
	
}
