/*
 * Orders SortingObject entries for listing a cache. Each comparison fetches both entries' sort
 * keys for the chosen category, then compares them either as text or as signed longs, ascending or
 * reversed. A category of none always sorts numerically ascending, whatever order is requested.
 */
package com.lorsanor.Cache;

import java.util.Comparator;

public class SortCacheObjects implements Comparator {
	private int sortCategory = 0;
	private int sortOrder = 0;
	
    public SortCacheObjects(int useSortCategory, int useSortOrder) {
    	this.sortCategory = useSortCategory;
    	// Sequence order is always numeric ascending
    	if (this.sortCategory == Cache.SORT_CATEGORY_NONE) {
    		this.sortOrder = Cache.SORT_ORDER_NUMERICAL;
    	} else {
    		this.sortOrder = useSortOrder;
    	}
    }

    @Override
    public int compare(Object em1, Object em2) {
        String k1 = ((SortingObject) em1).getSortKey(this.sortCategory);
        String k2 = ((SortingObject) em2).getSortKey(this.sortCategory);
        switch (this.sortOrder) {
        	case Cache.SORT_ORDER_ALPHABETICAL : return k1.compareTo(k2);
        	case Cache.SORT_ORDER_REVERSE_ALPHABETICAL : return k2.compareTo(k1);
        	// Keys that do not parse as a long, the empty string included, count as
        	// Long.MAX_VALUE. So "12" sorts before "abc", and two such keys compare equal.
        	case Cache.SORT_ORDER_NUMERICAL : {
        		Long n1, n2;
        		try {
        			n1 = Long.valueOf(k1);
        		} catch (NumberFormatException nfe1) {
        			n1 = new Long(Long.MAX_VALUE);
        		}
        		try {
        			n2 = Long.valueOf(k2);
        		} catch (NumberFormatException nfe2) {
        			n2 = new Long(Long.MAX_VALUE);
        		}
        		return n1.compareTo(n2);
        	}
        	// The same parsing rule, with the comparison reversed, puts keys that are not numbers
        	// first.
        	case Cache.SORT_ORDER_REVERSE_NUMERICAL : {
            		Long n1, n2;
            		try {
            			n1 = Long.valueOf(k1);
            		} catch (NumberFormatException nfe1) {
            			n1 = new Long(Long.MAX_VALUE);
            		}
            		try {
            			n2 = Long.valueOf(k2);
            		} catch (NumberFormatException nfe2) {
            			n2 = new Long(Long.MAX_VALUE);
            		}
                    return n2.compareTo(n1);
        	}
        	// An unknown order makes every pair equal.
        	default : return 0;
        }
    }
}
