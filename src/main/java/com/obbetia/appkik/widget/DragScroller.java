package com.obbetia.appkik.widget;

/**
 * Implemented by the scrolling parent that a drag can move left or right.
 */
public interface DragScroller {
    int getCurrentPos();

    int getCount();

    /**
     * Tells the scroll parent that the drag has moved left
     */
    void scrollLeft();

    /**
     * Tells the scroll parent that the drag has moved rightward
     */
    void scrollRight();
}
