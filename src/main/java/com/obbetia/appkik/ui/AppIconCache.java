/*
 * Caches app icon bitmaps decoded from a cursor blob column, keyed by an int, in one shared lazily
 * created instance. Entries are held through SoftReference, so the garbage collector can drop them
 * under memory pressure, and get then decodes them again from the cursor.
 */
package com.obbetia.appkik.ui;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import java.lang.ref.SoftReference;

public class AppIconCache {
    public static AppIconCache mInstance = null;
    protected SparseArray<SoftReference<Bitmap>> mIconCache =
        new SparseArray<SoftReference<Bitmap>>();
    
    public static AppIconCache getInstance() {
        if (mInstance == null) {
            mInstance = new AppIconCache();
        }
        return mInstance;
    }
    
    private AppIconCache() {
        
    }
    
    /**
     * Returns null when there is no live cached bitmap and the column is null, or when decoding
     * runs out of memory. A blob that BitmapFactory can't decode is cached as an empty reference,
     * so it is decoded again on the next call.
     */
    public Bitmap get(int a_Key, Cursor a_Cursor, int a_ColumnIndex) {
        
        // Try the softref cache first
        Bitmap photo = null;
        SoftReference<Bitmap> ref = mIconCache.get(a_Key);
        if (ref != null) {
            photo = ref.get();
        }
        
        if (photo == null && !a_Cursor.isNull(a_ColumnIndex)) {
            try {
                byte[] photoData = a_Cursor.getBlob(a_ColumnIndex);
                photo = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                mIconCache.put(a_Key, new SoftReference<Bitmap>(photo));
            } catch (OutOfMemoryError e) {
                // Not enough memory to decode the photo; return null (the caller will
                // have to deal with this).
                photo = null;
            }
        }
        
        return photo;
    }
}
