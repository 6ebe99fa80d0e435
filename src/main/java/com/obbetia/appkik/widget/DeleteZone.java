/*
 * A drop target that removes a favorite. DragLayer calls it as drag listener, to swap it with the
 * handle at drag start and back at drag end, and as drop target while the finger is over it.
 * setLauncher, setDragController and setHandle must be called before a drag starts, because the
 * callbacks use those fields without checks.
 */
package com.obbetia.appkik.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obbetia.appkik.R;

/**
 * Shown in place of the show-all-apps handle while a desktop icon is dragged. An icon dropped on
 * it is no longer a favorite.
 */
public class DeleteZone extends TextView implements DropTarget, DragController.DragListener {
    private ILauncher mLauncher;
    private DragLayer mDragLayer;
    private View mHandle;

    public DeleteZone(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
    }

    public void setLauncher(ILauncher a_Launcher) {
        mLauncher = a_Launcher;
    }

    public void setDragController(DragLayer a_DragLayer) {
        mDragLayer = a_DragLayer;
    }

    public void setHandle(View a_Handle) {
        mHandle = a_Handle;
    }

    @Override
    public void onDragStart(View a_Item, DragSource a_Source, Object a_Info, int a_DragAction) {
        setVisibility(VISIBLE);
        // INVISIBLE, unlike GONE, keeps the handle's space, so the layout does not shift.
        mHandle.setVisibility(INVISIBLE);
    }

    @Override
    public void onDragEnd() {
        setVisibility(INVISIBLE);
        mHandle.setVisibility(VISIBLE);
    }

    @Override
    public boolean acceptDrop(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // Any ItemInfo is accepted, because the drop deletes by its id alone.
        return dragInfo instanceof ItemInfo;
    }

    @Override
    public void onDrop(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // Coordinates and offsets are not needed here; deletion goes by id.
        mLauncher.delete(((ItemInfo) dragInfo).id);
    }

    /**
     * The dragged image takes the delete colour while it is over the zone.
     */
    @Override
    public void onDragEnter(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        mDragLayer.setDragItemColorFilter(new PorterDuffColorFilter(
                getResources().getColor(R.color.delete_color_filter), PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Nothing changes while the finger moves inside the zone; the tint set on enter stays.
     */
    @Override
    public void onDragOver(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
    }

    @Override
    public void onDragExit(DragSource a_Source, int x, int y, int xOffset, int yOffset, Object dragInfo) {
        // Clears the tint. DragLayer also sends exit before a drop, so the tint is gone after a
        // drop as well.
        mDragLayer.setDragItemColorFilter(null);
    }
}
