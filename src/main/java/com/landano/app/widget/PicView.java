/*
 * Shows one bitmap fitted inside the view, drawn around a movable center (cx, cy), scaled by a
 * zoom factor and turned around that center. configAfterLoading must run once the view has its
 * bounds, because fitting in draw(Bitmap) and every later reset or rotation reads the stored
 * bounds and the half-sizes cx and cy. Touch input is split by pointer count. One finger drags the
 * center within the limits set by isMoveable; two fingers pinch to change the zoom, and the center
 * is then nudged back into range. The shared mvable flag blocks dragging from the first pinch step
 * until the finger lifts.
 */
package com.landano.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class PicView extends View {
    /**
     * Owned by this view: draw(Bitmap) recycles it when a new bitmap replaces it.
     */
    private Bitmap bm;
    /**
     * Picture size at zoom 1. It starts as the bitmap's pixel size and the fitting methods
     * overwrite it with the size that fits the view.
     */
    private float picw = 0;
    private float pich = 0;
    /**
     * Bounds copied from getLeft, getTop, getRight and getBottom in configAfterLoading; they stay
     * zero until then.
     */
    private float vl;
    private float vt;
    private float vr;
    private float vb;
    /**
     * Cumulative zoom factor applied to picw and pich at draw time; reset and rotations set it
     * back to 1.
     */
    private float rate = 1f;

    /**
     * Rotation in degrees. rotate(float) truncates it to a whole number, and Java's % keeps its
     * sign, so it stays within -359 to 359.
     */
    private float degree = 0;

    private float moveX;
    private float moveY;
    private float movePreX;
    private float movePreY;

    /**
     * Picture center in view coordinates. configAfterLoading, reset and resize set it to half the
     * view's width and height; dragging and zoom correction move it.
     */
    private float cx;
    private float cy;

    private boolean isDown = true;

    private float zoomLength;
    private float zoomPreLength;

	private float rotateDegree;
	private float rotatePreDegree;

    /**
     * Besides blocking drags during a pinch, it marks the first pinch step: while it is true,
     * zoom(MotionEvent) seeds zoomPreLength so that step scales by 1.
     */
    private boolean mvable = true;			// move function flag
    private boolean rotateFlag = true;

    public PicView(Context context) {
        super(context);
        init(context);
    }

    public PicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
    }

    /**
     * Must be called after layout. Before that cx and cy are zero, so initSize returns early and
     * the picture keeps its pixel size. Example: bounds 0, 0, 1000, 500 give cx 500 and cy 250.
     */
    public void configAfterLoading() {
        vl = getLeft();
        vt = getTop();
        vr = getRight();
        vb = getBottom();

        cx = (vr - vl) / 2f;
        cy = (vb - vt) / 2f;

        invalidate();
    }

    /**
     * Turns a center and size into an integer Rect, truncating each edge. Example: center (100,
     * 50) with size 80x40 gives left 60, top 30, right 140, bottom 70.
     */
    private Rect genRect(float cx, float cy, float w, float h) {
        int left = (int) (cx - w / 2);
        int top = (int) (cy - h / 2);
        int right = (int) (cx + w / 2);
        int bottom = (int) (cy + h / 2);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Returns center, zoom and rotation to their starting values without refitting picw and pich
     * and without calling invalidate, so the caller must request a redraw.
     */
    public void reset() {
        cx = (vr - vl) / 2f;
        cy = (vb - vt) / 2f;
        rate = 1f;
        degree = 0;
    }

    public void onDraw(Canvas canvas) {
        if (canvas != null) {
            super.onDraw(canvas);

            Paint paint = new Paint();

            // Rotating first turns the bitmap's target rect around the picture center; the white
            // fill covers the whole clip either way.
            canvas.rotate(degree, cx, cy);
            canvas.drawARGB(255, 255, 255, 255);

            Rect rect = genRect(cx, cy, picw * rate, pich * rate);

            if (bm != null) {
                canvas.drawBitmap(bm, null, rect, paint);
            }
        }
    }

    /**
     * The bitmap must not be null, because its size is read right after the old one is recycled.
     * The previous bitmap is recycled here, so callers must not use it afterwards.
     */
    public void draw(Bitmap bm) {
        if (this.bm != null && !this.bm.isRecycled()) {
            this.bm.recycle();
        }

        this.bm = bm;
        picw = bm.getWidth();
        pich = bm.getHeight();

        initSize();

        invalidate();
    }

    /**
     * Fits the picture inside the view, keeping its aspect ratio, by comparing it with the view's
     * ratio cx/cy. Example: a 1000x500 view (ratio 2) and a 400x100 picture (ratio 4) take the
     * width branch and give 1000x250; a 100x100 picture takes the height branch and becomes
     * 500x500.
     */
    private void initSize() {
        if (pich == 0 || cy == 0) {
            return;
        }
        if (picw / pich > cx / cy) {
            adjustSizeWithWidth();
        } else {
            adjustSizeWithHeight();
        }
    }

    private void adjustSizeWithWidth() {
        if (pich == 0) {
            return;
        }
        float rate = picw / pich;
        picw = 2 * cx;
        pich = picw / rate;
    }

    private void adjustSizeWithHeight() {
        if (pich == 0) {
            return;
        }
        float rate = picw / pich;
        pich = 2 * cy;
        picw = rate * pich;
    }

    /**
     * Fitting for side-on angles: the picture's width will lie along the view's height, so it is
     * compared with cy/cx and limited by 2*cy. Example: a 1000x500 view and a 400x100 picture give
     * 500x125, which after a 90 degree turn spans 125 across and 500 down.
     */
    private void initSizeLand() {
        if (pich == 0 || cy == 0) {
            return;
        }
        if (picw / pich > cy / cx) {
            adjustSizeWithWidthLand();
        } else {
            adjustSizeWithHeightLand();
        }
    }

    private void adjustSizeWithWidthLand() {
        if (pich == 0) {
            return;
        }
        float rate = picw / pich;
        picw = 2 * cy;
        pich = picw / rate;
    }

    private void adjustSizeWithHeightLand() {
        if (pich == 0) {
            return;
        }
        float rate = picw / pich;
        pich = 2 * cx;
        picw = rate * pich;
    }

    /**
     * Multiplies the current zoom, so repeated calls compound: 1.1 twice gives 1.21.
     */
    public void zoom(float rate) {
        this.rate *= rate;
        adjustCenterWhenZoomIn();
        invalidate();
    }

    public void rotate(float degree) {
        // Example: 350 plus 20 gives 370, stored as 10; -90 stays -90, which resize still fits
        // with the swapped sizing.
        this.degree = (int) (this.degree + degree) % 360;
        // Each rotation discards zoom and dragging and refits the picture for the new orientation.
        resize();
        invalidate();
    }

    private void resize() {
        cx = (vr - vl) / 2f;
        cy = (vb - vt) / 2f;
        rate = 1f;

        // Gives 0 for upright or upside-down; any other angle, 45 included, uses the swapped
        // fitting.
        int mode = (int) Math.abs(degree % 180);
        if (mode == 0) {
            initSize();
        } else {
            initSizeLand();
        }
    }

    // zoom & move
    public boolean onTouchEvent(MotionEvent event) {
        // Both handlers see every event, and each acts only for its pointer count: one pointer for
        // move, two or more for zoom.
        move(event);

        zoom(event);

        return super.onTouchEvent(event);
    }

    private void move(MotionEvent event) {
        if (event.getPointerCount() <= 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    movePreX = event.getX();
                    movePreY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mvable) {
                        break;
                    }
                    moveX = event.getX();
                    moveY = event.getY();
                    // Each axis is checked and applied on its own, so a diagonal drag that hits a
                    // limit on one axis still moves along the other.
                    if (isMoveable(moveX - movePreX, 0)) {
                        cx = cx + (moveX - movePreX);
                    }
                    if(isMoveable(0, moveY - movePreY)) {
                        cy = cy + (moveY - movePreY);
                    }
                    // The previous point is updated even when the move was refused, so the next
                    // delta starts from the finger's current spot.
                    movePreX = moveX;
                    movePreY = moveY;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                	// Lifting the last finger re-enables dragging and marks the next pinch as a
                	// fresh start.
                	mvable = true;
                    break;
                default:
                    break;
            }
        }
    }

    private void zoom(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    zoomLength = spacing(event);
                    // On the first pinch step since the last lift, using the current spacing as
                    // the previous one makes the ratio 1, so the picture does not jump.
                    if (mvable) {
                    	zoomPreLength = zoomLength;
                    }
                    // Spacing is 0 when both pointers share a point, and skipping that case avoids
                    // division by zero. Example: spacing 200 followed by 220 zooms by 1.1.
                    if (zoomPreLength != 0) {
                        zoom(zoomLength / zoomPreLength);
                    }
                    zoomPreLength = zoomLength;
                    mvable = false; // 伴随缩放时禁用移动
                    break;
                default:
                    break;
            }
        }
    }

    private void rotate(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                	rotateDegree = calDegree(event);
                    if (rotateFlag) {
                        rotatePreDegree = rotateDegree;
                    }
                    rotate(rotateDegree - rotatePreDegree);
                    rotatePreDegree = rotateDegree;
                    rotateFlag = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    rotateFlag = true;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    rotateFlag = true;
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Straight-line distance between pointers 0 and 1; the caller has already checked that at
     * least two pointers exist.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    private float calDegree(MotionEvent event) {
        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);

        x2 -= cx;
        y2 -= cy;

        if (y2 == 0) {
            if (x2 > 0) {
                return 0;
            } else if (x2 < 0) {
                return 180;
            }
        }
        if (x2 == 0) {
            if (y2 > 0) {
                return 90;
            } else if (y2 < 0) {
                return 270;
            }
        }

        float degree = (float) (Math.atan(Math.abs(y2 / x2)) * 180 / Math.PI);

        if (x2 > 0) {
            if (y2 > 0) {
                return degree;
            } else if (y2 < 0) {
                degree = 360 - degree;
                return degree;
            }
        } else if (x2 < 0) {
            if (y2 > 0) {
                degree = 180 - degree;
                return degree;
            } else if (y2 < 0) {
                degree = 180 + degree;
                return degree;
            }
        }
        return 0;
    }

    /**
     * Tests a proposed shift of (mx, my): the shifted picture rect must still reach across the
     * line x = vr/2 and the line y = vb/2, or the shift is refused. Example: with vr 1000, a rect
     * 400 wide centered at 500 spans 300 to 700; a shift of +250 puts its left edge at 550, past
     * 500, so the method returns false.
     */
    private boolean isMoveable(float mx, float my) {
        Rect rect = genRect(cx + mx, cy + my, picw * rate, pich * rate);
        if(rect.right - rect.left < vr - vl) {
            if (rect.left > vr / 2f) {
                return false;
            }
            if (rect.right < vr / 2f) {
                return false;
            }
        } else {
            if (rect.left > vr / 2f) {
                return false;
            }
            if (rect.right < vr / 2f) {
                return false;
            }
        }
        if(rect.bottom - rect.top < vb - vt) {
            if (rect.top > vb / 2f) {
                return false;
            }
            if (rect.bottom < vb / 2f) {
                return false;
            }
        } else {
            if (rect.top > vb / 2f) {
                return false;
            }
            if (rect.bottom < vb / 2f) {
                return false;
            }
        }
        return true;
    }

    /**
     * After zooming, moves the center just enough that the rect again reaches across x = vr/2 and
     * y = vb/2, going 2 pixels past the line. Example: with vr 1000 and the rect's left edge at
     * 600, cx shifts by 102, leaving the left edge at 498.
     */
    private void adjustCenterWhenZoomIn() {
        Rect rect = genRect(cx, cy, picw * rate, pich * rate);
        if(rect.right - rect.left < vr - vl) {
            if (rect.left > vr / 2f) {
                cx -= (rect.left - vr / 2f + 2);
            }
            if (rect.right < vr / 2f) {
                cx += (vr / 2f - rect.right + 2);
            }
        } else {
            if (rect.left > vr / 2f) {
                cx -= (rect.left - vr / 2f + 2);
            }
            if (rect.right < vr / 2f) {
                cx += (vr / 2f - rect.right + 2);
            }
        }
        if(rect.bottom - rect.top < vb - vt) {
            if (rect.top > vb / 2f) {
                cy -= (rect.top - vb / 2f + 2);
            }
            if (rect.bottom < vb / 2f) {
                cy += (vb / 2f - rect.bottom + 2);
            }
        } else {
            if (rect.top > vb / 2f) {
                cy -= (rect.top - vb / 2f + 2);
            }
            if (rect.bottom < vb / 2f) {
                cy += (vb / 2f - rect.bottom + 2);
            }
        }
    }
}
