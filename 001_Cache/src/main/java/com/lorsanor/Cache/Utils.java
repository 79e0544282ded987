/*
 * Converts between epoch milliseconds and text in the "yyyy-MM-dd HH:mm:ss.SSS" pattern, and adds
 * a keyword-aware wrapper for date fields. main round-trips sample dates through both converters
 * and logs each result through Trace. It turns trace on and sets the thread name before Trace.in,
 * so the lines it logs show that name.
 */
package com.lorsanor.Cache;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utils. Date conversion helpers.
 * <ul>
 * <li> longToDateString returns the String representation of a long.
 * <li> dateStringToLong2 returns the long value of a date String.
 * </ul>
 */

public class Utils {

	/**
	 * Passed to Trace as the traced object; because it is a String, Trace prints its text "Utils"
	 * instead of the class name.
	 */
	private static String This = "Utils";

	public static String longToDateString(long millis) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		return sdf.format(new Date(millis));

	}

	public static long dateStringToLong2(String s) {

		if (s.startsWith("TIMESTAMP '")) {
			// "TIMESTAMP '" has 11 characters, so 11 to 34 keeps the 23 characters of the pattern;
			// shorter input throws StringIndexOutOfBoundsException.
			s = s.substring(11, 34);
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

		// Define an !empty! ParsePosition
		ParsePosition pp = new ParsePosition(0);

		// With a ParsePosition, parse returns null instead of throwing on unmatched text, so
		// getTime then throws NullPointerException.
		Date d = sdf.parse(s, pp);

		return d.getTime();

	}

	public static long dateStringToLong(String t, long nullvalue) {

		String ref = "SOD SOW SOM SOY END";
		String s = (t == null) ? null : t.toUpperCase();
		int i;

		long time = 0;

		// Null or empty text yields the caller's nullvalue.
		if (s == null || s.equals("")) {
			time = nullvalue;
		} else {
			// Any substring of ref matches: "SOD" gives 0, "END" gives 16, but "SOW" gives 4 and
			// "OD" gives 1, which fall to default.
			i = ref.indexOf(s);
			if (i == -1) {
				// The original-case text is parsed, not the uppercased copy.
				time = dateStringToLong2(t);
			} else {
				switch (i) {
				default:
					time = nullvalue;
					break;
				case 0: // SOD
					time = nullvalue;
					break;
				case 16: // END
					time = Long.MAX_VALUE;
					break;
				}
			}
		}

		return time;

	}

	public static void main(String[] args) {

		// The destination is still DEST_NONE here, so turning trace on opens no file.
		Trace.traceOn(true);

		if (Trace.on) {
			Trace.setDestination(Trace.DEST_STDOUT);
			Trace.name("Main");
			Trace.in(This, "main");
		}

		boolean skip = false;
		String dateText;

		// Run test
		if (!skip) {
			try {
				dateText = "2003-12-02 22:26:03.094";

				long millis = dateStringToLong2(dateText);

				if (Trace.on)
					Trace.mid(This, "main", "Date = " + millis + ", "
							+ dateText);

				millis += 10;

				dateText = longToDateString(millis);

				if (Trace.on)
					Trace.mid(This, "main", "Date = " + millis + ", "
							+ dateText);

				dateText = "TIMESTAMP '2003-12-02 22:26:03.294'";

				millis = dateStringToLong2(dateText);

				if (Trace.on)
					Trace.mid(This, "main", "Date = " + millis + ", "
							+ dateText);

				millis += 10;

				dateText = longToDateString(millis);

				if (Trace.on)
					Trace.mid(This, "main", "Date = " + millis + ", "
							+ dateText);

				millis = System.currentTimeMillis();

				dateText = longToDateString(millis);

				if (Trace.on)
					Trace.mid(This, "main", "Date = " + millis + ", "
							+ dateText);

				millis = dateStringToLong2(dateText);

				if (Trace.on)
					Trace.mid(This, "main", "Date = " + millis + ", "
							+ dateText);

				millis += 1000;

				dateText = longToDateString(millis);

				if (Trace.on)
					Trace.mid(This, "main", "Date = " + millis + ", "
							+ dateText);

				// The text is not found in ref, so it is parsed; 99 would only be returned for
				// empty input.
				millis = dateStringToLong("2005-01-01 00:00:00.000", 99);

				if (Trace.on)
					Trace.mid(This, "main", "l=" + millis);

			}

			catch (Exception e) {
				if (Trace.on)
					Trace.mid(This, "main", "" + e);

				if (Trace.on)
					Trace.exception(e);
			}
		}

		if (Trace.on)
			Trace.out(This, "main");

	}

	static boolean debugFile() {

		String s = System.getProperty("user.home", ".");
		String fs = System.getProperty("file.separator", "\\");
		String file = s + fs + "CacheNode.debug";
		File f = new File(file);
		System.out.println("CacheNode Debug File " + f);
		return f.canRead();
	}

}
