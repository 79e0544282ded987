package com.lorsanor.Cache;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbReadOnlyMessageException;

/**
 * This class is the ESQL interface to the Cache class. It lets ESQL code put
 * values into a named cache and read them back.
 * <P>
 * The <CODE>global</CODE> parameter of the <CODE>putIntoCache</CODE> method
 * selects whether the entry is published through the Publisher
 * (<CODE>true</CODE>) or stored in the local Cache (<CODE>false</CODE>). The
 * <CODE>getFromCache</CODE> and <CODE>createFromCache</CODE> methods read from
 * the local Cache; with <CODE>global</CODE> and <CODE>destructive</CODE> both
 * set the entry is also removed through the Publisher.
 * <P>
 * All methods return "Ok" or an error text.
 **/

public class ESQL
{

  /**
   * Component name passed as the first argument of every Trace call in this class.
   */
  private static String This = "ESQL";

  /**
   * Passed to Cache.checkAndClean on every put, get and create call. setFrequency keeps it within
   * int range, with negatives stored as -1.
   */
  private static int frequency = 10000;

  /**
   * Passed to Cache.checkAndClean together with frequency. setTimedPeriod stores negatives as -1.
   */
  private static long timedPeriod = 300000;

  /**
   * Equivalent to putIntoCache( "default" ...)
   * 
   **/

  public static String putIntoCache( MbElement key, MbElement value,
      Long timeOut, Boolean global )
  {
    // All overloads without a name use the cache called "default", the same name InitCacheSample
    // loads by default.
    return ESQL.putIntoCache( "default", key, value, timeOut, global ) ;
  }

  /**
   * Puts the value of <CODE>value</CODE> into the cache <CODE>name</CODE>
   * under the value of <CODE>key</CODE>.
   * <UL>
   * <LI><CODE>timeOut</CODE> - passed on to the cache or publisher
   * <LI><CODE>global</CODE> - true publishes the entry, false stores it in
   * the local cache
   * </UL>
   **/

  public static String putIntoCache( String name, MbElement key,
      MbElement value, Long timeOut, Boolean global )
  {
    if ( Trace.on )
    {
      Trace.in( This, "putIntoCache" ) ;
    }

    try
    {
      if ( Trace.on )
      {
        Trace.mid( This, "putIntoCache", "name=" + name + ", key=" + key
            + ", key value=" + ( ( key == null || key.getValue() == null )
                ? "[null]"
                : key.getValue().getClass().getName() + ":"
                    + key.getValue() ) + ", value=" + value.toString()
                + ", value value="
                + ( ( value.getValue() == null ) ? "[null]" : value.getValue() )
                + ", global=" + global ) ;
      }

      // The check runs before any argument is validated, so even a call that is then rejected
      // triggers it.
      Cache.getInstance().checkAndClean( name, frequency, timedPeriod ) ;

      if ( name == null )
      {
        if ( Trace.on )
        {
          Trace.out( This, "putIntoCache", "Null Name" ) ;
        }
        return "Null Name not allowed" ;
      }

      // The key element must hold a value (value state 1)
      if ( ( key == null ) || ( key.getValueState() != 1 ) )
      {
        if ( Trace.on )
        {
          Trace.out( This, "putIntoCache", "Null Key" ) ;
        }
        return "Null Key not allowed" ;
      }

      // A null global fails to unbox and throws a NullPointerException. The catch below turns it
      // into an "Exception ..." return text.
      if ( global )
      {
        Publisher.getInstance().initPubSub() ;
        Publisher.getInstance()
            .put( name, key.getValue(), value.getValue(), timeOut ) ;
      }
      else
      {
        // timeOut is unboxed only on the local path, so a null timeOut fails here but is passed
        // through unchanged when publishing.
        Cache.getInstance().put( name, key.getValue(), value.getValue(),
            timeOut.longValue() ) ;
      }

      if ( Trace.on )
      {
        Trace.out( This, "putIntoCache", "Ok" ) ;
      }
      return "Ok" ;
    }
    catch ( Exception e )
    {
      if ( Trace.on )
      {
        Trace.out( This, "putIntoCache", "Exception " + e ) ;
      }
      // Errors are never thrown to the ESQL caller. The caller must compare the returned text with
      // "Ok".
      return "Exception " + e ;
    }
  }

  /**
   * Equivalent to getFromCache( "default" ...)
   * 
   **/

  public static String getFromCache( MbElement key, MbElement value,
      Boolean destructive, Boolean global )
  {
    return getFromCache( "default", key, value, destructive, global,
        Boolean.FALSE ) ;
  }

  /**
   * Equivalent to getFromCache(... <CODE>allowNullValue</CODE> = false )
   * 
   **/

  public static String getFromCache( String name, MbElement key,
      MbElement value, Boolean destructive, Boolean global )
  {
    return getFromCache( name, key, value, destructive, global, Boolean.FALSE ) ;
  }

  /**
   * Equivalent to getFromCache( "default" ...)
   * 
   **/

  public static String getFromCache( MbElement key, MbElement value,
      Boolean destructive, Boolean global, Boolean allowNullValue )
  {
    return getFromCache( "default", key, value, destructive, global,
        allowNullValue ) ;
  }

  /**
   * Retrieves the entry for the value of <CODE>key</CODE> from the cache
   * <CODE>name</CODE> and sets it as the value of <CODE>value</CODE>.
   * <UL>
   * <LI><CODE>destructive</CODE> - true removes the entry from the cache,
   * false (default if null) leaves it
   * <LI><CODE>global</CODE> - true (with destructive) also removes the entry
   * through the publisher, false (default if null) does not
   * <LI><CODE>allowNullValue</CODE> - true sets a null result, false leaves
   * <CODE>value</CODE> unchanged and returns an error text
   * </UL>
   **/

  public static String getFromCache( String name, MbElement key,
      MbElement value, Boolean destructive, Boolean global,
      Boolean allowNullValue )
  {
    if ( Trace.on )
    {
      Trace.in( This, "getFromCache" ) ;
    }

    try
    {
      if ( Trace.on )
      {
        Trace.mid( This, "getFromCache", "name=" + name + ", key=" + key
            + ", key value=" + ( ( key == null || key.getValue() == null )
                ? "[null]"
                : key.getValue().getClass().getName() + ":"
                    + key.getValue() ) + ", value=" + value
                + ", destructive=" + destructive + ", global=" + global ) ;
      }

      Cache.getInstance().checkAndClean( name, frequency, timedPeriod ) ;

      if ( name == null )
      {
        if ( Trace.on )
        {
          Trace.out( This, "getFromCache", "Null Name" ) ;
        }
        return "Null Name not allowed" ;
      }

      // The key element must hold a value (value state 1)
      if ( ( key == null ) || ( key.getValueState() != 1 ) )
      {
        if ( Trace.on )
        {
          Trace.out( This, "getFromCache", "Null Key" ) ;
        }
        return "Null Key not allowed" ;
      }

      if ( value == null )
      {
        if ( Trace.on )
        {
          Trace.out( This, "getFromCache", "Null Value" ) ;
        }
        return "Null Value not allowed" ;
      }

      // A null destructive or global is treated as false rather than rejected.
      boolean doDestructive ;
      if ( destructive == null )
      {
        if ( Trace.on )
        {
          Trace.mid( This, "createFromCache", "Null Destructive" ) ;
        }
        doDestructive = false ;
      }
      else
      {
        doDestructive = destructive.booleanValue() ;
      }

      boolean doGlobal ;
      if ( global == null )
      {
        if ( Trace.on )
        {
          Trace.mid( This, "createFromCache", "Null Global" ) ;
        }
        doGlobal = false ;
      }
      else
      {
        doGlobal = global.booleanValue() ;
      }

      int type = Cache.GET_NON_DESTRUCTIVE ;

      if ( doDestructive )
      {
        type = Cache.GET_DESTRUCTIVE ;
      }

      // With GET_DESTRUCTIVE the entry is removed from the local cache as it is read.
      Object obj = Cache.getInstance().get( name, key.getValue(), type ) ;

      // allowNullValue is unboxed here, so a null allowNullValue ends in the generic exception
      // text. When the result is null and not allowed, value keeps whatever it held before.
      if ( allowNullValue || ( obj != null ) )
      {
        value.setValue( obj ) ;
      }
      else
      {
        if ( Trace.on )
        {
          Trace.mid( This, "getFromCache", "Null get not allowed" ) ;
        }
      }

      // This runs even when the get returned null and the call goes on to report an error. A
      // destructive global get therefore always asks the publisher to remove the key.
      if ( doGlobal && doDestructive )
      {
        Publisher.getInstance().initPubSub() ;
        Publisher.getInstance().remove( name, key.getValue() ) ;
      }

      // This repeats the condition used for setValue, so "Ok" is returned exactly when value was
      // set.
      if ( allowNullValue || ( obj != null ) )
      {
        if ( Trace.on )
        {
          Trace.out( This, "getFromCache", "Ok" ) ;
        }
        return "Ok" ;
      }
      if ( Trace.on )
      {
        Trace.out( This, "getFromCache", "Null from get" ) ;
      }
      return "Null returned by get" ;
    }
    catch ( MbReadOnlyMessageException e )
    {
      // MbReadOnlyMessageException must be caught before Exception, because Java rejects a catch
      // that a broader one above it has already covered. It is raised when the output element
      // belongs to a read-only tree.
      if ( Trace.on )
      {
        Trace.out( This, "getFromCache", "ReadOnly" ) ;
      }
      return "Error Output value is in a Read Only Message (e.g. InputRoot)" ;
    }
    catch ( Exception e )
    {
      if ( Trace.on )
      {
        Trace.out( This, "getFromCache", "Exception " + e ) ;
      }
      return "Exception " + e ;
    }
  }

  /**
   * Equivalent to createFromCache( "default" ...)
   * 
   **/

  public static String createFromCache( MbElement key, MbElement root,
      String valuepath, Boolean destructive, Boolean global )
  {
    return createFromCache( "default", key, root, valuepath, destructive,
        global, Boolean.FALSE ) ;
  }

  /**
   * Equivalent to createFromCache( ... <CODE>allowNullValue</CODE> = false )
   * 
   **/

  public static String createFromCache( String name, MbElement key,
      MbElement root, String valuepath, Boolean destructive, Boolean global )
  {
    return createFromCache( name, key, root, valuepath, destructive, global,
        Boolean.FALSE ) ;
  }

  /**
   * Equivalent to createFromCache( "default" ...)
   * 
   **/

  public static String createFromCache( MbElement key, MbElement root,
      String valuepath, Boolean destructive, Boolean global,
      Boolean allowNullValue )
  {
    return createFromCache( "default", key, root, valuepath, destructive,
        global, allowNullValue ) ;
  }

  /**
   * Retrieves the entry for the value of <CODE>key</CODE> from the cache
   * <CODE>name</CODE> and sets it as the value of the element at
   * <CODE>valuepath</CODE> below <CODE>root</CODE>. The element is created if
   * it does not exist.
   * <UL>
   * <LI><CODE>destructive</CODE> - true removes the entry from the cache,
   * false (default if null) leaves it
   * <LI><CODE>global</CODE> - true (with destructive) also removes the entry
   * through the publisher, false (default if null) does not
   * <LI><CODE>allowNullValue</CODE> - true sets a null result, false returns
   * an error text instead
   * </UL>
   **/

  public static String createFromCache( String name, MbElement key,
      MbElement root, String valuepath, Boolean destructive, Boolean global,
      Boolean allowNullValue )
  {
    if ( Trace.on )
    {
      Trace.in( This, "createFromCache" ) ;
    }

    try
    {
      if ( Trace.on )
      {
        Trace.mid( This, "createFromCache", "name=" + name + ", key="
            + key + ", key value="
            + ( ( key == null || key.getValue() == null )
                ? "[null]"
                : key.getValue().getClass().getName() + ":"
                    + key.getValue() ) + ", root=" + root + ", valuePath="
            + valuepath + ", destructive=" + destructive + ", global=" + global ) ;
      }

      Cache.getInstance().checkAndClean( name, frequency, timedPeriod ) ;

      if ( name == null )
      {
        if ( Trace.on )
        {
          Trace.out( This, "createFromCache", "Null Name" ) ;
        }
        return "Null Name not allowed" ;
      }

      // The key element must hold a value (value state 1)
      if ( ( key == null ) || ( key.getValueState() != 1 ) )
      {
        if ( Trace.on )
        {
          Trace.out( This, "createFromCache", "Null Key" ) ;
        }
        return "Null Key not allowed" ;
      }

      if ( root == null )
      {
        if ( Trace.on )
        {
          Trace.out( This, "createFromCache", "Null Root" ) ;
        }
        return "Null Root not allowed" ;
      }

      if ( ( valuepath == null ) || ( valuepath.length() == 0 ) )
      {
        if ( Trace.on )
        {
          Trace.out( This, "createFromCache", "Empty value path" ) ;
        }
        return "Empty value path not allowed" ;
      }

      boolean doDestructive ;
      if ( destructive == null )
      {
        if ( Trace.on )
        {
          Trace.mid( This, "createFromCache", "Null Destructive" ) ;
        }
        doDestructive = false ;
      }
      else
      {
        doDestructive = destructive.booleanValue() ;
      }

      boolean doGlobal ;
      if ( global == null )
      {
        if ( Trace.on )
        {
          Trace.mid( This, "createFromCache", "Null Global" ) ;
        }
        doGlobal = false ;
      }
      else
      {
        doGlobal = global.booleanValue() ;
      }

      // valuepath is relative to root. For example, "Data.Item" becomes "Root.Data.Item" before it
      // is converted to a path for the lookup.
      String dp = new String( BkrUtils.CorrNameToPath( "Root." + valuepath ) ) ;
      MbElement value = root.getFirstElementByPath( dp ) ;

      // create the target node if needed
      if ( value == null )
      {
        // createTree gets the correlation name, not the converted path used for the lookup above.
        value = BkrUtils.createTree( root, "Root." + valuepath ) ;
      }

      int type = Cache.GET_NON_DESTRUCTIVE ;

      if ( doDestructive )
      {
        type = Cache.GET_DESTRUCTIVE ;
      }

      // The target element is created before the get. It therefore remains in the tree even when
      // the get returns null and an error is reported.
      Object obj = Cache.getInstance().get( name, key.getValue(), type ) ;

      if ( allowNullValue || ( obj != null ) )
      {
        value.setValue( obj ) ;
      }
      else
      {
        if ( Trace.on )
        {
          Trace.out( This, "createFromCache", "Null from get" ) ;
        }
        // Unlike getFromCache, this returns before the publisher remove, so a null result never
        // causes a global remove.
        return "Null returned by get" ;
      }

      if ( doGlobal && doDestructive )
      {
        Publisher.getInstance().initPubSub() ;
        Publisher.getInstance().remove( name, key.getValue() ) ;
      }

      if ( Trace.on )
      {
        Trace.out( This, "createFromCache", "Ok" ) ;
      }
      return "Ok" ;
    }
    catch ( MbReadOnlyMessageException e )
    {
      if ( Trace.on )
      {
        Trace.out( This, "createFromCache", "ReadOnly" ) ;
      }
      return "Error Output value is in a Read Only Message (e.g. InputRoot)" ;
    }
    catch ( Exception e )
    {
      if ( Trace.on )
      {
        Trace.out( This, "createFromCache", "Exception " + e ) ;
      }
      return "Exception " + e ;
    }
  }

  /**
   * Returns the frequency passed to the cache check and clean on each Get,
   * Put or Create operation.
   * 
   **/

  public static Long getFrequency()
  {
    return new Long( frequency ) ;
  }

  /**
   * Returns the timed period passed to the cache check and clean on each Get,
   * Put or Create operation.
   * 
   **/

  public static Long getTimedPeriod()
  {
    return new Long( timedPeriod ) ;
  }

  /**
   * Sets the frequency of cache checks. Values above Integer.MAX_VALUE are
   * capped and negative values are stored as -1.
   * 
   **/

  public static void setFrequency( Long frequency )
  {
    // A null frequency fails to unbox and throws to the caller, because there is no catch here.
    // For example, 3000000000 is stored as 2147483647 and -5 as -1.
    if ( frequency > Integer.MAX_VALUE )
    {
      ESQL.frequency = Integer.MAX_VALUE ;
    }
    else if ( frequency < 0 )
    {
      ESQL.frequency = -1 ;
    }
    else
    {
      ESQL.frequency = frequency.intValue() ;
    }
  }

  /**
   * Sets the timed period of cache checks. Negative values are stored as -1.
   * 
   **/

  public static void setTimedPeriod( Long timedPeriod )
  {
    // No upper cap is needed because the field is a long. A null argument throws to the caller.
    if ( timedPeriod < 0 )
    {
      ESQL.timedPeriod = -1 ;
    }
    else
    {
      ESQL.timedPeriod = timedPeriod.longValue() ;
    }
  }
}
