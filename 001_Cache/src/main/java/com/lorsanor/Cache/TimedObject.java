/*
 * Cache value holder with its expiry and creation times.
 */
package com.lorsanor.Cache;

class TimedObject
{
	public long expires;
	public long created;
	public Object obj;
	
	@Override
	public String toString() {
		return "Expires("+expires+") Created ("+created+") Object("+obj+")";
	}
}
