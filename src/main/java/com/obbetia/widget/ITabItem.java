/*
 * A tab entry: its view, identifying strings, default flag and a touch listener hook.
 */
package com.obbetia.widget;

import android.view.View;

public interface ITabItem {
    public String getActivity();
    public String getTag();
    public boolean isDefault();
    public View getView();
    public void setOnTouchListener(View.OnTouchListener a_OnTouchListener);
}
