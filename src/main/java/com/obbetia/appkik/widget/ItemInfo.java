/*
 * Grid placement record for a desktop item: id, screen, top-left cell, span and type. It comes
 * with a copy constructor and a method that writes the stored position.
 */
package com.obbetia.appkik.widget;

import android.content.ContentValues;

public class ItemInfo {
    /**
     * NO_ID marks an item not yet inserted, so LauncherModel inserts it instead of updating it.
     */
    static final int NO_ID = -1;

    /**
     * Identifier: applications.id.
     */
    public long id = NO_ID;

    /**
     * Screen index and cell position.
     */
    public int screen = -1;
    public int cellX = -1;
    public int cellY = -1;

    /**
     * Number of cells spanned horizontally.
     */
    int spanX = 1;

    /**
     * Number of cells spanned vertically.
     */
    int spanY = 1;

    public int itemType;

    ItemInfo() {
    }

    ItemInfo(ItemInfo a_Info) {
        id = a_Info.id;
        cellX = a_Info.cellX;
        cellY = a_Info.cellY;
        spanX = a_Info.spanX;
        spanY = a_Info.spanY;
        screen = a_Info.screen;
        itemType = a_Info.itemType;
    }

    /**
     * Writes only the screen and cell; id, span and type are not put.
     */
    void onAddToDatabase(ContentValues a_Values) {
        a_Values.put("_screen", screen);
        a_Values.put("_cellX", cellX);
        a_Values.put("_cellY", cellY);
    }
}
