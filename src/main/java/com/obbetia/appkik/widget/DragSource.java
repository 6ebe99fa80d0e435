package com.obbetia.appkik.widget;

import android.view.View;

/**
 * Interface defining an object that can originate a drag. This must be implemented by the
 * container view of the items that may be dragged. 
 *
 */
public interface DragSource {
    /**
     * This method is invoked when a item from this {@link DragSource} has been
     * dropped onto a {@link DropTarget}.
     *
     * @param success Indicates whether the drop was successful or not.
     */
    void onDropCompleted(View target, boolean success);
}
