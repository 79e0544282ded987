package com.lorsanor.Cache;

/**
 * A string snapshot of one cache entry, so SortCacheObjects can sort by any field.
 */
public class SortingObject {
	private String seq;
	private String key;
	private String created;
	private String data;
	public SortingObject(final long seq, final String key, final TimedObject val) {
		this.seq = new Long(seq).toString();
		this.key = key;
		this.created = new Long(val.created).toString();
		// A null object becomes "", so the data sort key is never null.
		this.data = (val.obj == null) ? "" : val.obj.toString();
	}
	/**
	 * Category 1 is key, 2 data, 3 created, and any other value seq.
	 */
	public String getSortKey(final int sortCategory) {
		switch (sortCategory) {
			case 1 : return this.key;
			case 2 : return this.data;
			case 3 : return this.created;
			default : return this.seq;
		}
	}
	public String getKey() {
		return key;
	}
}
