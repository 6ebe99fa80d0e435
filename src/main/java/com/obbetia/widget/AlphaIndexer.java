/*
 * Section index for a cursor-backed list that groups rows by the first letter of one column.
 * checkDistinctSections walks every row once and records the row where each new letter begins; the
 * SectionIndexer methods answer from that map. The indexer observes its cursor, so a data change
 * rebuilds the sections and an invalidation clears them.
 */
package com.obbetia.widget;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import java.text.Collator;

public class AlphaIndexer extends DataSetObserver implements SectionIndexer {

	protected Cursor mDataCursor;
	protected int mColumnIndex;
	private SparseIntArray mPositionToSectionsMap;
	private int mSectionsCount;
	private String[] mAlphabetArray;
	private static final String TAG = "AlphaIndexer - ";
	private Collator mCollator;

	public AlphaIndexer(Cursor a_Cursor, int a_SortedColumnIndex, boolean a_MergeCursor)
	{
		mColumnIndex = a_SortedColumnIndex;
		// Must be set before setCursor, which compares letters. Primary strength ignores case and
		// accents, so "É" and "E" share a section.
		mCollator = Collator.getInstance();  
		mCollator.setStrength(Collator.PRIMARY); 
		setCursor(a_Cursor);
	}

	private void checkDistinctSections() {
		String curName = null;
		String lastName = null;
		int tmpCount=0;

		mPositionToSectionsMap = new SparseIntArray();
		mSectionsCount = 0;
		mAlphabetArray = null;

		// With no cursor or no rows, sections stay null and the count zero.
		if(mDataCursor != null && mDataCursor.moveToFirst())
		{
			do
			{
				curName = mDataCursor.getString(mColumnIndex);
				if(curName != null)
					curName = curName.toUpperCase();
				if((curName == null) || (curName.length() == 0))
					curName = " ";
				// A new section starts whenever the first letter changes
				if(compare(curName, lastName) != 0)
				{
					mPositionToSectionsMap.put(tmpCount, curName.charAt(0));
				}
				// Only the first letter is kept; while it is null, compare returns -1, so row 0
				// always opens a section. Rows "anna", "Alex", "bob" give {0:'A', 2:'B'}.
				lastName = curName.substring(0,1);
				tmpCount++;
			} while(mDataCursor.moveToNext());

			// SparseIntArray keeps keys ascending, so section indexes follow row order.
			mSectionsCount = mPositionToSectionsMap.size(); 
			mAlphabetArray = new String[mSectionsCount];
			for(int i=0;i<mSectionsCount;i++)
			{
				mAlphabetArray[i] = String.valueOf((char)mPositionToSectionsMap.valueAt(i)); 
			}
		}
	}

	@Override
	public Object[] getSections() {
		return mAlphabetArray;
	}

	public void setCursor(Cursor a_Cursor)
	{
		if(mDataCursor != null)
		{
			mDataCursor.unregisterDataSetObserver(this);
		}
		mDataCursor = a_Cursor;
		if(a_Cursor != null)
		{
			mDataCursor.registerDataSetObserver(this);
		}

		checkDistinctSections();
	}

	protected int compare(String a_Word, String a_Letter)
	{
		String firstLetter;
		int retval;
		
		if(a_Letter == null && a_Word == null)
			retval = 0;
		else
			if(a_Letter == null || a_Word == null)
				retval = -1;
			else
		{

			if(a_Word.length() == 0)
			{
				firstLetter = " ";
			}
			else
			{
				firstLetter = a_Word.substring(0, 1);
			}


			retval = mCollator.compare(firstLetter, a_Letter);
		}
		return retval;
	}
	@Override
	public int getPositionForSection(int a_SectionIndex) {
		return mPositionToSectionsMap.keyAt(a_SectionIndex);
	}

	@Override
	public int getSectionForPosition(int a_Position) {
		int section=0;
		int position=0;
		
		// Finds the last section starting at or before the position: with starts {0, 2}, position
		// 1 gives section 0 and position 5 gives 1.
		for (section = mSectionsCount -1; section >=0; section--)
		{
			position = getPositionForSection(section);
			if (a_Position >= position)
			{
				return section;
			}
		}
		return 0;
	}
	
	@Override
	public void onChanged()
	{
		super.onChanged();
		checkDistinctSections();
	}

	@Override
	public void onInvalidated() {
		super.onInvalidated();
		mPositionToSectionsMap.clear();
		mSectionsCount = 0;
		mAlphabetArray = null;
	}
}
