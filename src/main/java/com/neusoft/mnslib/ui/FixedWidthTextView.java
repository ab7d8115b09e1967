/*
 * Caps a text view's maximum width at a named drawable's intrinsic width less a margin, so the
 * text wraps within that image.
 */
package com.neusoft.mnslib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.neusoft.mnslib.util.ResourceId;

public class FixedWidthTextView extends TextView {
	
	public FixedWidthTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	void setWidthFromResourceName(Context context, String resourceName,
			int pixelsToSubtract) {
		int id = ResourceId.get(context, resourceName);
		Drawable d = context.getResources().getDrawable(id);
		
		// A 300 px drawable with 40 subtracted gives a 260 px cap.
		setMaxWidth(d.getIntrinsicWidth() - pixelsToSubtract);
	}
}
