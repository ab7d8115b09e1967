package fi.dormeza.rcshub.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws the bitmap through a clamped shader, clipped to a rounded rectangle inset by the margin.
 */
public class RoundedRectBitmapDrawable extends Drawable {
    private BitmapShader mBitmapShader;
    //actual drawing area; subtracting margin if added
    private RectF mRect;
    private Paint mPaint;
    private float mCornerRadius;
    private boolean mUseCornerRadiusAsRatio = false;
    //corner radius in pixels. should be calculated from given corner radius
    private float mCornerRadiusInPixels;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private int mMargin;
    
    /**
     * @param bitmap source bitmap
     * @param cornerRadius in pixels
     * @param margin if margin is added to bitmap, to avoid cropping
     */
    public RoundedRectBitmapDrawable (Bitmap bitmap, float cornerRadius, int margin) {
        mRect = new RectF();
        init(bitmap, cornerRadius, margin);
    }
    
    /**
     * 
     * @param bitmap source bitmap
     * @param cornerRadiusAsRatio when the given value is 0.5, the drawable is the circle
     * @param margin if margin is added to bitmap, to avoid cropping
     * @param useCornerRadiusAsRatio whether the corner radius is a ratio of the width
     */
    public RoundedRectBitmapDrawable (Bitmap bitmap, float cornerRadiusAsRatio, int margin, boolean useCornerRadiusAsRatio) {
    	mRect = new RectF();
    	mUseCornerRadiusAsRatio = useCornerRadiusAsRatio;
    	init(bitmap, cornerRadiusAsRatio, margin);
   }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmapShader != null) {
            // With no bitmap nothing is drawn; the radius stays 0 until the first bounds change.
            canvas.drawRoundRect(mRect, mCornerRadiusInPixels, mCornerRadiusInPixels, mPaint);
        }
    }

    @Override
    public int getOpacity() {
        // Corners outside the rounded rectangle are left unpainted, so the result is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    	// The paint is always created in init, so alpha and filter can be set even without a
    	// bitmap.
    	mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    	mPaint.setColorFilter(cf);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Inset by the margin on every side from 0, not from bounds.left/top: bounds 100x100 with
        // margin 4 give (4, 4, 96, 96).
        mRect.set(mMargin, mMargin, bounds.width() - mMargin, bounds.height() - mMargin);
        if(mUseCornerRadiusAsRatio){
        	// Works out to width times ratio, rounded up: width 100 and ratio 0.5 give 50, a
        	// circle for square bounds. It uses the full bounds width, not the inset one.
        	mCornerRadiusInPixels = (float) Math.ceil(((float)bounds.width()/2) * (mCornerRadius*2));
        }else{
        	mCornerRadiusInPixels = mCornerRadius;
        }
    }
    
    private void init(Bitmap bitmap, float cornerRadius, int margin){
    	mCornerRadius = cornerRadius;
    	mPaint = new Paint();
    	// -1 tells callers there is no intrinsic size when no bitmap is given.
    	mBitmapWidth = -1;
    	mBitmapHeight = -1;
        if (bitmap != null) {
        	mBitmapWidth = bitmap.getWidth();
            mBitmapHeight = bitmap.getHeight();
            mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint.setAntiAlias(true);
            mPaint.setShader(mBitmapShader);
        }
        mMargin = margin;
    }
    
    @Override
    public int getIntrinsicWidth() {
        return mBitmapWidth;
    }
    
    @Override
    public int getIntrinsicHeight() {
        return mBitmapHeight;
    }

}
