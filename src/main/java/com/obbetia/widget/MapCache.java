package com.obbetia.widget;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
    
    private int mSizeMax;

    public MapCache(int a_SizeMax) {
        super(a_SizeMax);
        
        mSizeMax = a_SizeMax;
    }
    
    public int getSizeMax() {
        return mSizeMax;
    }
    
    @Override 
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Evicts the oldest insertion once the size passes mSizeMax, so at most mSizeMax entries
        // remain after each put.
        return size() > mSizeMax;
    }

}
