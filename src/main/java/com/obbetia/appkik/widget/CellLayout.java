/*
 * Lays out and hit-tests one screen of the desktop grid. Each child carries a LayoutParams with
 * its top-left cell and span. onMeasure sizes a child to its span, and onLayout centres it in its
 * first cell's slot. Touch-downs are mapped to a cell and stored as the view tag without taking
 * the event. getOccupiedCells and CellInfo.findCellForSpan use the same cell coordinates to look
 * for free room.
 */
package com.obbetia.appkik.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obbetia.appkik.R;

/**
 * One desktop screen: a grid of COUNT_X x COUNT_Y cells. Each cell gets an even share of the
 * layout, and its child (cell_width x cell_height) is centred in it. The tag is a CellInfo for
 * the last touch-down, read when a long press follows.
 */
public class CellLayout extends ViewGroup {
    static final int COUNT_X = 4;
    static final int COUNT_Y = 3;

    /**
     * The index of this screen, copied into every CellInfo.
     */
    private final int mScreen;
    /**
     * The fixed child size from resources, independent of the slot size.
     */
    private final int mCellWidth;
    private final int mCellHeight;

    public CellLayout(Context a_Context, int a_Screen) {
        super(a_Context);
        mScreen = a_Screen;
        mCellWidth = getResources().getDimensionPixelSize(R.dimen.cell_width);
        mCellHeight = getResources().getDimensionPixelSize(R.dimen.cell_height);
    }

    /**
     * A touch-down records its cell and the child there (null for an empty cell).
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent a_Event) {
        if (a_Event.getAction() == MotionEvent.ACTION_DOWN) {
            CellInfo info = new CellInfo();
            info.screen = mScreen;
            // getX is relative to this view, so the full width maps onto COUNT_X columns.
            info.cellX = pointToCell((int) a_Event.getX(), getWidth(), COUNT_X);
            info.cellY = pointToCell((int) a_Event.getY(), getHeight(), COUNT_Y);
            info.cell = getChildAtCell(info.cellX, info.cellY);
            setTag(info);
        }
        // Never intercepts, so the children still get the event.
        return false;
    }

    /**
     * The cell of a coordinate along one axis, kept inside the grid.
     */
    static int pointToCell(int a_Pos, int a_Size, int a_Count) {
        // For example, x 250 in a width of 480 with 4 columns gives 250*4/480 = 2. x 480 gives 4,
        // clamped to 3, and x -200 gives -1, clamped to 0.
        return Math.max(0, Math.min(a_Pos * a_Count / a_Size, a_Count - 1));
    }

    /**
     * The child covering the cell, or null.
     */
    View getChildAtCell(int a_CellX, int a_CellY) {
        // The walk starts from the last added child, so where spans overlap the child drawn on top
        // wins.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (a_CellX >= lp.cellX && a_CellX < lp.cellX + lp.cellHSpan
                    && a_CellY >= lp.cellY && a_CellY < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    /**
     * The cells the children take, row by row: cell (x, y) is at y * COUNT_X + x.
     */
    public boolean[] getOccupiedCells() {
        boolean[] occupied = new boolean[COUNT_X * COUNT_Y];
        for (int y = 0; y < COUNT_Y; y++) {
            for (int x = 0; x < COUNT_X; x++) {
                // A cell covered by a spanning child counts as occupied, not only that child's
                // top-left cell.
                occupied[y * COUNT_X + x] = getChildAtCell(x, y) != null;
            }
        }
        return occupied;
    }

    @Override
    protected void onMeasure(int a_WidthMeasureSpec, int a_HeightMeasureSpec) {
        int width = MeasureSpec.getSize(a_WidthMeasureSpec);
        int height = MeasureSpec.getSize(a_HeightMeasureSpec);
        // The layout takes all the space offered, whatever the spec mode.
        setMeasuredDimension(width, height);
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Each extra column adds a full slot to the cell width. For example, span 2 on a 480
            // px layout with cell_width 80 gives 120 + 80 = 200 px.
            child.measure(MeasureSpec.makeMeasureSpec((lp.cellHSpan - 1) * width / COUNT_X + mCellWidth,
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((lp.cellVSpan - 1) * height / COUNT_Y
                    + mCellHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean a_Changed, int a_L, int a_T, int a_R, int a_B) {
        // For example, 480 px wide gives slots of 120 px, and an 80 px cell in column 1 starts at
        // 120 + 20 = 140.
        int slotWidth = (a_R - a_L) / COUNT_X;
        int slotHeight = (a_B - a_T) / COUNT_Y;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = lp.cellX * slotWidth + (slotWidth - mCellWidth) / 2;
            int top = lp.cellY * slotHeight + (slotHeight - mCellHeight) / 2;
            // The size comes from onMeasure, so a spanning child extends right and down from its
            // first cell.
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * Where a child stands: its top-left cell and how many cells it spans.
     */
    static class LayoutParams extends ViewGroup.LayoutParams {
        int cellX;
        int cellY;
        int cellHSpan;
        int cellVSpan;

        LayoutParams(int a_CellX, int a_CellY, int a_SpanX, int a_SpanY) {
            // The sizes passed to super are not used here: onMeasure and onLayout read only the
            // cell fields.
            super(FILL_PARENT, FILL_PARENT);
            cellX = a_CellX;
            cellY = a_CellY;
            cellHSpan = a_SpanX;
            cellVSpan = a_SpanY;
        }
    }

    /**
     * A cell of a screen and the child there, or, from Workspace.findAllVacantCells*, a snapshot
     * of a screen's taken cells in which findCellForSpan looks for room.
     */
    public static final class CellInfo {
        public View cell;
        /**
         * -1 means no cell has been set.
         */
        public int cellX = -1;
        public int cellY = -1;
        public int screen = -1;

        /**
         * Taken cells of the snapshot, indexed [x][y].
         */
        boolean[][] occupied;

        /**
         * Finds the first free a_SpanX x a_SpanY area, row by row, and writes its top-left cell
         * into a_CellXY. False when the snapshot has no such room.
         */
        public boolean findCellForSpan(int[] a_CellXY, int a_SpanX, int a_SpanY) {
            // Rows are the outer loop and columns the inner one. For example, with only (0,0)
            // taken, a 1x1 search returns (1,0), not (0,1).
            for (int y = 0; y + a_SpanY <= COUNT_Y; y++) {
                next:
                for (int x = 0; x + a_SpanX <= COUNT_X; x++) {
                    for (int i = x; i < x + a_SpanX; i++) {
                        for (int j = y; j < y + a_SpanY; j++) {
                            if (occupied[i][j]) {
                                // continue next moves to the next x as soon as one taken cell is
                                // found.
                                continue next;
                            }
                        }
                    }
                    a_CellXY[0] = x;
                    a_CellXY[1] = y;
                    return true;
                }
            }
            return false;
        }
    }
}
