/*
 * A TextView that can draw its content shifted up by a set offset and tile a bitmap across the
 * width to the right of its text. setRightBitmap stores the bitmap and a density-scaled gap, then
 * requests layout. On the next measure, onMeasure records where text plus gap ends in mTextWidth
 * and takes the full spec width. onDraw draws the text, then repeats the bitmap from mTextWidth to
 * the canvas edge, centred vertically.
 */
package com.obbetia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
  private static final String TAG = "MyTextView - ";
  
  private Bitmap mRightBitmap;
  private float mRightPadding;
  private int mTranslateY;
  private int mTextWidth;
  
  public MyTextView(Context a_Context) {
    super(a_Context);
    init(null);
  }

  public MyTextView (Context a_Context, AttributeSet a_Attrs) {
    super (a_Context, a_Attrs);
    init(a_Attrs);
  }

  public MyTextView (Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
    super (a_Context, a_Attrs, a_DefStyle);
    init(a_Attrs);
  }

  private void init(final AttributeSet a_Attrs) {
  }

  public void setText(int a_TranslateY, String a_Text) {
    mTranslateY = a_TranslateY;
    setText(a_Text);
  }
  
  public void setRightBitmap(Bitmap a_Bitmap, int a_Padding) {
    mRightBitmap = a_Bitmap;
    // The gap arrives in dp and is scaled to pixels, so a padding of 4 at density 2 becomes 8 px.
    mRightPadding = a_Padding * getContext().getResources().getDisplayMetrics ().density;
    // onMeasure finds where the tiles start.
    requestLayout();
  }
  
  @Override
  protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    
    if (mRightBitmap != null) {
      int compoundPaddingLeft = getCompoundPaddingLeft();
      // Recomputed only while a bitmap is set: for example, a 10 px left compound padding, 100 px
      // of measured text and an 8 px gap give 118.
      mTextWidth = compoundPaddingLeft + (int) (getPaint().measureText(this.getText().toString()) + mRightPadding);

      int width = MeasureSpec.getSize(widthMeasureSpec);

      // The spec size is used whatever its mode, so the view spans all the width offered and
      // leaves room for the tiles.
      setMeasuredDimension(width, getMeasuredHeight());
    }

  }
  
  @Override
  protected void onDraw (Canvas a_Canvas) {
    // The translation comes before super.onDraw, so the text and the later bitmap tiles are all
    // moved up together; zero or negative offsets draw unshifted.
    if (mTranslateY > 0) {
      a_Canvas.translate(0, -mTranslateY);
    }
    super.onDraw (a_Canvas);
    
    if (mRightBitmap != null) {
      int w = a_Canvas.getWidth() - mTextWidth;
      // Vertical centre of the bitmap within the measured height, e.g. (40 - 20) / 2 = 10.
      int y = (getMeasuredHeight() - mRightBitmap.getHeight()) / 2;
      
      // tile the bitmap over the space right of the text
      int nb = w / mRightBitmap.getWidth();
      // This rounds the tile count up so the last partial gap is covered: w = 100 with a 30 px
      // bitmap gives 3, then 90 < 100 makes 4, the last one clipped at the edge; when w is zero or
      // negative the count stays at or below zero and nothing is drawn.
      if (nb * mRightBitmap.getWidth() < w) nb++;
      
      for(int i=0; i<nb; i++) {
        a_Canvas.drawBitmap(mRightBitmap, mTextWidth + i * mRightBitmap.getWidth(), y, null);
      }
    }
  }
  
  

  @Override
  public void scrollBy(int a_X, int a_Y) {
    super.scrollBy(a_X, a_Y);
  }

  @Override
  public void scrollTo(int a_X, int a_Y) {
    super.scrollTo(a_X, a_Y);
  }
  
}
