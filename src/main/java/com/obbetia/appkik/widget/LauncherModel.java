package com.obbetia.appkik.widget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.obbetia.appkik.provider.AppCommander;

import java.util.Map;

public class LauncherModel {
    private Map<Long, ApplicationInfo> mDesktopItems;

    public void setItems(Map<Long, ApplicationInfo> a_Items) {
        mDesktopItems = a_Items;
    }

    /*
     * Mark the cells occupied by items on the given screen.
     */
    void findAllOccupiedCells(boolean[][] a_Occupied, int a_CountX, int a_CountY, int a_Screen) {
        // With no items set, nothing is marked.
        if (mDesktopItems == null) {
            return;
        }

        // The array is only set to true, never cleared, so callers pass a reset array. a_CountX
        // and a_CountY are not checked.
        for (ItemInfo item : mDesktopItems.values()) {
            addOccupiedCells(a_Occupied, a_Screen, item);
        }
    }

    private void addOccupiedCells(boolean[][] a_Occupied, int a_Screen, ItemInfo a_Item) {
        if (a_Item.screen == a_Screen) {
            // Marks every cell the item spans. An item at (1,2) spanning 2x1 marks [1][2] and
            // [2][2]. The array must cover cellX + spanX and cellY + spanY, or indexing throws.
            for (int x = a_Item.cellX; x < ((a_Item.cellX) + (a_Item.spanX)); x++) {
                for (int y = a_Item.cellY; y < ((a_Item.cellY) + (a_Item.spanY)); y++) {
                    a_Occupied[x][y] = true;
                }
            }
        }
    }

    /*
     * Add item to mDesktopItems.
     */
    void addDesktopItem(ApplicationInfo a_Info) {
        // Items are keyed by id, so adding an item with the same id replaces the earlier entry.
        mDesktopItems.put(a_Info.id, a_Info);
    }

    /*
     * Remove item from mDesktopItems.
     */
    public void removeDesktopItem(ItemInfo a_Info) {
        mDesktopItems.remove(a_Info.id);
    }

    /**
     * Move or add an item in database.
     */
    public static void addOrMoveItemInDatabase(Context a_Context, ItemInfo a_Item, int a_Screen,
            int a_CellX, int a_CellY) {
        // Items still at NO_ID are inserted. All others are updated in place.
        if (a_Item.id == ItemInfo.NO_ID) {
            // This Item is a wholly new Item, so we add it to the DB here
            addItemToDatabase(a_Context, a_Item, a_Screen, a_CellX, a_CellY, false);
        } else {
            // This Item already exists in the database, so no need to create a
            // new
            // item DB record; just update the existing record
            moveItemInDatabase(a_Context, a_Item, a_Screen, a_CellX, a_CellY);
        }
    }

    /**
     * Move an item in the DB to a new <cellX, cellY, screen> position.
     */
    public static void moveItemInDatabase(Context a_Context, ItemInfo a_Item, int a_Screen,
            int a_CellX, int a_CellY) {
        // The in-memory position is set before the database write, so it holds even if the update
        // changes no row.
        a_Item.screen = a_Screen;
        a_Item.cellX = a_CellX;
        a_Item.cellY = a_CellY;

        final ContentValues values = new ContentValues();
        final ContentResolver cr = a_Context.getContentResolver();

        values.put("_cellX", a_Item.cellX);
        values.put("_cellY", a_Item.cellY);
        values.put("_screen", a_Item.screen);
        cr.update(AppCommander.Applications.getContentUri(a_Item.id, false), values, null, null);
    }

    /**
     * Insert an item into the database.
     */
    private static void addItemToDatabase(Context a_Context, ItemInfo a_Item, int a_Screen,
            int a_CellX, int a_CellY, boolean a_NotifyDatabase) {
        a_Item.screen = a_Screen;
        a_Item.cellX = a_CellX;
        a_Item.cellY = a_CellY;

        final ContentValues values = new ContentValues();
        final ContentResolver cr = a_Context.getContentResolver();

        a_Item.onAddToDatabase(values);

        // The only caller passes false, so inserts use the no-notification URI.
        Uri result = cr.insert(a_NotifyDatabase ? AppCommander.Applications.CONTENT_URI
                : AppCommander.Applications.CONTENT_URI_NO_NOTIFICATION, values);

        if (result != null) {
            // The new id is read from the second path segment as an int, so a URI ending in /42
            // gives 42. If the insert returns null, the id stays at NO_ID.
            a_Item.id = Integer.parseInt(result.getPathSegments().get(1));
        }
    }
}
