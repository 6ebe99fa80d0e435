/*
 * Plain data holder for one desktop favorite, naming the package and activity to launch, the title
 * and icon to show, and the view that shows them, with id and position inherited from ItemInfo.
 */
package com.obbetia.appkik.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A favorite application on the desktop: its row in the applications table, its position (from
 * ItemInfo) and the icon view that shows it.
 */
public class ApplicationInfo extends ItemInfo {
    public String appId;
    public String packageName;
    public String className;
    public CharSequence title;
    public Drawable icon;

    /**
     * True once icon has been scaled to the desktop icon size.
     */
    public boolean filtered;

    /**
     * The view on the desktop whose tag is this item.
     */
    public View iconView;

    public ApplicationInfo() {
    }
}
