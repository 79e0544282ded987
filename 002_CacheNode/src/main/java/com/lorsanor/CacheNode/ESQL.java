package com.lorsanor.CacheNode;

import com.ibm.broker.plugin.MbElement;

/**
 * Static entry points for ESQL that delegate to com.lorsanor.Cache.ESQL. The overloads without a
 * name do not select a cache themselves.
 */
public class ESQL
{
	static public String putIntoCache(MbElement key, MbElement value, Long timeOut, Boolean global)
	{
		return com.lorsanor.Cache.ESQL.putIntoCache(key, value, timeOut, global);
	}

	static public String putIntoCache(String name, MbElement key, MbElement value, Long timeOut, Boolean global)
	{
		return com.lorsanor.Cache.ESQL.putIntoCache(name, key, value, timeOut, global);
	}

	static public String getFromCache(MbElement key, MbElement value, Boolean destructive, Boolean global)
	{
		// Every get and create call from here passes false as the last argument.
		return com.lorsanor.Cache.ESQL.getFromCache(key, value, destructive, global, false);
	}

	static public String getFromCache(String name, MbElement key, MbElement value, Boolean destructive, Boolean global)
	{
		return com.lorsanor.Cache.ESQL.getFromCache(name, key, value, destructive, global, false);
	}


	/**
	 * Obtains the object from the Cache and also builds the tree under the value given in valuepath
	 */
	static public String createFromCache(MbElement key, MbElement root, String valuepath, Boolean destructive, Boolean global)
	{
		return com.lorsanor.Cache.ESQL.createFromCache(key, root, valuepath, destructive, global, false);
	}

	/**
	 * Obtains the object from the Cache and also builds the tree under the value given in valuepath
	 */
	static public String createFromCache(String name, MbElement key, MbElement root, String valuepath, Boolean destructive, Boolean global)
	{
		return com.lorsanor.Cache.ESQL.createFromCache(name, key, root, valuepath, destructive, global, false);
	}

	/**
	 * Frequency and timed period are read and set through the shared class, not per node.
	 */
	static public Long getFrequency()	{
		return com.lorsanor.Cache.ESQL.getFrequency();
	}

	static public Long getTimedPeriod()	{
		return com.lorsanor.Cache.ESQL.getTimedPeriod();
	}

	static public void setFrequency(Long frequency)	{
		com.lorsanor.Cache.ESQL.setFrequency(frequency);
	}

	static public void setTimedPeriod(Long timedPeriod) {
		com.lorsanor.Cache.ESQL.setTimedPeriod(timedPeriod);
	}

}
