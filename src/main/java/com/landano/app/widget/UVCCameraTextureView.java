/*
 * Camera preview surface whose measured size follows a requested aspect ratio code: 1 selects 4:3
 * and 2 selects 16:9. setAspectRatio starts a new layout when the code changes. onMeasure then
 * sizes the view from the screen size held in Util rather than from the parent's measure specs.
 * The zoom and rotation methods only update the fields scalerate, degree and isresize.
 */
package com.landano.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

import com.landano.app.util.Util;

public class UVCCameraTextureView extends TextureView implements AspectRatioViewInterface {

    private Context mContext;

    /**
     * Stays -1 until setAspectRatio is called; any value not above 0 leaves measuring to the
     * incoming specs.
     */
    private double mRequestedAspect = -1.0;
    private boolean isresize;

    private float scalerate = 1;
    private int degree = 0;
    private int px;
    private int py;

    public UVCCameraTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    public UVCCameraTextureView(final Context context) {
        this(context, null, 0);
    }

    public UVCCameraTextureView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        // Comparing with the stored value avoids a new layout pass when the same code is set
        // again.
        if (mRequestedAspect != aspectRatio) {
            mRequestedAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(mRequestedAspect > 0.0) {
            try {
                float MR = 0.0f;
                double isB = 0.0;
                double Pwidth = Util.SCREENWIDTH;
                double Pheight = Util.SCREENHEIGHT;
                double Dwidth = Pwidth;
                double Dheight = Pheight;
                // isB is positive when the screen's height-to-width ratio exceeds the target
                // ratio. Example: 1080 wide and 1920 high with 4:3 gives 5760 - 4320, which is
                // above 0.
                if(mRequestedAspect == 1D) {
                    MR = 4.0f/3.0f;
                    isB = 3 * Pheight - 4 * Pwidth;
                } else if(mRequestedAspect == 2D) {
                    MR = 16.0f/9.0f;
                    isB = 9 * Pheight - 16 * Pwidth;
                }

                // This branch is also reached for any code other than 1 or 2, because isB then
                // stays 0.
                if (isB == 0) {
                    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
                } else if (isB > 0) {
                    // Example: width 1080 with 4:3 gives a size of 1440x1080.
                    Dwidth = Pwidth * MR;
                    Dheight = Pwidth;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) Dwidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) Dheight, MeasureSpec.EXACTLY);
                    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
                } else if (isB < 0) {
                    // With width 1920 and height 1080, 4:3 gives isB < 0, so the size is
                    // 1080x810.
                    Dwidth = Pheight;
                    Dheight = Pheight / MR;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) Dwidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) Dheight, MeasureSpec.EXACTLY);
                    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setScalerate(float scalerate) {
        // Multiplies into the stored factor, so calls compound.
        this.scalerate *= scalerate;
    }

    public void rotate(int degree) {
        this.degree += degree;
        // Java's % keeps the sign, so the angle stays within -359 to 359, and the abs below maps
        // -90 to 90.
        this.degree %= 360;

        int d = Math.abs(this.degree);
        // Only exact multiples of 90 change isresize; other angles leave it unchanged. It becomes
        // true for 90 or 270.
        if (d == 0 || d == 180) {
            isresize = false;
        }
        if (d == 90 || d == 270) {
            isresize = true;
        }
    }
}
