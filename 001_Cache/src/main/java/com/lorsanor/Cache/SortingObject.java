/*
 * Holds a snapshot of one cache entry, with its sequence, key, creation time and data all stored
 * as strings, so that SortCacheObjects can compare any category as text or as numbers.
 */
package com.lorsanor.Cache;

public class SortingObject {
	private String seq;
	private String key;
	private String created;
	private String data;
	public SortingObject(final long seq, final String key, final TimedObject val) {
		this.seq = new Long(seq).toString();
		this.key = key;
		this.created = new Long(val.created).toString();
		// A null object gives empty data.
		this.data = (val.obj == null) ? "" : val.obj.toString();
	}
	public String getSortKey(final int sortCategory) {
		switch (sortCategory) {
			case Cache.SORT_CATEGORY_KEY : return this.key;
			case Cache.SORT_CATEGORY_DATA : return this.data;
			case Cache.SORT_CATEGORY_TIME_INSERTED : return this.created;
			// Any other category falls back to the sequence number.
			default : return this.seq;
		}
	}
	public String getKey() {
		return key;
	}
}
