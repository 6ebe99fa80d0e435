/*
 * An ImageView tab entry that reads its tag, activity name and default-selected flag from the
 * TabItem styleable attributes and exposes them through ITabItem.
 */
package com.obbetia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obbetia.appkik.R;

public class TabImageItem extends ImageView implements ITabItem {
  private String mTag;
  private String mActivity;
  private boolean mSelected;
  
  public TabImageItem(Context context, AttributeSet a_Attrs) {
    super(context, a_Attrs);
    init(a_Attrs);
  }

  public TabImageItem (Context context, AttributeSet a_Attrs, int defStyle) {
    super (context, a_Attrs, defStyle);
    init(a_Attrs);
  }

  private void init(final AttributeSet a_Attrs ) {
    final TypedArray styledAttrs = getContext().obtainStyledAttributes(a_Attrs, R.styleable.TabItem);
    mTag = styledAttrs.getString(R.styleable.TabItem_tag);
    mActivity = styledAttrs.getString(R.styleable.TabItem_activity);
    // The selected flag defaults to false when the attribute is absent.
    mSelected = styledAttrs.getBoolean(R.styleable.TabItem_selected, false);
    // The TypedArray is recycled as soon as its values are copied into fields.
    styledAttrs.recycle();

    setFocusable(true);        
  }
  
  public View getView() {
    return this;
  }
  
  /**
   * Returns the XML tag attribute as a String, so values stored with View.setTag are not returned
   * here.
   */
  public String getTag() {
    return mTag;
  }
  
  public boolean isDefault() {
    return mSelected;
  }
  
  public String getActivity() {
    return mActivity;
  }  
}
