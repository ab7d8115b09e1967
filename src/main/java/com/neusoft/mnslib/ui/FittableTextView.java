package com.neusoft.mnslib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.neusoft.mnslib.util.ResourceId;

/**
 * A text view that auto-sizes its text to fit the size of a given
 * drawable.
 * 
 * The anchoring drawable is set by calling
 * {@link FittableTextView#setAnchoringDrawable} where the provided
 * resource name is a string query that identifies a resource of type
 * Drawable. Without an anchoring drawable the text is not resized.
 * 
 */
public class FittableTextView extends TextView {
	
	Drawable mAnchor;
	
	public FittableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	void setAnchoringDrawable(Context context, String resourceName) {
		int id = ResourceId.get(context, resourceName);
		mAnchor = context.getResources().getDrawable(id);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// With no anchor set, the text is drawn at its current size.
		if (mAnchor != null) {
			int anchorWidth = mAnchor.getIntrinsicWidth();
			
			TextPaint paint = getPaint();
			// Syncs the paint to the view's size before measuring.
			paint.setTextSize(getTextSize());
			
			CharSequence text = getText();
			float textWidth = paint.measureText(text.toString());
			// Shrinks 1 px at a time, down to a size of 1 px, until the text fits 20 px inside the
			// anchor. A 200 px anchor, for example, needs text of at most 180 px.
			while (textWidth > anchorWidth - 20 && getTextSize() > 1) {
				float fontSize = getTextSize() - 1;
				setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				paint.setTextSize(fontSize);
				
				textWidth = paint.measureText(text.toString());
			}
		}
		
		super.onDraw(canvas);
	}
}
