/*
 * Builds list sections from a cursor column of sizes read in descending order and serves them
 * through SectionIndexer. Thresholds of 3, 2 and 1 MiB split the sizes into four bands.
 * checkDistinctSections walks the cursor once and maps the first row of each new band to that
 * band's index. The section objects are string resource ids for the band names. Registered as an
 * observer on its cursor, it rebuilds on change and clears on invalidation.
 */
package com.obbetia.widget;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import com.obbetia.appkik.R;

/**
 * A simple sizeIndexer to manage sections.
 */
public class SizeIndexer extends DataSetObserver implements SectionIndexer {
  private static final String TAG = "SizeIndexer - ";
  
  /**
   * Thresholds must stay in descending order: band i holds sizes above SECTIONS[i], and the extra
   * last band holds sizes at or below 1 MiB, which is why SECTION_NAMES has one more entry.
   */
  private static int[] SECTIONS = {  
    3 * 1024 * 1024, 
    2 * 1024 * 1024,    
    1 * 1024 * 1024    
  };
  
  private static int[] SECTION_NAMES = {
    R.string.size_max,
    R.string.size_2_3,
    R.string.size_1_2,
    R.string.size_min
  };
  
  private SparseIntArray mPositionToSectionsMap;

  protected Cursor mDataCursor;
  protected int mColumnIndex;
  private int mSectionsCount;
  private Integer[] mSizeArray;

  public SizeIndexer(Cursor a_Cursor, int a_SortedColumnIndex, boolean a_MergeCursor) {
    mColumnIndex = a_SortedColumnIndex;
    setCursor(a_Cursor);
  }

  private void checkDistinctSections() {
    int lSectionId = -1;
    int lPosition = 0;
    mPositionToSectionsMap = new SparseIntArray();
    mSectionsCount = 0;
    mSizeArray = null;

    if (mDataCursor != null) {
      if (mDataCursor.moveToFirst()) {
        do {
          int size = mDataCursor.getInt(mColumnIndex);
          // The first row picks its band by scanning every threshold; its position, always 0,
          // starts the first section.
          if (lSectionId == -1) { 
            for(int i=0; i < SECTIONS.length; i++) {
              if (size > SECTIONS[i]) {
                lSectionId = i;
                break;
              }
            }
            if (lSectionId == -1) lSectionId = SECTIONS.length;
            mPositionToSectionsMap.put(lPosition, lSectionId);
          } else if (lSectionId < SECTIONS.length && size < SECTIONS[lSectionId]) {            
            int newSectionId = -1;
            for(int i=lSectionId + 1; i < SECTIONS.length; i++) {
              if (size > SECTIONS[i]) {
                newSectionId = i;
                break;
              }
            }
            if (newSectionId == -1)  newSectionId = SECTIONS.length;
            if (newSectionId != lSectionId) {
              lSectionId = newSectionId;
              mPositionToSectionsMap.put(lPosition, lSectionId);
            }
          }
          lPosition++;
        } while (mDataCursor.moveToNext());

        // Section count is the number of band starts; SparseIntArray keeps the keys in ascending
        // position order, so index i is the i-th section down the list.
        mSectionsCount = mPositionToSectionsMap.size();
        mSizeArray = new Integer[mSectionsCount];
        for (int i = 0; i < mSectionsCount; i++) {
          // The array holds resource ids, not text; callers must resolve them to strings.
          mSizeArray[i] = SECTION_NAMES[mPositionToSectionsMap.valueAt(i)];
        }
      }
    }
  }

  @Override
  public Object[] getSections() {
    // Null when the cursor is null or empty.
    return mSizeArray;
  }
  
  /**
   * Unregistering from the old cursor first stops its changes from rebuilding sections for the new
   * one.
   */
  public void setCursor(Cursor a_Cursor) {
    if (mDataCursor != null) {
      mDataCursor.unregisterDataSetObserver(this);
    }
    mDataCursor = a_Cursor;
    if (a_Cursor != null) {
      mDataCursor.registerDataSetObserver(this);
    }
    checkDistinctSections();    
  }

  @Override
  public int getPositionForSection(int a_SectionIndex) {
    return mPositionToSectionsMap.keyAt(a_SectionIndex);
  }

  @Override
  public int getSectionForPosition(int a_Position) {
    int lPosition = 0;

    // the section is the last one starting at or before the position
    for (int i = mSectionsCount - 1; i >= 0; i--) {
      lPosition = mPositionToSectionsMap.keyAt(i);
      // Scanning from the last section down returns the first start at or before the position;
      // e.g. starts 0, 5, 12 and position 7 give section 1.
      if (a_Position >= lPosition) {
        return i;
      }
    }

    // Reached when there are no sections, as after invalidation.
    return 0;
  }

  @Override
  public void onChanged() {
    super.onChanged();
    checkDistinctSections();
  }

  @Override
  public void onInvalidated() {
    super.onInvalidated();
    mPositionToSectionsMap.clear();
    mSectionsCount = 0;
    mSizeArray = null;
  }
}
