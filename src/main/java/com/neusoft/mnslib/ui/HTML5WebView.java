/*
 * Clamps a web view's measured size to fixed dip limits after normal measurement, allowing a
 * taller height when the solo flag is set.
 */
package com.neusoft.mnslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.webkit.WebView;

public class HTML5WebView extends WebView{

  private int currentWidth;
  private int currentHeight;

  private float maxWidthInDip = 266.0f;
  private float maxHeightInDip = 222.0f;
  private float maxHeightInDipWhenSolo = 366.0f;

  public boolean isInSolo() {
  	return inSolo;
  }

  public void setInSolo(boolean inSolo) {
  	this.inSolo = inSolo;
  }

  /**
   * Read on each measure pass; changing it does not itself trigger a new measure.
   */
  private boolean inSolo = false;

  public HTML5WebView(Context context) {
    super(context);
  }

  public HTML5WebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Limits become pixels at the current density: 266 dip is 399 px at density 1.5.
    if (inSolo) {
    	currentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeightInDipWhenSolo, getResources().getDisplayMetrics());
    } else {
    	currentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeightInDip, getResources().getDisplayMetrics());
    }
    currentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxWidthInDip, getResources().getDisplayMetrics());

    // Only shrinks; each setMeasuredDimension keeps the other measured dimension, so the height
    // cap survives the width check.
    if (currentHeight > -1 && getMeasuredHeight() > currentHeight) {
      setMeasuredDimension(getMeasuredWidth(), currentHeight);
    }

    if (currentWidth > -1 && getMeasuredWidth() > currentWidth) {
      setMeasuredDimension(currentWidth, getMeasuredHeight());
    }
  }
}
