/*
 * Adds header and divider view slots to the SeparatorCache fields.
 */
package com.obbetia.widget;

import android.view.View;

public abstract class ListItemCache extends SeparatorCache {
    public View header;
    public View divider;
}
