package com.obbetia.appkik.widget;

/**
 * Interface defining an object that can receive a drag.
 *
 */
public interface DropTarget {
    
    /**
     * Handle an object being dropped on the DropTarget
     * 
     * @param x
     * @param y
     * @param xOffset Distance from the top-left of the cell layout to the top-left of the object
     * @param yOffset Distance from the top-right of the cell layout to the top-left of the object
     * @param dragInfo
     */
    void onDrop(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    /**
     * Enter, over and exit get the same source, position, offsets and drag data as onDrop.
     */
    void onDragEnter(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    /**
     * Called as the drag moves while it stays over this target.
     */
    void onDragOver(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    /**
     * Called when the drag leaves this target without a drop.
     */
    void onDragExit(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    /**
     * Check if a drop action can occur at, or near, the requested location.
     * This will be called just before onDrop.
     * @return True if the drop will be accepted, false otherwise.
     */
    boolean acceptDrop(DragSource a_Source, int x, int y, int xOffset, int yOffset,
            Object dragInfo);
}
