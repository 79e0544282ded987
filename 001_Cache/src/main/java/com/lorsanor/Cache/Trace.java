package com.lorsanor.Cache;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Trace. Formats trace statements and writes them to the selected
 * destination.
 */
public class Trace {

	/**
	 * Static data.
	 */
	public static boolean on = false; // master
										// on/off
										// switch

	// **********************************************************************
	// Private variables
	// **********************************************************************
	private static PrintWriter sysout = new PrintWriter(System.out);

	private static PrintWriter fileout = null;

	static String filename = "";

	static boolean fileIsOpen = false;

	private static final int OUTPUT_OBJECT_STRING_LEN = 12;

	private static final int OUTPUT_METHOD_STRING_LEN = 13;

	private static final int OUTPUT_THREAD_STRING_LEN = 5;

	private static final int OUTPUT_TAB_LEN = 2;

	private static boolean debug = false;

	// character for trace start

	private static final int OUTPUT_IN = 0;

	// character for mid trace

	private static final int OUTPUT_MID = 1;

	// character for trace end

	private static final int OUTPUT_OUT = 2;

	// character for message

	private static final int OUTPUT_ONE = 3;

	/**
	 * Indexed by OUTPUT_IN..OUTPUT_ONE (0..3); the character order must match those constants.
	 */
	private static final String OUTPUT_CHARS = "{|}]";

	// No output
	public static final int DEST_NONE = 0;

	private static final int DEST_MIN = DEST_NONE;

	// to stdout
	public static final int DEST_STDOUT = 1;

	// to a file
	public static final int DEST_FILE = 2;

	// Native trace
	public static final int DEST_SYSTEM = 3;

	// To syslog
	public static final int DEST_SYSLOG = 4;

	/**
	 * setDestination rejects values outside DEST_MIN..DEST_MAX, so a new destination must move
	 * this bound.
	 */
	private static final int DEST_MAX = DEST_SYSLOG;

	private static int outputDestination = DEST_NONE;

	/**
	 * Each thread gets its own ThreadTrace, so indent, name and priorityMax set by one thread
	 * never affect another.
	 */
	private static class ThreadLocalTrace extends ThreadLocal {

		private static int nextSerialNum = 0;

		/**
		 * Serial numbers run 1 to 9999, so "T" plus the number fits the 5-character thread column
		 * (e.g. "T9999").
		 */
		private static int serialLimit = (int) StrictMath.pow(10, 4) - 1;

		// Synchronized, so threads tracing for the first time at once each get their own TID.
		public synchronized Object initialValue() {
			nextSerialNum++;
			// After 9999 threads, numbering restarts at 1, so TID values can repeat.
			if (nextSerialNum > serialLimit) // Maximum
			{
				nextSerialNum = 1;
			}
			ThreadTrace tmp = new ThreadTrace("T" + nextSerialNum);
			tmp.TID = nextSerialNum;
			return tmp;
		}

		public ThreadTrace getTrace() {
			return (ThreadTrace) super.get();
		}
	}

	private static ThreadLocalTrace tt = new ThreadLocalTrace();

	/**
	 * Trace an "in" method call.
	 */
	public static void in(Object object, String method, int priority,
			String text) {

		// The entry line is printed before the indent grows, so it sits at the caller's level.
		if (debug) {
			debug("in start o=" + object + ", method=" + method + ", p="
					+ priority + ", t=" + text);
		}

		// Print trace out.
		println(object, method, OUTPUT_IN, priority, text);

		// Increase indent for the trace inside this method.
		tt.getTrace().indent++;

		if (debug) {
			debug("in end");
		}

		return;
	}

	/**
	 * Trace a "mid" method call (during method).
	 */
	public static void mid(Object object, String method, int priority,
			String text) {
		if (debug) {
			debug("mid start o=" + object + ", method=" + method + ", p="
					+ priority + ", t=" + text);
		}
		println(object, method, OUTPUT_MID, priority, text);
		if (debug) {
			debug("mid end");
		}
		return;
	}

	/**
	 * One off log message
	 */
	public static void one(Object object, String method, int priority,
			String text) {
		if (debug) {
			debug("one start o=" + object + ", method=" + method + ", p="
					+ priority + ", t=" + text);
		}
		// Print trace out.
		println(object, method, OUTPUT_ONE, priority, text);

		if (debug) {
			debug("one end");
		}

		return;
	}

	/**
	 * Trace an "out" method call.
	 */
	public static void out(Object object, String method, int priority,
			String text) {
		// The indent shrinks before printing, so the exit line lines up with its matching entry
		// line.
		if (debug) {
			debug("out start o=" + object 
					+ ", p=" + priority + ", t=" + text);
		}
		// Decrease indent as this method has exited.
		tt.getTrace().indent--;

		// Print trace out.
		println(object, method, OUTPUT_OUT, priority, text);

		if (debug) {
			debug("out end");
		}

		return;
	}

	/**
	 * Trace an exception.
	 */
	public static void exception(Exception exception) {
		// Dropped when trace is off or the destination has no writer (none, native, syslog, or a
		// file not yet open).
		if (!on) {
			return;
		}
		PrintWriter out = getPrintWriter();
		if (out == null) {
			return;
		}

		exception.printStackTrace(out);

		String classPath = System.getProperty("java.class.path", ".");
		out.println("Class path is: " + classPath);

		return;
	}

	/**
	 * Sets the name of the object trace. This is output with each trace
	 * statement and identifies the owning object.
	 */
	public static void name(String name) {
		if (debug) {
			debug("name start name=" + name);
		}

		tt.getTrace().name = name;

		if (debug) {
			debug("name end");
		}

		return;
	}

	/**
	 * Sets the name of the object trace with the unique thread identifier
	 * appended. This is output with each trace statement and identifies the
	 * owning object.
	 */
	public static void nameAppendTid(String name) {
		if (debug) {
			debug("name start name=" + name);
		}
		// We may have already initialised the ThreadTrace object so get it.
		ThreadTrace tmp = tt.getTrace();
		// The thread column shows only 5 characters, so "Cache" with TID 12 becomes "Cache12" but
		// prints as "Cache".
		tmp.name = name + tmp.TID;

		if (debug) {
			debug("name end");
		}

		return;
	}

	/**
	 * Sets the maximum trace priority. Any trace statement with a priority
	 * greater than this will not be output.
	 */
	public static void priority(int priority) {
		if (debug) {
			debug("priority start priority=" + priority);
		}

		// Applies only to the calling thread; other threads keep their own limit.
		tt.getTrace().priorityMax = priority;

		if (debug) {
			debug("priority end");
		}

		return;
	}

	/**
	 * Turn on trace.
	 */
	public static void traceOn(boolean traceOnOrOff) {

		if (debug) {
			debug("traceOn start traceOnOrOff=" + traceOnOrOff);
		}

		// Switching off closes the file, so the next switch on reopens it.
		if (on && !traceOnOrOff && fileIsOpen) {
			fileout.close();
			fileout = null;
			fileIsOpen = false;
		}

		// With DEST_FILE, the destination and filename must be set before switching on, or no file
		// is opened. If opening throws, "on" stays false.
		if ((!on) && traceOnOrOff) {
			try {
				if (outputDestination == Trace.DEST_FILE)
					setFileWriter(filename);
			} catch (Exception e) {
				return;
			}
		}

		on = traceOnOrOff;
		if (debug) {
			debug("traceOn end");
		}
		return;
	}

	/**
	 * This only records the destination; it neither opens nor closes the file.
	 */
	public static boolean setDestination(int destination) {
		// Verify new destination...if it's not valid we don't change anything
		if (destination < DEST_MIN || destination > DEST_MAX) {
			return false;
		}
		outputDestination = destination;
		return true;
	}

	/**
	 * Returns the writer for the current destination, or null if the
	 * destination has no writer.
	 */

	static PrintWriter getPrintWriter() {
		PrintWriter out;

		// A file destination gives no writer until setFileWriter succeeds, so traces are dropped
		// until then.
		if ((outputDestination == DEST_FILE) && (fileIsOpen)) {
			out = fileout;
		} else if (outputDestination == DEST_STDOUT) {
			out = sysout;
		} else {
			out = null;
		}
		return out;
	}

	/**
	 * Set the trace output stream. If filename starts with $ then the remainder
	 * is assumed to be a logical name resolved through System.getProperty.
	 */

	public static void setFileWriter(String filename) throws Exception {

		String usefilename = filename;

		// "$NAME" is looked up as a Java system property, not an environment variable. If the
		// property is absent, nothing changes.
		if (filename.startsWith("$")) {
			// translate logical name
			String envfilename = System.getProperty(filename.substring(1));
			if (envfilename == null) {
				// Logical name not found

				return;
			}
			usefilename = envfilename;
		}

		// The same name with an open writer is kept. The file is opened in append mode, so earlier
		// content stays.
		if (!usefilename.equals(Trace.filename) || fileout == null) {
			// Open file; a writer still open on another file is closed first.
			if (fileout != null) {
				fileout.close();
			}
			Trace.filename = usefilename;
			fileout = new PrintWriter(new BufferedWriter(new FileWriter(
					usefilename, true)));
			fileIsOpen = true;

		}
		return;
	}

	/**
	 * Prints the arguments in the format of a trace statement.
	 */
	private static void println(Object obj, String method, int del,
			int priority, String text) {
		if (debug) {
			debug("println priority= " + priority + ", del=" + del
					+ ", object=" + obj + ", text=" + text);
		}

		// Fetch the per-thread trace state once
		ThreadTrace tmp = tt.getTrace();

		// Padding and indent are cut from this string, so its length limits column widths and
		// the indent shown; deeper calls print at its full length.
		String sp = "                                         ";
		String object = "";

		if (debug) {
			debug("tid=" + tmp.TID);
		}

		if (obj != null) {
			String className = obj.getClass().getName();
			int point = className.lastIndexOf('.');
			// A class with no package keeps its full name; "com.lorsanor.Cache.Utils" becomes
			// "Utils".
			if (point <= 0) {
				object = className;
			} else {
				object = className.substring(point + 1);
			}

			// A String argument prints its own text instead of "String", so callers can pass a
			// label.
			if (object.equals("String")) {
				object = (String) obj;
			}
		}

		switch (outputDestination) {
		case DEST_NONE:
			// Output nothing
			break;
		case DEST_STDOUT:
		case DEST_FILE:
			// Fixed-width columns: longer values are cut and shorter ones padded, e.g. "Utils"
			// becomes "Utils" plus 7 spaces.
			object = (object + sp).substring(0, OUTPUT_OBJECT_STRING_LEN);
			String meth = (method + sp).substring(0, OUTPUT_METHOD_STRING_LEN);
			String thread = (tmp.name + sp).substring(0, OUTPUT_THREAD_STRING_LEN);

			String time = Utils.longToDateString(System.currentTimeMillis());

			String spaces;
			// A negative indent (more out than in calls) prints "**" and resets to 0.
			if (tmp.indent >= 0) {
				spaces = sp.substring(0, Math.min(tmp.indent * OUTPUT_TAB_LEN, sp.length()));
			} else {
				spaces = "**";
				tmp.indent = 0;
			}

			char cdel = OUTPUT_CHARS.charAt(del);

			PrintWriter out = getPrintWriter();
			if (out == null) {
				break;
			}

			if (debug) {
				debug("o=" + object);
			}

			// The priority and on checks apply to stdout, file and syslog. The native branch relies
			// on its own isOn flag.
			if ((priority <= tmp.priorityMax) && on) {

				if (debug) {
					debug("trace now going out");
				}

				out.println(time + " " + thread + " " + object + " " + meth
						+ " " + spaces + cdel + " " + text);

				if (debug) {
					debug("trace done");
				}
				// Flushing after every line makes each trace visible in the file at once.
				out.flush();
			}
			break;
		case DEST_SYSTEM:

			// To native trace
			if (com.ibm.broker.trace.Trace.isOn) {
				switch (del) {
				case OUTPUT_IN:
					com.ibm.broker.trace.Trace.logNamedEntryData(obj, method,
							text);
					break;
				case OUTPUT_MID:
				case OUTPUT_ONE:
					com.ibm.broker.trace.Trace.logNamedTrace(obj, method, text);
					break;
				case OUTPUT_OUT:
					com.ibm.broker.trace.Trace.logNamedExitData(obj, method,
							text);
					break;
				}
			}
			break;
		case DEST_SYSLOG:
			if ((priority <= tmp.priorityMax) && on) {
				BkrUtils.syslog(obj, method, 0, text);
			}
			break;
		}

		return;
	}

	/***************************************************************************
	 * Prints the debug statement.
	 **************************************************************************/

	private static void debug(String text) {

		// Always writes to System.out, whatever the destination.
		System.out.println("TRACE DEBUG : " + text);
		System.out.flush();

		return;
	}

	/***************************************************************************
	 * In trace with no priority.
	 **************************************************************************/

	public static void in(Object object, String method, String text) {
		in(object, method, 0, text);
	}

	/***************************************************************************
	 * In trace with no priority or text.
	 **************************************************************************/

	public static void in(Object object, String method) {
		in(object, method, 0, "");
	}

	/***************************************************************************
	 * Mid trace with no priority.
	 **************************************************************************/

	public static void mid(Object object, String method, String text) {
		mid(object, method, 0, text);
	}

	/***************************************************************************
	 * Mid trace with no priority and no method.
	 **************************************************************************/

	public static void mid(Object object, String text) {
		mid(object, "", 0, text);
	}

	/**
	 * One trace with no priority.
	 */
	public static void one(Object object, String method, String text) {
		one(object, method, 0, text);
	}

	/**
	 * One trace with no priority and no method.
	 */
	public static void one(Object object, String text) {
		one(object, "", 0, text);
	}

	/***************************************************************************
	 * Out trace with no priority.
	 **************************************************************************/

	public static void out(Object object, String method, String text) {
		out(object, method, 0, text);
	}

	/**
	 * Out trace with no priority or text.
	 */
	public static void out(Object object, String method) {
		out(object, method, 0, "");
	}

}
