/*
 * An ImageView that, while being measured, rescales its bitmap to a target width, caps the
 * resulting height, and can paint a two-tone dashed border over itself. Each constructor, outside
 * edit mode, sets the target width to the intrinsic width of the title background drawable minus
 * 9dp on each side; in edit mode it stays 0 and the parent's width is used. onMeasure builds a new
 * scaled bitmap from the current one and installs it, so measuring also replaces the image. onDraw
 * adds the border only after setDrawBorder(true).
 */
package com.neusoft.mnslib.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.neusoft.mnslib.util.ResourceId;

public class ScalableImageView extends ImageView {
    /**
     * Target width in pixels; 0 means use the width from the parent's measure spec.
     */
    int maxWidth;
    boolean drawBorder;

    public ScalableImageView(Context context) {
        super(context);

        if(!isInEditMode()) {
        	int resId = ResourceId.get(context, "drawable.mns_notification_bg_title");
            Resources resources = context.getResources();
            Drawable drawable = resources.getDrawable(resId);
            float horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, resources.getDisplayMetrics());
            // Example: a 300px-wide background at density 2 gives 18px padding, so maxWidth = 300
            // - 36 = 264.
            maxWidth = drawable.getIntrinsicWidth() - ((int) (2 * horizontalPadding));
        }
    }

    public ScalableImageView(Context context, final AttributeSet attrs) {
        super(context, attrs);

        if(!isInEditMode()) {
        	int resId = ResourceId.get(context, "drawable.mns_notification_bg_title");
            Resources resources = context.getResources();
            Drawable drawable = resources.getDrawable(resId);
            float horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, resources.getDisplayMetrics());
            maxWidth = drawable.getIntrinsicWidth() - ((int) (2 * horizontalPadding));
        }
    }

    public ScalableImageView(Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if(!isInEditMode()) {
        	int resId = ResourceId.get(context, "drawable.mns_notification_bg_title");
            Resources resources = context.getResources();
            Drawable drawable = resources.getDrawable(resId);
            float horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, resources.getDisplayMetrics());
            maxWidth = drawable.getIntrinsicWidth() - ((int) (2 * horizontalPadding));
        }
    }

    /**
     * Only sets the flag; the border appears at the next onDraw.
     */
    void setDrawBorder(boolean b) {
        drawBorder = b;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpec;
        if (maxWidth == 0) {
            // The spec size is taken whatever the spec mode is.
            widthSpec = View.MeasureSpec.getSize(widthMeasureSpec);
        }
        else {
            widthSpec = maxWidth;
        }
        final int heightSpec = View.MeasureSpec.getSize(heightMeasureSpec);

        // The current drawable must be a BitmapDrawable, or this cast fails.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        Bitmap bm = drawable.getBitmap();

        if (bm != null) {
            final int width = bm.getWidth();
            final int height = bm.getHeight();
            // Width-to-height ratio. Example: a 400x200 bitmap gives factor 2, so with widthSpec
            // 264 the new height is 132.
            final float factor = (float) width / (float) height;

            final float newWidth = widthSpec;
            final float newHeight = newWidth / factor;

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            Display display = wm.getDefaultDisplay();
            int screenHeight = display.getHeight();

            float density = metrics.density;
            // The height cap is the smaller of the parent's height and 0.2833 x screen height x
            // density. Example: an 800px screen at density 1.5 gives (int) 339.96 = 339.
            int maxImageHeight = Math.min(heightSpec, (int) (0.2833*screenHeight * density));

            if (newHeight > maxImageHeight) {
                // A capped view is shorter than the scaled bitmap, so FIT_CENTER shrinks it to
                // fit. The else branch does not reset the scale type, so once set it stays.
                setScaleType(ImageView.ScaleType.FIT_CENTER);
                setMeasuredDimension(widthSpec, maxImageHeight);
            }
            else {
                setMeasuredDimension(widthSpec, (int) newHeight);
            }

            Matrix matrix = new Matrix();
            // Scales to exactly newWidth x newHeight, even when the measured height was capped.
            matrix.postScale(newWidth / width, newHeight / height);

            // Each pass replaces the image with a bitmap scaled from the current one. Outside edit
            // mode the old bitmap is recycled, so the original is not kept.
            if(!bm.isRecycled()){
            	Bitmap resized = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
                if(!isInEditMode()){
                	bm.recycle();
                }
                setImageBitmap(resized);
            }
        }
        else {
            // With no bitmap the view takes the parent's sizes unchanged.
            setMeasuredDimension(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (drawBorder) {
            int w = getWidth();
            int h = getHeight();

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            float density = metrics.density;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            // Example: density 2 gives 8 - 1 = 7px. Lines run along the view's edges, so half of
            // each stroke lies outside the view bounds.
            paint.setStrokeWidth(((int) (4*density)) - 1);
            paint.setAntiAlias(true);
            paint.setColor(0xFFFFFFFF);

            canvas.drawLine(0f, 0f, w, 0f, paint);
            canvas.drawLine(0f, 0f, 0f, h, paint);
            canvas.drawLine(w, 0f, w, h, paint);
            canvas.drawLine(0f, h, w, h, paint);

            // black dashes over the white line give a dashed two-tone border
            paint.setColor(0xFF000000);
            int segmentLength = (int) (5*density);
            // Dash and gap are equal. At density 2 there are 10px black dashes, and the white line
            // shows through 10px gaps.
            paint.setPathEffect(new DashPathEffect(new float[]{segmentLength, segmentLength}, 0));

            canvas.drawLine(0f, 0f, w, 0f, paint);
            canvas.drawLine(0f, 0f, 0f, h, paint);
            canvas.drawLine(w, 0f, w, h, paint);
            canvas.drawLine(0f, h, w, h, paint);
        }
    }
}
