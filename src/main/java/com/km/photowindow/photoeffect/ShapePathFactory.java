/*
 * Builds closed Path outlines of simple shapes fitted to an integer Rect, and createShape picks
 * one builder by numeric code. Each builder returns a new Path in the Rect's own coordinates, so
 * the shapes stretch with the Rect's aspect ratio, except the circle, which uses half the shorter
 * side as its radius.
 */
package com.km.photowindow.photoeffect;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class ShapePathFactory {

	// 1 heart, 2 circle, 3 diamond, 4 oval, 5 triangle, 6 rectangle; anything else gives null
	 public static final Path createShape(int shapeType, Rect bounds) {
	Path shapePath = null;
	 switch(shapeType) {
	 case 1:
		 shapePath = createHeart(bounds);
		 break;
	 case 2:
		 shapePath = createCircle(bounds);
		 break;
	 case 3:
		 shapePath = createDiamond(bounds);
		 break;
	 case 4:
		 shapePath = createOval(bounds);
		 break;
	 case 5:
		 shapePath = createTriangle(bounds);
		 break;
	 case 6:
		 shapePath = createRect(bounds);
		 break;
	 default:
		 shapePath = null;
		 break;
	 }
	return shapePath;	 
	 }
	 
	 // heart laid out on a 130 x 120 grid, scaled to the bounds
	 public static final Path createHeart(Rect bounds) {
		int width = bounds.width();
		int height = bounds.height();
		    float scaleX = (float)width/130;
		    float scaleY =(float)height/120;

		    // The start point (65,20) on the grid is the notch between the two top lobes; e.g.
		    // bounds 0,0,260,240 give scale 2 on both axes and a start at (130,40).
		    float offsetX = scaleX*65 + bounds.left;
		    float offsetY = scaleY*20 + bounds.top;

		 	Path mPath = new Path();
		    
		    mPath.moveTo(offsetX, offsetY);
		    mPath.cubicTo(bounds.left+65*scaleX, bounds.top+17*scaleY, bounds.left+60*scaleX, bounds.top+5*scaleY, bounds.left+45*scaleX, bounds.top+5*scaleY);
		    mPath.cubicTo(bounds.left+0*scaleX, bounds.top+5*scaleY, bounds.left+0*scaleX, bounds.top+42.5f*scaleY, bounds.left+0*scaleX, bounds.top+42.5f*scaleY);
		    // The left side ends at the tip (65,120), the bottom centre of the bounds, and the
		    // next curves climb the right side through (130,42.5) and (90,5) back to the start.
		    mPath.cubicTo(bounds.left+0*scaleX, bounds.top+80*scaleY, bounds.left+20*scaleX, bounds.top+102*scaleY, bounds.left+65*scaleX, bounds.top+120*scaleY);
		    mPath.cubicTo(bounds.left+110*scaleX, bounds.top+102*scaleY, bounds.left+130*scaleX, bounds.top+80*scaleY, bounds.left+130*scaleX, bounds.top+42.5f*scaleY);
		    mPath.cubicTo(bounds.left+130*scaleX, bounds.top+42.5f*scaleY, bounds.left+130*scaleX, bounds.top+5*scaleY, bounds.left+90*scaleX, bounds.top+5*scaleY);
		    mPath.cubicTo(bounds.left+75*scaleX, bounds.top+5*scaleY, bounds.left+65 * scaleX, bounds.top+17 * scaleY, bounds.left+65 * scaleX, bounds.top+20 * scaleY);
		
		    mPath.close();
		    
		    return mPath;    
	}
	 
	 
	 
	 public static final Path createDiamond(Rect bounds) {

		 Path mPath = new Path();
		    // The vertices are the midpoints of the four edges, visited left, top, right, bottom.
		    mPath.moveTo(bounds.left, bounds.centerY());
		    mPath.lineTo(bounds.centerX(), bounds.top);
		    mPath.lineTo(bounds.right, bounds.centerY());
		    mPath.lineTo(bounds.centerX(), bounds.bottom);
		    mPath.lineTo(bounds.left,bounds.centerY());
		    mPath.close();
		    
		    return mPath;    
	}
	 
	 
	public static final Path createCircle(Rect bounds) {

		 int width = bounds.width();
		 int height = bounds.height();
		 // The radius is half the shorter side, e.g. 200x100 bounds give 50, so the circle sits
		 // centred inside the bounds; for odd sizes, integer division drops the half pixel.
		 int radius = width>height ? height/2 : width/2;
		 Path mPath = new Path();
		 mPath.moveTo(bounds.centerX(), bounds.centerY());
		 mPath.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
		 mPath.close();
		 
		 return mPath;    
	}
	 
	public static final Path createOval(Rect bounds) {

		 Path mPath = new Path();
		 mPath.addOval(new RectF(bounds), Path.Direction.CW);
		 mPath.close();
		 
		 return mPath;    
	}

	   
	  public static final Path createTriangle(Rect bounds) {
		 	// The apex is at top centre and the base lies along the bottom edge; the lineTo back
		 	// to the apex and close() finish the triangle.
		 	Path mPath = new Path();
			// tapered corner
			mPath.moveTo(bounds.centerX(), bounds.top);
			// bottom-right
			mPath.lineTo(bounds.right, bounds.bottom);
			// bottom-left
			mPath.lineTo(bounds.left,bounds.bottom);
			// tapered corner
			mPath.lineTo(bounds.centerX(), bounds.top);
			mPath.close();
			
			return mPath;
			
			
	  }

	private static Path createRect(Rect bounds) {

		 Path mPath = new Path();
		 // The Rect is converted to a RectF because addRect takes a float rectangle; since this
		 // method is private, callers outside the class reach it only through createShape code 6.
		 mPath.addRect(new RectF(bounds), Path.Direction.CW);
		 mPath.close();
		 
		 return mPath;    
	}
}
