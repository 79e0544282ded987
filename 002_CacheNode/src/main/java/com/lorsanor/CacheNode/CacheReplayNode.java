/*
 * Replays entries from a named in-memory cache into the broker message flow. The a-prefixed
 * attributes hold the default range, start key, sort, chunk size and output format. The r-prefixed
 * attributes hold element paths that evaluate reads from the incoming assembly, and a non-empty
 * value found there overrides the default for that message. evaluate asks Cache.replay for the
 * matching keys. It writes each key's data, and optionally its creation time, under
 * path+".results" in the local environment, the global environment or a copy of the message. It
 * sends the results to "out" in chunks, or sends the input to "failure" when nothing matches.
 * Private converters translate between attribute text and the int codes that Cache uses.
 */
package com.lorsanor.CacheNode;

import com.lorsanor.Cache.BkrUtils;
import com.lorsanor.Cache.Cache;
import com.lorsanor.Cache.Trace;
import com.lorsanor.Cache.Utils;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbInputTerminal;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbNodeInterface;
import com.ibm.broker.plugin.MbOutputTerminal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class CacheReplayNode
extends MbNode
implements MbNodeInterface {

	// constructor
	public CacheReplayNode() throws MbException {
		// The node gets one input terminal and the "out" and "failure" output terminals. The empty
		// time strings give an open time range, and chunks default to 100 entries. aFormat is not
		// assigned here, so it keeps the int default 0, which is FORMAT_KEY, until setaFormat
		// runs.
		if (Trace.on) Trace.in(this,"CacheReplayNode","Constructor - started");
		createInputTerminal ("in");
		createOutputTerminal("out");
		createOutputTerminal("failure");
		// Set defaults
		aStartTime 		= "";
		aEndTime 		= "";
		aKeyStart 		= "";
		aSortCategory	= Cache.SORT_CATEGORY_NONE;
		aSortOrder		= Cache.SORT_ORDER_ALPHABETICAL;
		aChunkSize 		= 100;
		if (Trace.on) Trace.out(this,"CacheReplayNode");
		}
	
	// static method to get the name of the node
	public static String getNodeName() {
		if (Trace.on) Trace.one("getNodeName","CacheReplayNode");
		return "CacheReplayNode";
		}
	
	public void onDelete() throws MbException {
		if (Trace.on) Trace.one(this,"onDelete");
		}
	
	/**
	 * Base correlation path. evaluate uses it as the prefix for each runtime lookup, and with
	 * ".results" appended as the place where replayed entries are written.
	 */
	private String path;
	
	/**
	 * Cache name passed to every Cache call in evaluate. It is package-private and starts as
	 * "default".
	 */
	String name="default";
	
	/**
	 * Configured defaults. Sort order, sort category and format are stored as int codes, and their
	 * getters turn them back into canonical text.
	 */
	private String aStartTime;
	private String aEndTime;
	private String aKeyStart;
	private int aSortOrder;
	private int aSortCategory;
	private int aChunkSize;
	private int aFormat;
	
	/**
	 * Paths of elements read per message in evaluate. An empty string means there is no override,
	 * so the a-prefixed value is used.
	 */
	private String rStartTime="";
	private String rEndTime="";
	private String rKeyStart="";
	private String rSortOrder="";
	private String rSortCategory="";
	private String rChunkSize="";
	private String rFormat="";
	
	/**
	 * Output layouts for evaluate. In text form they are "k", "kd", "ki", "kdt" and "kit", in that
	 * order.
	 */
	private static final int FORMAT_KEY=0;
	private static final int FORMAT_KEY_DATA=1;
	private static final int FORMAT_KEY_INDEX=2;
	private static final int FORMAT_KEY_DATA_TIME=3;
	private static final int FORMAT_KEY_INDEX_TIME=4;
	
	private String toStringFormat(int format) {
		if (Trace.on) Trace.in(this,"toStringFormat");
		// An unknown code comes back as "kd", so the text never falls outside the five accepted
		// forms.
		String s="kd";
		switch (format) {
		case FORMAT_KEY:s = "k"; break;
		case FORMAT_KEY_DATA:s="kd"; break;
		case FORMAT_KEY_INDEX:s="ki"; break;
		case FORMAT_KEY_DATA_TIME:s="kdt"; break;
		case FORMAT_KEY_INDEX_TIME:s="kit"; break;
		}
		if (Trace.on) Trace.out(this,"toStringFormat");
		return s;
	}
	private int getFormat(String s) {
		if (Trace.on) Trace.one(this,"getFormat","s="+s);
		return getFormat(s,FORMAT_KEY_DATA);
		}
	/**
	 * Matching ignores case, so "KDT" becomes 3. Null, empty or unrecognised text returns
	 * defaultFormat unchanged, and an unknown value is only traced.
	 */
	private int getFormat(String s,int defaultFormat) {
		if (Trace.on) Trace.in(this,"getFormat");
		int o=defaultFormat;
		if (s!=null && !s.equals("")) {
			String s2=s.toLowerCase();
			if (s2.equals("k")) o=FORMAT_KEY;
			else if (s2.equals("kd")) o=FORMAT_KEY_DATA;
			else if (s2.equals("ki")) o=FORMAT_KEY_INDEX;
			else if (s2.equals("kdt")) o=FORMAT_KEY_DATA_TIME;
			else if (s2.equals("kit")) o=FORMAT_KEY_INDEX_TIME;
			else if (Trace.on) Trace.mid(this,"getFormat","Unknown format style: "+s2);
			}
		if (Trace.on) Trace.mid(this,"getFormat","String = "+s+", out="+o);
		if (Trace.on) Trace.out(this,"getFormat");
		return o;
		}
	
	private String toStringSortCategory(int o) {
		if (Trace.on) Trace.in(this,"toStringSortCategory");
		String s="none";
		switch (o) {
		case Cache.SORT_CATEGORY_NONE:s="none";break;
		case Cache.SORT_CATEGORY_KEY:s="key";break;
		case Cache.SORT_CATEGORY_DATA:s="data";break;
		// The text "timed" round-trips because getSortCategory only reads the first letter, 'T'.
		case Cache.SORT_CATEGORY_TIME_INSERTED:s="timed";break;
		}
		if (Trace.on) Trace.out(this,"toStringSortCategory");
		return s;
		}
	private int getSortCategory(String cat) {
		if (Trace.on) Trace.one(this,"getSortCategory","cat="+cat);
		return getSortCategory(cat,Cache.SORT_CATEGORY_NONE);
		}
	/**
	 * Only the first letter counts: "Data" gives SORT_CATEGORY_DATA and "k" gives
	 * SORT_CATEGORY_KEY. Any other first letter keeps defaultCategory.
	 */
	private int getSortCategory(String cat,int defaultCategory) {
		if (Trace.on) Trace.in(this,"getSortCategory");
		int o=defaultCategory;
		// Appending "z" keeps charAt(0) in range. Empty text becomes "Z" and falls to the default
		// branch. A null argument becomes "nullz", whose 'N' selects SORT_CATEGORY_NONE.
		char c = (cat+"z").toUpperCase().charAt(0);
		switch (c) {
		case 'N': o=Cache.SORT_CATEGORY_NONE; break;
		case 'K': o=Cache.SORT_CATEGORY_KEY; break;
		case 'D': o=Cache.SORT_CATEGORY_DATA; break;
		case 'T': o=Cache.SORT_CATEGORY_TIME_INSERTED; break;
		default:
			if (Trace.on) Trace.mid(this,"getSortCategory","Sort order not specified - use none/default");
			break;
			}
		if (Trace.on) Trace.mid(this,"getSortCategory","String = "+cat+", char = "+c+", int = "+o+", toString = "+toStringSortCategory(o));
		if (Trace.on) Trace.out(this,"getSortCategory");
		return o;
		}
	
	private String toStringSortOrder(int o) {
		if (Trace.on) Trace.in(this,"toStringSortOrder","o="+o);
		String s="alphabetical";
		switch (o) {
		case Cache.SORT_ORDER_ALPHABETICAL: s="alphabetical"; break;
		case Cache.SORT_ORDER_REVERSE_ALPHABETICAL: s="reverse_alphabetical"; break;
		case Cache.SORT_ORDER_NUMERICAL: s="numerical"; break;
		case Cache.SORT_ORDER_REVERSE_NUMERICAL: s = "reverse_numerical"; break;
		}
		if (Trace.on) Trace.out(this,"toStringSortOrder");
		return s;
		}
	private int getSortOrder(String so) {
		if (Trace.on) Trace.one(this,"getSortOrder","so="+so);
		return getSortOrder(so,Cache.SORT_ORDER_ALPHABETICAL);
		}
	/**
	 * The four exact, case-sensitive names are tried first. After that only the first two letters
	 * count, upper-cased. Anything unmatched, such as "reverse", whose first letter is 'R',
	 * returns defaultSortOrder.
	 */
	private int getSortOrder(String so,int defaultSortOrder) {
		if (Trace.on) Trace.one(this,"getSortOrder","so="+so+", def="+defaultSortOrder);
		String sortOrder;
		char c1;
		char c2;
		if (so==null || so.equals("")) return defaultSortOrder;
		if (so.equals("alphabetical")) return Cache.SORT_ORDER_ALPHABETICAL;
		if (so.equals("reverse_alphabetical")) return Cache.SORT_ORDER_REVERSE_ALPHABETICAL;
		if (so.equals("numerical")) return Cache.SORT_ORDER_NUMERICAL;
		if (so.equals("reverse_numerical")) return Cache.SORT_ORDER_REVERSE_NUMERICAL;
		// Padding with "zz" gives a second character even for one-letter input. For example, "a"
		// becomes "azz", giving 'A' and 'Z', which is alphabetical, and "NR" gives reverse
		// numerical.
		sortOrder = so+"zz";
		c1 = getUpperCharAt(sortOrder,0,'z');
		c2 = getUpperCharAt(sortOrder,1,'z');
		if (Trace.on) Trace.one(this,"getSortOrder","String = "+so+", c1="+c1+",c2="+c2);
		// c2 of 'Z' means the input was a single letter, and 'L' or 'U' allows spellings such as
		// "Alphabetical" or "Numerical" in other cases.
		if ((c1=='A') && ((c2=='Z') || (c2=='L'))) return Cache.SORT_ORDER_ALPHABETICAL;
		if (c1=='A' && c2=='R') return Cache.SORT_ORDER_REVERSE_ALPHABETICAL;
		if (c1=='N' && ((c2=='Z') || (c2=='U'))) return Cache.SORT_ORDER_NUMERICAL;
		if (c1=='N' && c2=='R') return Cache.SORT_ORDER_REVERSE_NUMERICAL;
		return defaultSortOrder;
		}
	/**
	 * Any exception from the upper-case or index step, such as an index past the end, yields
	 * defaultChar instead.
	 */
	private char getUpperCharAt(String s,int i,char defaultChar) {
		if (Trace.on) Trace.one(this,"getUpperCharAt","s="+s);
		char c;
		try {
			c = s.toUpperCase().charAt(i);
			}
		catch (Exception e) {
			c=defaultChar;
			}
		return c;
		}
	
	public String getPath() {
		if (Trace.on) Trace.one(this,"getPath","<== "+path);
		return path;
		}
	
	public void setPath(String s) {
		if (Trace.on) Trace.one(this,"setPath",s);
		path = s;
		}
	
	////// attributes
	
	public String getaStartTime() {
		if (Trace.on) Trace.one(this,"getaStartTime","<== "+aStartTime);
		return aStartTime;
		}
	public void setaStartTime(String t) {
		if (Trace.on) Trace.one(this,"setaStartTime",""+t);
		aStartTime=t;
		}
	
	public String getaEndTime() {
		if (Trace.on) Trace.one(this,"getaEndTime","<== "+aEndTime);
		return aEndTime;
		}
	public void setaEndTime(String t) {
		if (Trace.on) Trace.one(this,"setaEndTime",""+t);
		aEndTime=t;
		}
	
	public String getaKeyStart() {
		if (Trace.on) Trace.one(this,"getaKeyStart","<== "+aKeyStart);
		return aKeyStart;
		}
	public void setaKeyStart(String s) {
		if (Trace.on) Trace.one(this,"setaKeyStart",s);
		aKeyStart=s;
		}
	
	public String getaSortOrder() {
		if (Trace.on) Trace.one(this,"getaSortOrder","<== "+aSortOrder);
		return toStringSortOrder(aSortOrder);
		}
	public void setaSortOrder(String s) {
		if (Trace.on) Trace.one(this,"setaSortOrder",s);
		// Unrecognised text falls back to SORT_ORDER_ALPHABETICAL, so the stored code is always
		// one that toStringSortOrder can name.
		aSortOrder=getSortOrder(s);
		}
	
	public String getaSortCategory() {
		if (Trace.on) Trace.one(this,"getaSortCategory","<== "+aSortCategory);
		return toStringSortCategory(aSortCategory);
		}
	public void setaSortCategory(String s) {
		if (Trace.on) Trace.one(this,"setaSortCategory",s);
		aSortCategory=getSortCategory(s);
		}
	
	public String getaChunkSize() {
		if (Trace.on) Trace.one(this,"getaChunkSize","<== "+aChunkSize);
		return ""+aChunkSize;
		}
	public void setaChunkSize(String l) {
		if (Trace.on) Trace.one(this,"setaChunkSize",l);
		// No fallback is used here: null or non-numeric text throws NumberFormatException from the
		// Integer constructor.
		aChunkSize=new Integer(l).intValue();
		}
	
	public String getaFormat() {
		if (Trace.on) Trace.one(this,"getaFormat","<== "+aFormat);
		return toStringFormat(aFormat);
		}
	public void setaFormat(String s) {
		if (Trace.on) Trace.one(this,"setaFormat",s);
		// Unrecognised text stores FORMAT_KEY_DATA.
		aFormat=getFormat(s);
		}
	
	////// runtime attributes 
	
	public String getrStartTime() {
		if (Trace.on) Trace.one(this,"getrStartTime","<== "+rStartTime);
		return rStartTime;
		}
	public void setrStartTime(String t) {
		if (Trace.on) Trace.one(this,"setrStartTime",t);
		rStartTime=t;
		}
	
	public String getrEndTime() {
		if (Trace.on) Trace.one(this,"getrEndTime","<== "+rEndTime);
		return rEndTime;
		}
	public void setrEndTime(String t) {
		if (Trace.on) Trace.one(this,"setrEndTime",t);
		rEndTime=t;
		}
	
	public String getrKeyStart() {
		if (Trace.on) Trace.one(this,"getrKeyStart","<== "+rKeyStart);
		return rKeyStart;
		}
	public void setrKeyStart(String t) {
		if (Trace.on) Trace.one(this,"setrKeyStart",t);
		rKeyStart=t;
		}
	
	public String getrSortOrder() {
		if (Trace.on) Trace.one(this,"getrSortOrder","<== "+rSortOrder);
		return rSortOrder;
		}
	public void setrSortOrder(String t) {
		if (Trace.on) Trace.one(this,"setrSortOrder",t);
		rSortOrder=t;
		}
	
	public String getrSortCategory() {
		if (Trace.on) Trace.one(this,"getrSortCategory","<== "+rSortCategory);
		return rSortCategory;
		}
	public void setrSortCategory(String t) {
		if (Trace.on) Trace.one(this,"setrSortCategory",t);
		rSortCategory=t;
		}
	
	public String getrChunkSize() {
		if (Trace.on) Trace.one(this,"getrChunkSize","<== "+rChunkSize);
		return rChunkSize;
		}
	public void setrChunkSize(String t) {
		if (Trace.on) Trace.one(this,"setrChunkSize",t);
		rChunkSize=t;
		}
	
	public String getrFormat() {
		if (Trace.on) Trace.one(this,"getrFormat","<== "+rFormat);
		return rFormat;
		}
	public void setrFormat(String t) {
		if (Trace.on) Trace.one(this,"setrFormat",t);
		rFormat=t;
		}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void evaluate(MbMessageAssembly assembly, MbInputTerminal in) throws MbException {
		Trace.nameAppendTid("R");
		if (Trace.on) Trace.in(this,"evaluate");
		if (Trace.on) Trace.mid(this,"evaluate","Replay ========================================================");
		if (Trace.on) Trace.mid(this,"evaluate","In Evaluate path="+path+
				", aStartTime="+aStartTime+
				", aEndTime="	+aEndTime+
				", aKeyStart="	+aKeyStart+
				", aSortOrder="	+aSortOrder+
				", aSortCategory="+aSortCategory+
				", aChunkSize="	+aChunkSize+
				", aFormat="+aFormat+
				", rStartTime="+rStartTime+
				", rEndTime="+rEndTime+
				", rKeyStart="	+rKeyStart+
				", rSortOrder="	+rSortOrder+
				", rSortCategory="+rSortCategory+
				", rChunkSize="	+rChunkSize+
				", rFormat="+rFormat);
		MbOutputTerminal out   = getOutputTerminal("out");
		MbOutputTerminal failure   = getOutputTerminal("failure");
		// Set default object values
		if (Trace.on) Trace.mid(this,"evaluate","Set the defaults");
		// 0L and Long.MAX_VALUE are passed as the values to use when no time is set, which leaves
		// that end of the range open.
		long startTime	= Utils.dateStringToLong(aStartTime,0L);
		long endTime	= Utils.dateStringToLong(aEndTime,Long.MAX_VALUE);
		String keyStart	= aKeyStart;
		int sortOrder = aSortOrder;
		int sortCategory = aSortCategory;
		int chunkSize = aChunkSize;
		int format = aFormat;
		if (Trace.on) Trace.mid(this,"evaluate","Defaults set to , StartTime="+startTime+
				", EndTime="	+endTime+
				", KeyStart="	+keyStart+
				", SortOrder="	+sortOrder+
				", SortCategory="+sortCategory+
				", ChunkSize="	+chunkSize+
				", format="		+format);
		// look up variables from message or environment
		if (rStartTime!=null && !rStartTime.equals("")) {
			String s = BkrUtils.getElement(assembly,path,rStartTime);
			if (s !=null && !s.equals("")) {
				startTime = Utils.dateStringToLong(s,startTime);
				if (Trace.on) Trace.mid(this,"evaluate","new startTime = "+startTime);
				}
			}
		if (rEndTime!=null && !rEndTime.equals("")) {
			String s = BkrUtils.getElement(assembly,path,rEndTime);
			if (s !=null && !s.equals("")) {
				endTime = Utils.dateStringToLong(s,endTime);
				if (Trace.on) Trace.mid(this,"evaluate","new endTime = "+endTime);
				}
			}
		if (rKeyStart!=null && !rKeyStart.equals("")) {
			String s = BkrUtils.getElement(assembly,path,rKeyStart);
			if (s !=null && !s.equals("")) {
				keyStart = s;
				if (Trace.on) Trace.mid(this,"evaluate","new keyStart = "+keyStart);
				}
			}
		if (rSortOrder!=null && !rSortOrder.equals("")) {
			String s = BkrUtils.getElement(assembly,path,rSortOrder);
			if (s !=null && !s.equals("")) {
				sortOrder = getSortOrder(s,sortOrder);
				if (Trace.on) Trace.mid(this,"evaluate","new sortOrder = "+sortOrder);
				}
			}
		if (rSortCategory!=null && !rSortCategory.equals("")) {
			String s = BkrUtils.getElement(assembly,path,rSortCategory);
			if (s !=null && !s.equals("")) {
				sortCategory = getSortCategory(s,sortCategory);
				if (Trace.on) Trace.mid(this,"evaluate","new sortCategory = "+sortCategory);
				}
			}
		if (rChunkSize!=null && !rChunkSize.equals("")) {
			String s = BkrUtils.getElement(assembly,path,rChunkSize);
			if (s !=null && !s.equals("")) {
				// Unlike the other overrides, non-numeric text here throws NumberFormatException
				// out of evaluate.
				chunkSize = new Integer(s).intValue();
				if (Trace.on) Trace.mid(this,"evaluate","new chunkSize = "+chunkSize);
				}
			}
		if (rFormat!=null && !rFormat.equals("")) {
			String s = BkrUtils.getElement(assembly,path,rFormat);
			if (s !=null && !s.equals("")) {
				format = getFormat(s,format);
				if (Trace.on) Trace.mid(this,"evaluate","new format = "+format);
				}
			}
		if (Trace.on) Trace.mid(this,"evaluate","Replay values are , StartTime="+startTime+
				", EndTime="	+endTime+
				", KeyStart="	+keyStart+
				", SortOrder="	+sortOrder+
				", SortCategory="+sortCategory+
				", ChunkSize="	+chunkSize+
				", format="		+format+
				", name="	+name);
		// The returned Vector holds the matching keys as Strings, in the requested order. The data
		// and creation time for each key are fetched one at a time in the loop below.
		Vector v = Cache.getInstance().replay(name,startTime,endTime,sortOrder,sortCategory,keyStart);
		if (Trace.on) Trace.mid(this,"evaluate","**** Replay cache received size="+v.size());
		// An empty replay goes to "failure" only if that terminal is attached. Otherwise
		// processing continues, the loop does nothing, count stays 1 and nothing is propagated.
		if (v.size()==0 && failure!=null && failure.isAttached()) {
			failure.propagate(assembly);
			if (Trace.on) Trace.out(this,"evaluate - empty failure");
			return;
			}
		MbMessage m=null;
		String result=new String(getPath()+".results");
		MbElement e=null;
		// The converted form dp is used to find an existing results element, and result itself is
		// used to create one when it is missing.
		String dp = new String(BkrUtils.CorrNameToPath(result));
		// The local environment is copied and sent as a single block, because setting the chunk
		// size to Integer.MAX_VALUE means the in-loop propagate is never reached.
		if (result.startsWith("LocalEnvironment.")) {
			m = new MbMessage(assembly.getLocalEnvironment());
			e=m.getRootElement().getFirstElementByPath(dp);
			if (Trace.on) Trace.mid(this,"evaluate","Chunking ignored for LocalEnvironment");
			chunkSize=Integer.MAX_VALUE;
			}
		else if (result.startsWith("Environment.")) {
			// The global environment is written in place rather than copied, and chunking is
			// disabled for it in the same way.
			m = assembly.getGlobalEnvironment();
			e=m.getRootElement().getFirstElementByPath(dp);
			if (Trace.on) Trace.mid(this,"evaluate","Chunking ignored for Environment");
			chunkSize=Integer.MAX_VALUE;
			}
		else {
			// Otherwise the results go into a copy of the message body, and this is the only
			// branch where chunking applies.
			m = new MbMessage(assembly.getMessage());
			e=m.getRootElement().getFirstElementByPath(dp);
			}
		if (e == null) {
			e = BkrUtils.createTree(m.getRootElement(), result);
			}
		if (Trace.on) Trace.mid(this,"evaluate","e="+BkrUtils.displayMbElement(e));
		// start is the one-based position of the first entry in the current chunk. count is the
		// one-based position within the chunk.
		int start=1;
		int count=1;
		// Times are written with milliseconds and a numeric zone offset.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		try {
			//add results into structure in environment, chunk into message if chunk size exceeded
			for (int i=0;i<v.size();i++) {
				String key = (String)v.get(i);
				Object data = Cache.getInstance().get(name, key, Cache.GET_NON_DESTRUCTIVE);
				long time = Cache.getInstance().getCreated(name,key);
				if (Trace.on) Trace.mid(this,"evaluate","Loop: i="+i+", key="+key+", data="+data+".");
				if (count<=chunkSize) {
					// add key, data, time etc
					if (format==FORMAT_KEY) {
						if (Trace.on) Trace.mid(this,"evaluate","Loop: Adding to tree, format=FORMAT_KEY");
						BkrUtils.insertLast(e,""+key,""+data);
						}
					else if (format==FORMAT_KEY_DATA) {
						if (Trace.on) Trace.mid(this,"evaluate","Loop: Adding to tree, format=FORMAT_KEY_DATA");
						BkrUtils.insertLast(e,"key",key);
						BkrUtils.insertLast(e,"data",data);
						}
					else if (format==FORMAT_KEY_INDEX) {
						if (Trace.on) Trace.mid(this,"evaluate","Loop: Adding to tree, format=FORMAT_KEY_INDEX");
						BkrUtils.insertLast(e,"key"+(i+1),key);
						BkrUtils.insertLast(e,"data"+(i+1),data);
						}
					else if (format==FORMAT_KEY_DATA_TIME) {
						if (Trace.on) Trace.mid(this,"evaluate","Loop: Adding to tree, format=FORMAT_KEY_DATA_TIME");
						BkrUtils.insertLast(e,"key",key);
						BkrUtils.insertLast(e,"data",data);
						BkrUtils.insertLast(e,"time",sdf.format(new Date(time)));
						}
					else { //format=FORMAT_KEY_INDEX_TIME
						if (Trace.on) Trace.mid(this,"evaluate","Loop: Adding to tree, format=FORMAT_KEY_INDEX_TIME");
						BkrUtils.insertLast(e,"key"+(i+1),key);
						BkrUtils.insertLast(e,"data"+(i+1),data);
						BkrUtils.insertLast(e,"time"+(i+1),sdf.format(new Date(time)));
						}
					}
				// Tracing 250 entries with a chunk size of 100: when i=99 the first message
				// carries start=1, end=100 and size=250. When i=199 the next carries start=101 and
				// end=200. The last 50 go out after the loop with start=201 and end=250.
				if (count>=chunkSize) {
					// add chunk stuff
					if (Trace.on) Trace.mid(this,"evaluate","Loop: Producing output and propagate");
					BkrUtils.insertLast(e,"start",""+start);
					BkrUtils.insertLast(e,"end",""+(i+1));
					BkrUtils.insertLast(e,"size",""+v.size());
					// i is zero-based, so the next chunk's first one-based position is i+2.
					start=i+2;
					m.finalizeMessage(0);
					MbMessageAssembly outMsg = new MbMessageAssembly(assembly,m);
					if (out != null) {
						 out.propagate(outMsg);
						}
					// After propagation the chunk's tree is dropped and a fresh copy of the input
					// message is started. count is set to 0 so that the count++ below makes it 1
					// for the next entry.
					m.clearMessage();
					m = new MbMessage(assembly.getMessage());
					e=m.getRootElement().getFirstElementByPath(result);
					if (e == null) {
						e = BkrUtils.createTree(m.getRootElement(), result);
						}				
					if (Trace.on) Trace.mid(this,"evaluate","e="+BkrUtils.displayMbElement(e));
					count=0;
					}
				count++;
				}
			// propagate remaining messages
			if (count>1) {
				if (Trace.on) Trace.mid(this,"evaluate","Producing output message and propagate");
				BkrUtils.insertLast(e,"start",""+start);
				BkrUtils.insertLast(e,"end",""+v.size());
				BkrUtils.insertLast(e,"size",""+v.size());
				m.finalizeMessage(0);
				MbMessageAssembly outMsg = null;
				// The local environment case sends m as the new local environment with the
				// original message body. The global environment case sends the original message,
				// since the results are already in place. The body case sends m as the message.
				if (result.startsWith("LocalEnvironment.")) 
					outMsg = new MbMessageAssembly(assembly,m,assembly.getExceptionList(),assembly.getMessage());
				else if (result.startsWith("Environment.")) 
					outMsg = new MbMessageAssembly(assembly,assembly.getMessage());
				else 
					outMsg = new MbMessageAssembly(assembly,m);
				if (Trace.on) Trace.out(this,"evaluate");
				if (out != null) {
					 out.propagate(outMsg);
					}
				}
			else 
				if (Trace.on) Trace.out(this,"evaluate - empty");
			}
		finally {
			// Reached when a node downstream throws too. The global Environment was written in
			// place and is not a copy, so it is kept.
			if (!result.startsWith("Environment.")) m.clearMessage();
			}
		}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	}
