package com.obbetia.appkik.widget;

import android.view.View;

/**
 * A drag carries a view, its source, a data object and an action, which is DRAG_ACTION_MOVE or
 * DRAG_ACTION_COPY. Listeners hear of it at the start through onDragStart and at the end through
 * onDragEnd.
 */
public interface DragController {
    /**
     * Indicates the drag is a move.
     */
    static int DRAG_ACTION_MOVE = 0;

    /**
     * Indicates the drag is a copy.
     */
    static int DRAG_ACTION_COPY = 1;

    /**
     * Interface to receive notifications when a drag starts or stops
     */
    interface DragListener {

        /**
         * A drag has begun
         *
         * @param source An object representing where the drag originated
         * @param info The data associated with the object that is being dragged
         * @param dragAction The drag action: either {@link DragController#DRAG_ACTION_MOVE}
         *        or {@link DragController#DRAG_ACTION_COPY}
         */
        void onDragStart(View a_Item, DragSource source, Object info, int dragAction);

        /**
         * The drag has ended
         */
        void onDragEnd();
    }

    /**
     * Starts a drag.
     *
     * @param v The view that is being dragged
     * @param source An object representing where the drag originated
     * @param dragInfo The data associated with the object that is being dragged
     * @param dragAction The drag action: either {@link #DRAG_ACTION_MOVE} or
     *        {@link #DRAG_ACTION_COPY}
     */
    void startDrag(View v, DragSource source, Object dragInfo, int dragAction);
}
