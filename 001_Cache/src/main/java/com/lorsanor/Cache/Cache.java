package com.lorsanor.Cache;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* Cache.java
*
* Grab bag of objects - similar to Hashtable, but with some additional
* time functionality to allow objects to live for a specified period.
*/
public class Cache {

/**
* the list of named caches
*/
	private static Hashtable cachelist = new Hashtable();
/**
* get objects, but leave them in the cache
*/
	public final static int GET_NON_DESTRUCTIVE=0;
/**
* get the objects, removing find from the cache
*/
	public final static int GET_DESTRUCTIVE=1;
/**
* sort result on creation time (LIFO)
*/
	public final static int SORT_CATEGORY_NONE			= 0;
/**
* sort result on key
*/
	public final static int SORT_CATEGORY_KEY			= 1;
/**
* sort result on data
*/
	public final static int SORT_CATEGORY_DATA			= 2;
/**
* sort result on time inserted in cache (FIFO)
*/
	public final static int SORT_CATEGORY_TIME_INSERTED	= 3;

/**
* return data in alphabetical order
*/
	public final static int SORT_ORDER_ALPHABETICAL = 0;
/**
* return data in reverse-alphabetical order
*/
	public final static int SORT_ORDER_REVERSE_ALPHABETICAL = 1;
/**
* return data in Numerical order
*/
	public final static int SORT_ORDER_NUMERICAL = 2;
/**
* return data in reverse-numerical order
*/
	public final static int SORT_ORDER_REVERSE_NUMERICAL = 3;

/**
* name of the default cache
*/
	public final static String DEFAULT_CACHE = "default";
/**
* Time given forever
*/
	public final static long UNLIMITED    = -1;
/**
* singleton instance
*/
	private static Cache c=null;
/**
* local scope
*/
	private static String This="Cache";
	
/**
* Constructor for the Cache
*/
	private Cache() {
	}

/**
* return an instance of the singleton
*/
	public static synchronized Cache getInstance() {
		if (c==null) {
			c=new Cache();
			
			if (Trace.on) { Trace.one(This,"getInstance","New Cache = "+c); }
			if (Trace.on) { Trace.one(This,"getInstance","Classloader is "+Cache.class.getClassLoader()); }
			
		}
		return c;
	}

/**
* Add an object to the cache, and gives it the default lifetime
*
* @param key key to store the object against
* @param value value to store
* @param time length of time to keep the cache object in milliseconds
*/
	public void put(Object key, Object value, long time) {
		 put(DEFAULT_CACHE,key,value,time);
	}

/**
* Add an object to the cache, with a specified lifetime
*
* @param name name of the cache to store the object in
* @param key key to store the object against
* @param value value to store
* @param time length of time to keep the cache object in milliseconds
*/
	public synchronized void put(String name, Object key, Object value, long time) {
		long 		 currtm = System.currentTimeMillis();
		TimedObject  to   = new TimedObject();
		
		// UNLIMITED (-1) is stored as is and marks an entry that never expires. Any other time
		// counts from now.
		if (time==UNLIMITED) {
			to.expires = time;
			to.created = currtm;
		} else {
			to.expires = currtm + time;
			
			// A very large time pushes the sum past Long.MAX_VALUE into a negative, so it is
			// clamped to Long.MAX_VALUE and the entry never expires. Any negative time other than
			// -1 gives an expiry already past, so that entry is dropped on its next read.
			if (to.expires < 0) {
				to.expires = Long.MAX_VALUE;
			}
			to.created = currtm;
		}
		
		to.obj=value;
		
		Hashtable nc = (Hashtable)cachelist.get(name);
		
		// A named cache is created on its first put; put is synchronized, so two first puts into
		// one cache never create two tables.
		if (nc==null) {
			nc = new Hashtable();
			cachelist.put(name,nc);
		}
		
		// Putting an existing key replaces its entry and restarts both its created time and its
		// lifetime.
		nc.put(key,to);

		if (Trace.on) { Trace.one(This,"put "+name); }
	}

/**
* Get an object from the cache, based on the key specified
*
* @param key key to store the object against
* @return requested object or null is not found
*/
	public Object get(Object key) {
		return get(key,Cache.GET_NON_DESTRUCTIVE);
	}

/**
* Get an object from the cache, based on the key specified
*
* @param key key to store the object against
* @param type get type destructive or non-destructive (Cache.GET_NON_DESTRUCTIVE or Cache.GET_DESTRUCTIVE)
* @return requested object or null is not found
*/
	public Object get (Object key, int type) {
		return get(Cache.DEFAULT_CACHE, key, type);
	}

/**
* Get an object from the named cache, based on the key specified
*
* @param name name of the cache to store the object in
* @param key key to store the object against
* @return requested object or null is not found
*/
	public Object get(String name, Object key) {
		return get(name, key, GET_NON_DESTRUCTIVE);
	}

/**
* Get an object from the named cache, based on the key specified
*
* @param name name of the cache to store the object in
* @param key key to store the object against
* @param type get type destructive or non-destructive (Cache.GET_NON_DESTRUCTIVE or Cache.GET_DESTRUCTIVE)
* @return requested object or null is not found
*/
	public Object get(String name, Object key, int type) {
		if (Trace.on) { Trace.in(This,"get"); }


		Hashtable nc = (Hashtable) cachelist.get(name);
		if (nc==null) {
			if (Trace.on) { Trace.out(This,"get","no such named cache: "+name); }
			return null;
		} else {

			TimedObject to = (TimedObject)nc.get(key);

			Object o = null;

			// A stored null value and a missing key both return null.
			if (to!=null) {
				// An expired entry is removed here, on read, and reported as absent.
				if (stale(to)) {
					nc.remove(key);
                    if (Trace.on) { Trace.mid(This, "removed"); }
                } else {
					o = to.obj;
					if (type==Cache.GET_DESTRUCTIVE) {
				   		nc.remove(key);
                        if (Trace.on) { Trace.mid(This, "removed"); }
                    }
                }
            }

			if (Trace.on) { Trace.out(This,"get"); }
			return o;
		}        
    }

/**
* Get the creation time of an object in the named cache
*
* @param name name of the cache
* @param key key the object is stored against
* @return creation time, or -1 if not found or expired
*/
	public long getCreated (String name, Object key) {
		if (Trace.on) { Trace.in(This,"getCreated"); }

		Hashtable nc = (Hashtable)cachelist.get(name);
		if (nc==null) {
			if (Trace.on) { Trace.out(This,"getCreated","no such named cache: "+name); }
			return -1;
		}

		TimedObject to=(TimedObject)nc.get(key);
		long returnTime = -1;

		if (to != null) {
			if (stale(to)) {
				nc.remove(key);
                if (Trace.on) { Trace.mid(This, "removed"); }
            } else {
                returnTime = to.created;
            }
		}

		if (Trace.on) { Trace.out(This,"getCreated"); }
		return returnTime;
	}


/**
* Remove stale objects from the cache
*
* @return number of removed objects
*/
	public int clean() {
		return clean(Cache.DEFAULT_CACHE);
	}

/**
* Remove stale objects from the named cache
*
* @param name name of the cache to store the object in
* @return number of removed objects
*/
    public int clean(String name) {
    	if (Trace.on) { Trace.in(This,"clean"); }
    
		int total =0;
		// clean removes a named cache once it is empty. A cache kept by checkAndClean never
		// empties, because its two bookkeeping entries are UNLIMITED.
		Hashtable nc = (Hashtable) cachelist.get(name);
		if (nc!=null) {
			long t=System.currentTimeMillis();
			Object key;
			TimedObject to;
			
			Enumeration e = nc.keys();
			while (e.hasMoreElements()) {
				key=e.nextElement();
				to=(TimedObject) nc.get(key);
				if (stale(to,t)) {
	        		nc.remove(key);
					total++;				
				}
			}
			
			if (nc.isEmpty()) {
				if (Trace.on) { Trace.mid(This,"Removing "+name+" from cachelist"); }
				cachelist.remove(name);
			}
		}

		if (Trace.on) { Trace.out(This,"clean"); }
    	return total;
    }


/**
* Do some cache maintenance
 *
 * @param frequency aggregated frequency of look ups before it cleans up the cache
 * @param timedPeriod elapsed time before the cache is cleared
*/
	public void checkAndClean(int frequency, long timedPeriod) {
		checkAndClean(Cache.DEFAULT_CACHE, frequency, timedPeriod);
	}

/**
* Do some cache maintenance
 *
 * @param name name of the cache to clear
 * @param frequency aggregated frequency of look ups before it cleans up the cache
 * @param timedPeriod elapsed time before the cache is cleared
*/
	public void checkAndClean(String name, int frequency, long timedPeriod) {
		if (Trace.on) { Trace.in(this,"checkAndClean "+name+","+frequency+","+timedPeriod); }

		long tl = 0;
		long freq = 0;
		long currentTime = 0;

		currentTime = System.currentTimeMillis();

		// The bookkeeping entries live in the same named cache under SYSTEM.GTO keys, so size
		// counts them and replay filters them out. Their values must be Long, or the casts below
		// throw ClassCastException.
		Object o = get(name,"SYSTEM.GTO.CLEANLASTTIME",Cache.GET_NON_DESTRUCTIVE);
		
		if ( o!=null ) {
			tl = (Long)o;
		}
		
		o = get(name,"SYSTEM.GTO.FREQUENCY",Cache.GET_NON_DESTRUCTIVE);
		
		if ( o != null ) {
			freq = (Long)o;
		}
		
		if (Trace.on) {
			Trace.mid(this,"cleanup","Testing for clean up requirements");
			Trace.mid(this,"cleanup","Cache "+name);
			Trace.mid(this,"cleanup","  reqFreq  = "+frequency+", freq="+freq);
			Trace.mid(this,"cleanup","  lastTime = "+tl+"  gone="+(currentTime-tl));
			Trace.mid(this,"cleanup","  present  = "+currentTime+" period="+timedPeriod);
			Trace.mid(this,"cleanup","  next     = "+(tl+timedPeriod)+"  left="+((tl+timedPeriod)-currentTime));
		}
		
		// The first call on a cache only seeds the last clean time and a count of 1. Nothing is
		// cleaned on that call.
		if (tl == 0 && freq == 0) {
			if (Trace.on) { Trace.mid(this, "cleanup", "New cache; no cleanup is required"); }
       		put(name, "SYSTEM.GTO.CLEANLASTTIME", new Long(currentTime), Cache.UNLIMITED);
       		put(name, "SYSTEM.GTO.FREQUENCY", new Long(1), Cache.UNLIMITED);
		} else {
					

			// Either trigger can be turned off by passing UNLIMITED. After a clean the count goes
			// back to 0, so with frequency 3 a clean runs on every fourth call: calls at counts 0,
			// 1 and 2 only increment, and the call at count 3 cleans. A frequency of 0 cleans on
			// every call after seeding.
			if ((timedPeriod != Cache.UNLIMITED && tl + timedPeriod < currentTime)
				||
			    (frequency != Cache.UNLIMITED && freq >= frequency)
			) {
				
     			if (Trace.on) { Trace.mid(this,"cleanup","Cleanup is required"); }
     			int t = clean(name);

				put(name,"SYSTEM.GTO.CLEANLASTTIME", new Long(currentTime), Cache.UNLIMITED);
				put(name,"SYSTEM.GTO.FREQUENCY", new Long(0), Cache.UNLIMITED);

				if (Trace.on) { Trace.mid(this,"cleanup","Cleaned "+t+" records"); }
				// Minus the two SYSTEM.GTO bookkeeping entries.
				if (Trace.on) { Trace.mid(this,"cleanup","Cache size is now "+(this.size(name)-2)); }
			} else {
				if (Trace.on) { Trace.mid(this,"cleanup","No cleanup is required"); }
				freq++;
				put(name,"SYSTEM.GTO.FREQUENCY", new Long(freq), Cache.UNLIMITED);
			}
		}
		if (Trace.on) { Trace.out(this,"cleanup",name); }
	}


/**
* Return the size of the cache
*
* @return length
*/
	public int size() {
		return size(Cache.DEFAULT_CACHE);
	}

	/**
	 * The count includes stale entries not yet removed and any bookkeeping entries.
	 */
	public int size(String name) {
	Hashtable nc = (Hashtable)cachelist.get(name);
	
	if (nc==null) {
		return 0;
	} else {
		return nc.size();
	}
    }

/**
* Return a sorted list of keys. Only retrieve keys between
* a time range
*
* @param start start of time range
* @param finish end of time range
* @param sortOrder order to present the results (Cache.SORT_ORDER_ALPHABETICAL or Cache.SORT_ORDER_REVERSE_ALPHABETICAL or Cache.SORT_ORDER_NUMERICAL or Cache.SORT_ORDER_REVERSE_NUMERICAL)
* @param sortCategory category to sort on (Cache.SORT_CATEGORY_NONE or Cache.SORT_CATEGORY_KEY or Cache.SORT_CATEGORY_DATA or Cache.SORT_CATEGORY_TIME_INSERTED)
* @param startsWith value keys should startWith
* @return list of results
*/
	public Vector replay(long start, long finish, int sortOrder, int sortCategory, String startsWith) {
		return replay(Cache.DEFAULT_CACHE, start, finish, sortOrder, sortCategory, startsWith);
	}
	
/**
* Return a sorted list of keys. Only retrieve keys between
* a time range
*
* @param name name of the cache to store the object in
* @param startTime start of time range
* @param endTime end of time range
* @param sortOrder order to present the results (Cache.SORT_ORDER_ALPHABETICAL or Cache.SORT_ORDER_REVERSE_ALPHABETICAL or Cache.SORT_ORDER_NUMERICAL or Cache.SORT_ORDER_REVERSE_NUMERICAL)
* @param sortCategory category to sort on (Cache.SORT_CATEGORY_NONE or Cache.SORT_CATEGORY_KEY or Cache.SORT_CATEGORY_DATA or Cache.SORT_CATEGORY_TIME_INSERTED)
* @param startsWith value keys should startWith
* @return list of results
*/
	public Vector replay(String name, long startTime, long endTime, int sortOrder, int sortCategory, String startsWith) {
		if (Trace.on) { Trace.in(This, "replay", "start"); }
		Vector v = new Vector();
        long t = System.currentTimeMillis();

		Hashtable nc = (Hashtable)cachelist.get(name);
        // An unknown cache gives an empty Vector, never null.
        if (nc==null) {
            if (Trace.on) { Trace.out(This, "replay", "no such named cache:"+name); }
            return v;
        }

        SortCacheObjects sc = new SortCacheObjects(sortCategory, sortOrder);
        Vector sortv = new Vector(nc.size());

        String key;
        TimedObject to;
        int i=0;

        Enumeration e = nc.keys();
        while (e.hasMoreElements()) {
            // Keys must be Strings here. Any other key type throws ClassCastException.
            key=(String)e.nextElement();
            to  = (TimedObject) nc.get(key);                   
            if (stale(to,t)) {
                nc.remove(key);
            } else {
                // Creation times match inclusively at both ends. A startsWith of "" matches every
                // key, and the bookkeeping keys are always skipped.
                if ((to.created >= startTime) &&
                    (to.created <= endTime) &&
                    key.startsWith(startsWith) &&
                    (!key.startsWith("SYSTEM.GTO"))
				) {
                    sortv.add(new SortingObject(i++, key, to));
                }
            }
        }

        sortv.trimToSize();
        Collections.sort(sortv, sc);

        Enumeration e1 = sortv.elements();
        while (e1.hasMoreElements()) {
            v.add(((SortingObject)e1.nextElement()).getKey());
        }

		if (Trace.on) { Trace.out(This,"replay", "end"); }        
        return v;
	}    

/**
* Determines if the supplied object has expired
* @param to object to test
* @return true if expired otherwise false
*/
	private boolean stale(TimedObject to) {
		return stale(to, System.currentTimeMillis());
	}

/**
* Determines if the supplied object has expired
* @param to object to test
* @param t reference time of the caller
* @return true if expired otherwise false
*/
	private boolean stale(TimedObject to, long t) {
		if (to.expires==UNLIMITED) {
			if (Trace.on) { Trace.one(This,"stale","unlimited false"); }
			return false;
		}

		// An entry stays live through its expiry millisecond and is stale only after it.
		if (to.expires < t) {
				if (Trace.on) { Trace.one(This,"stale","true"); }
				return true;
		} else {
				if (Trace.on) { Trace.one(This,"stale","false"); }
				return false;
		}
	}

/**
* Debug 
*/
	public void display() {
		display(Cache.DEFAULT_CACHE);
    }

/**
* Display detailed information about the cache
*
* @param name name of the cache to display
*/
	public void display(String name) {
		String s = new String();
		long tl = System.currentTimeMillis();

		Hashtable nc = (Hashtable)cachelist.get(name);

		s += "Cache name is " + name + "\n";

		if (nc!=null) {
			Object key;
			TimedObject to;

			Enumeration e = nc.keys();
			while (e.hasMoreElements()) {
				key=e.nextElement();
				to=(TimedObject)nc.get(key);
				
				s+= "\tExpires=" + to.expires + ", left=" + (to.expires - tl) + ", Key=" + key + ", Object=" + to.obj + ", created=" + (to.created) + ",\n";
			}
		} else {
			s += "** This cache does not exist **\n";
		}
		System.out.println(s);
	}
}
