/*
 * A TextView tab entry that reads the same tab attributes as the image variant, plus an optional
 * background colour for the selected state. When the view is selected, it draws a rounded
 * rectangle behind the first text line, then draws the text over it. The colour defaults to opaque
 * white, and white means no paint is created. In that case onDraw draws only the text.
 */
package com.obbetia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obbetia.appkik.R;

public class TabItem extends TextView implements ITabItem {
  private String mTag;
  private String mActivity;
  private boolean mSelected;

  private int mBckColorSelected;
  
  private Paint mPaint;
  private final RectF mRect = new RectF();
  
  private float mDensity;
  /**
   * Padding constants are in dp and are scaled by mDensity when drawn; the corner radius is passed
   * to drawRoundRect unscaled, so it is 8 px.
   */
  private static final float CORNER_RADIUS = 8;
  private static final float PADDING_H = 5;
  private static final float PADDING_V = 1;
    
  public TabItem(Context context, AttributeSet a_Attrs) {
    super(context, a_Attrs);
    init(a_Attrs);
  }

  public TabItem (Context context, AttributeSet a_Attrs, int defStyle) {
    super (context, a_Attrs, defStyle);
    init(a_Attrs);
  }

  private void init(final AttributeSet a_Attrs ) {
    final TypedArray styledAttrs = getContext().obtainStyledAttributes(a_Attrs, R.styleable.TabItem);
    mTag = styledAttrs.getString(R.styleable.TabItem_tag);
    mActivity = styledAttrs.getString(R.styleable.TabItem_activity);
    mSelected = styledAttrs.getBoolean(R.styleable.TabItem_selected, false);
    mBckColorSelected = styledAttrs.getInt(R.styleable.TabItem_bckSelected, 0xFFFFFFFF);
    styledAttrs.recycle();
    
    setFocusable(true);
            
    // An attribute set explicitly to opaque white also leaves the paint null and turns the
    // background off.
    if (mBckColorSelected != 0xFFFFFFFF) {
      mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mPaint.setColor(mBckColorSelected);
    }
    mDensity = getContext().getResources().getDisplayMetrics().density;
    // This replaces any padding from XML with 0 on three sides and 2 dp at the bottom.
    setPadding(0, 0, 0, (int) (2 * mDensity));
    // A negative gap of 7 dp pulls the compound drawable and the text closer together.
    setCompoundDrawablePadding((int) (-7 * mDensity));
  }
  
  public View getView() {
    return this;
  }
  
  public String getTag() {
    return mTag;
  }
  
  public boolean isDefault() {
    return mSelected;
  }
  
  public String getActivity() {
    return mActivity;
  }  
  
  @Override
  public void onDraw (Canvas canvas) {
    if (mPaint != null) {
      // This checks the View selected state, not the default flag read from XML.
      if (isSelected()) {        
        final Layout layout = getLayout();
        final RectF rect = mRect;
        final int left = getCompoundPaddingLeft();
        // Line bounds from the layout are relative to the text area, so the left compound padding
        // and the extended top padding shift them into view coordinates; at density 2, a line
        // spanning 10 to 60 with zero left padding gives a rectangle from 0 to 70.
        final int top = getExtendedPaddingTop();
                            
        // rounded background around the first line of text
        rect.set(left + layout.getLineLeft(0) - PADDING_H * mDensity, layout.getLineTop(0) + top - PADDING_V * mDensity, 
            left + layout.getLineRight(0) + PADDING_H * mDensity, layout.getLineBottom(0) + top + PADDING_V * mDensity);

        canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, mPaint);               
      }
    }
    // Drawing the text after the background keeps the text on top.
    super.onDraw(canvas);                 
  }
}
