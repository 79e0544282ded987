package com.lorsanor.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Initialise the Cache with key and data pairs. This from a JDBC source or from
 * a list in a properties file
 * 
 * Run without arguments to get a usage message
 * 
 * 
 */
public class InitCacheSample
{
  private static String This = "InitCacheSample" ;

  public static void main( String[] args ) throws Exception
  {
    String methodName = "main" ;

    // Defaults
    boolean verbose = false ;
    String host = null ;
    String port = null ;
    String qmgr = null ;
    String file = null ;
    String jdbc = null ;
    String driver = null ;
    String user = null ;
    String pass = null ;
    String table = null ;
    String key = null ;
    String info = null ;
    // Matches the cache name the ESQL overloads use when none is given.
    String name = "default" ;

    // Each option takes the next argument only if one exists, so a trailing option with no value
    // is ignored. Unrecognised arguments are skipped without a message.
    for ( int i = 0; i < args.length; i++ )
    {
      if ( args[i].equals( "-v" ) )
      {
        verbose = true ;
      }
      if ( args[i].equals( "-h" ) || args[i].equals( "--host" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          host = args[i + 1] ;
          i++ ;
        }
      }
      if ( args[i].equals( "-p" ) || args[i].equals( "--port" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          port = args[i + 1] ;
          i++ ;
        }
      }
      if ( args[i].equals( "-m" ) || args[i].equals( "--qmgr" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          qmgr = args[i + 1] ;
          i++ ;
        }
      }

      if ( args[i].equals( "-d" ) || args[i].equals( "--driver" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          driver = args[i + 1] ;
          i++ ;
        }
      }
      if ( args[i].equals( "-j" ) || args[i].equals( "--jdbc" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          jdbc = args[i + 1] ;
          i++ ;
        }
      }

      if ( args[i].equals( "-u" ) || args[i].equals( "--user" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          user = args[i + 1] ;
          i++ ;
        }
      }
      if ( args[i].equals( "-w" ) || args[i].equals( "--pass" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          pass = args[i + 1] ;
          i++ ;
        }
      }
      if ( args[i].equals( "-t" ) || args[i].equals( "--table" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          table = args[i + 1] ;
          i++ ;
        }
      }

      if ( args[i].equals( "-k" ) || args[i].equals( "--key" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          key = args[i + 1] ;
          i++ ;
        }
      }
      if ( args[i].equals( "-i" ) || args[i].equals( "--info" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          info = args[i + 1] ;
          i++ ;
        }
      }

      if ( args[i].equals( "-n" ) || args[i].equals( "--name" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          name = args[i + 1] ;
          i++ ;
        }
      }
      if ( args[i].equals( "-f" ) || args[i].equals( "--file" ) )
      {
        if ( ( i + 1 ) < args.length )
        {
          file = args[i + 1] ;
          i++ ;
        }
      }
    }

    // Validate
    if ( file == null && jdbc == null )
    {
      usage( "file name or JDBC url required", 1 ) ;
    }
    if ( jdbc != null && file != null )
    {
      usage( "specify only file name or JDBC url not both", 1 ) ;
    }
    if ( jdbc != null )
    {
      if ( driver == null )
      {
        usage( "JDBC driver required", 1 ) ;
      }
      if ( table == null )
      {
        usage( "Database table required", 1 ) ;
      }
      if ( key == null )
      {
        usage( "Database key column required", 1 ) ;
      }
      if ( info == null )
      {
        usage( "Database data (info) column required", 1 ) ;
      }
    }
    // A file name is turned into a file: URL held in jdbc, because initCache chooses the loader by
    // URL prefix. For example, "/tmp/a.properties" becomes "file:/tmp/a.properties"; a relative
    // name is taken from the current directory, and spaces and other such characters are escaped.
    // The prefix test ignores case.
    if ( file != null )
    {
      if ( file.toLowerCase().startsWith( "file:" ) )
      {
        jdbc = file ;
      }
      else
      {
        jdbc = new File( file ).toURI().toString() ;
      }
    }
    // Used only with --host. When --port is absent the value stays the publisher's default, 1506,
    // and with --qmgr it is ignored.
    int portNumber = Publisher.DEFAULT_PORT ;
    if ( host == null && qmgr == null )
    {
    	usage( "Host or Qmgr required", 2 ) ;
    }
    if ( host != null && qmgr != null )
    {
    	usage( "Only use Host/Port or Qmgr", 2 ) ;
    }
    if ( host != null && port != null )
    {
      // usage exits inside the try, so the range error is not replaced by the "numeric" message in
      // the catch.
      try
      {
        portNumber = Integer.parseInt( port ) ;
        if ( portNumber < 0 || portNumber > 65535 )
        {
          usage( "Port number must be between 0 and 65535", 2 ) ;
        }
      }
      catch ( Exception e )
      {
        usage( "Port number must be numeric", 2 ) ;
      }
    }
    // User and password must be given together. Exit code 3 marks credential errors, 2 connection
    // errors and 1 source errors.
    if ( user != null && pass == null )
    {
      usage( "Password required if user specified", 3 ) ;
    }
    if ( user == null && pass != null )
    {
      usage( "User required if password specified", 3 ) ;
    }

    // Tracing is set up only after validation, so usage errors print without trace output.
    if ( verbose )
    {
      Trace.setDestination( Trace.DEST_STDOUT ) ;
      Trace.name( "Main" ) ;
      Trace.traceOn( true ) ;
      Trace.in( This, "main" ) ;
    }
    else
    {
      Trace.traceOn( false ) ;
    }

    // Initialise each "cache" or publisher

    boolean publish = true ;

    // Connect publisher
    if ( qmgr != null )
    {
      if ( Trace.on )
      {
        Trace.mid( This, methodName, "qmgr=" + qmgr ) ;
      }
      // This is the only place where connection details are given. Every later call uses
      // Publisher.getInstance() without arguments.
      Publisher.getInstance( qmgr ).initPub() ;
    }
    else
    {
      if ( Trace.on )
      {
        Trace.mid( This, methodName, "host=" + host + ", port=" + portNumber ) ;
      }
      Publisher.getInstance( host, portNumber ).initPub() ;
    }

    boolean loaded = initCache( publish, driver, jdbc, user, pass, table, key, info, name ) ;

    // Runs whatever initCache returned; a failed load then exits 1, as a source error.
    Publisher.getInstance().closePubSub() ;
    if ( !loaded )
    {
      System.out.println( "Error: loading the cache failed" ) ;
      System.exit( 1 ) ;
    }
  }

  /*****************************************************************************/
  /* */
  /* Help text */
  /* */
  /*****************************************************************************/
  private static void usage( String text, int rc )
  {
    if ( Trace.on )
    {
      Trace.in( This, "usage" ) ;
    }

    if ( text != null )
    {
      System.out.println( "Error: " + text ) ;
    }
    System.out
        .println( "Usage: InitCacheSample options\n"
                + "  -v            : Verbose\n"
                + "  -h | --host   : publisher host (V6.x) (required for MQ V6 pub sub)\n"
                + "  -p | --port   : publisher port (V6.x) (defaults to 1506)\n"
                + "  -m | --qmgr   : queue manager (required for MQ V7 pub sub)\n"
                + "  -f | --file   : file path/name or file: URL (this or -j required)\n"
                + "  -j | --jdbc   : JDBC URL (this or -f required)\n"
                + "  -d | --driver : JDBC Driver (required with -j )\n"
                + "  -u | --user   : JDBC Userid (password required if specified)\n"
                + "  -w | --pass   : JDBC Password (user required if specified)\n"
                + "  -t | --table  : Database Table (required with -j)\n"
                + "  -k | --key    : Database key column (required with -j)\n"
                + "  -i | --info   : Database data (info) column (required with -j)\n"
                + "  -n | --name   : Cache name (defaults to \"default\")\n" ) ;

    if ( Trace.on )
    {
      Trace.out( This, "usage" ) ;
    }
    System.exit( rc ) ;
  }

  /**
   * Initialises a cache from various sources. This is via JDBC or a properties
   * file
   * 
   * Note that the pub parameter determines whether the Cache or the Publisher
   * will be initialised
   * 
   **/

  public static boolean initCache( boolean pub, String driver, String url,
      String userid, String passwd, String table, String key, String data,
      String name )
  {
    String methodName = "initCache" ;

    if ( Trace.on )
    {
      Trace.one( This, methodName, "pub?=" + pub + ", driver=" + driver
          + ", url=" + url + ", userid=" + userid + ", passwd="
          + ( passwd == null ? "null" : "****" )
          + ", table=" + table + ", key=" + key + ", data=" + data + ", name="
          + name ) ;
    }

    // The prefix test ignores case. Any other prefix loads nothing and returns false, and a null
    // url throws here.
    if ( url.toLowerCase().startsWith( "jdbc:" ) )
    {
      return initCacheSQL( pub, driver, url, userid, passwd, table, key, data,
          name ) ;
    }
    else if ( url.toLowerCase().startsWith( "file:" ) )
    {
      return initCacheProperties( pub, url, name ) ;
    }
    else
    {
      return false ;
    }
  }

  /**
   * Initialises a cache with key and data pairs. The data is fetched from a
   * JDBC source
   * 
   * Note that the pub parameter determines whether the Cache or the Publisher
   * will be initialised
   * 
   **/

  public static boolean initCacheSQL( boolean pub, String driver, String url,
      String userid, String passwd, String table, String key, String data,
      String name )
  {
    String methodName = "initCacheSQL" ;
    Connection conn = null ;
    String select ;
    Statement stmt = null ;
    ResultSet rs ;
    ResultSetMetaData meta ;
    boolean itWorked = false ;

    if ( Trace.on )
    {
      Trace.in( This, methodName, "pub?=" + pub + ", driver=" + driver
          + ", url=" + url + ", userid=" + userid + ", passwd="
          + ( passwd == null ? "null" : "****" )
          + ", table=" + table + ", key=" + key + ", data=" + data + ", name="
          + name ) ;
    }

    if ( Trace.on )
    {
      Trace.mid( This, methodName,
          "Classpath=" + System.getProperty( "java.class.path" ) ) ;
    }

    try
    {
      if ( Trace.on )
      {
        Trace.mid( This, methodName, "driver = " + driver ) ;
      }
      Class.forName( driver ) ;

      if ( Trace.on )
      {
        Trace.mid( This, methodName, "Create connection url=" + url
            + ", userid=" + userid + ", passwd="
            + ( passwd == null ? "null" : "****" ) ) ;
      }

      if ( userid != null )
      {
        conn = DriverManager.getConnection( url, userid, passwd ) ;
      }
      else
      {
        conn = DriverManager.getConnection( url ) ;
      }

      // key is selected first and data second, because the rows below are read by column position
      // 1 and 2.
      select = "select " + key + ", " + data + " from " + table ;

      if ( Trace.on )
      {
        Trace.mid( This, methodName, "Select [" + select + "]" ) ;
      }

      stmt = conn.createStatement() ;
      rs = stmt.executeQuery(select ) ;
      meta = rs.getMetaData() ;
      while ( rs.next() )
      {
        // key and data are overwritten with row values here. Column names therefore come from the
        // metadata, not from the parameters.
        key = rs.getString( meta.getColumnName( 1 ) ) ;
        data = rs.getString( meta.getColumnName( 2 ) ) ;
        if ( Trace.on )
        {
          Trace.mid( This, methodName, name + ", key = {" + key + "}, data = {"
              + data + "}" ) ;
        }
        if ( pub )
        {
          // Every entry is stored as UNLIMITED, both on the publisher path and on the local path.
          Publisher.getInstance().put( name, key, data, new Long( Cache.UNLIMITED ) ) ;
        }
        else
        {
          Cache.getInstance().put( name, key, data, Cache.UNLIMITED ) ;
        }
      }
      // Set only after every row has been stored. Any exception is traced or printed, and the
      // caller gets false.
      itWorked = true ;

      if ( Trace.on )
      {
        Trace.mid( This, methodName, "Completed" ) ;
      }
    }
    catch ( Exception e )
    {
      // Exceptions are traced with -v and printed without it, so a failed load is never silent.
      if ( Trace.on )
      {
        Trace.mid( This, methodName, "" + e ) ;
      }
      else
      {
        System.out.println( "Error: " + e ) ;
      }
      if ( Trace.on )
      {
        Trace.exception( e ) ;
      }
    }
    finally
    {
      // Also reached when the query or a put fails. Closing the statement closes its result set.
      try
      {
        if ( stmt != null )
        {
          stmt.close() ;
        }
      }
      catch ( Exception e )
      {
      }
      try
      {
        if ( conn != null )
        {
          conn.close() ;
        }
      }
      catch ( Exception e )
      {
      }
    }

    if ( Trace.on )
    {
      Trace.out( This, methodName ) ;
    }

    return ( itWorked ) ;
  }

  /**
   * Initialises a cache with key and data pairs. The data is from a properties
   * file
   * 
   * Note that the pub parameter determines whether the Cache or the Publisher
   * will be initialised. URL file:
   * 
   **/

  public static boolean initCacheProperties( boolean pub, String url,
      String name )
  {
    String methodName = "initCacheProperties" ;
    boolean itWorked = false ;

    if ( Trace.on )
    {
      Trace.in( This, methodName, "pub?=" + pub + ", url=" + url + ", name="
          + name ) ;
    }

    Properties p = new Properties() ;
    FileInputStream propFile = null ;

    try
    {
      // new File(URI) accepts only an absolute, hierarchical file: URI. Anything else throws, is
      // caught below, and gives false.
      propFile = new FileInputStream( new File( new URI( url ) ) ) ;

      // Load as xml for .xml files when the Java version is 1.4 or later
      if ( System.getProperty( "java.version" ).compareTo( "1.4" ) >= 0
          && url.toLowerCase().endsWith( ".xml" ) )
      {
        Class pclass = p.getClass() ;
        Class xmlLoadArgsTypes[] = new Class[1] ;
        xmlLoadArgsTypes[0] = InputStream.class ;
        // loadFromXML is looked up and invoked reflectively rather than called directly. Only
        // files whose URL ends in ".xml", ignoring case, are read as XML.
        Method xmlLoad = pclass.getMethod( "loadFromXML", xmlLoadArgsTypes ) ;
        Object xmlLoadArgs[] = new Object[1] ;
        xmlLoadArgs[0] = propFile ;
        xmlLoad.invoke( p, xmlLoadArgs ) ;
      }
      else
      {
        // With Properties.load a key repeated in the file keeps only its last value.
        p.load(propFile ) ;
      }

      // Properties enumerates keys in hash order, so entries are stored in no particular order,
      // not in file order.
      Enumeration e = p.keys() ;

      while ( e.hasMoreElements() )
      {
        String key = ( String )e.nextElement() ;
        String data = p.getProperty( key ) ;

        if ( Trace.on )
        {
          Trace.mid( This, methodName, name + ", key = {" + key + "}, data = {"
              + data + "}" ) ;
        }
        if ( pub )
        {
          Publisher.getInstance().put( name, key, data, new Long( Cache.UNLIMITED ) ) ;
        }
        else
        {
          Cache.getInstance().put( name, key, data, Cache.UNLIMITED ) ;
        }
      }
      // Set only after all keys have been stored. Any failure leaves it false.
      itWorked = true ;

      if ( Trace.on )
      {
        Trace.mid( This, methodName, "Completed" ) ;
      }
    }
    catch ( Exception e )
    {
      if ( Trace.on )
      {
        Trace.mid( This, methodName, "" + e ) ;
      }
      else
      {
        System.out.println( "Error: " + e ) ;
      }
      if ( Trace.on )
      {
        Trace.exception( e ) ;
      }
    }
    finally
    {
      try
      {
        if ( propFile != null )
        {
          propFile.close() ;
        }
      }
      catch ( Exception e )
      {
      }
    }

    if ( Trace.on )
    {
      Trace.out( This, methodName ) ;
    }

    return ( itWorked ) ;
  }
}
