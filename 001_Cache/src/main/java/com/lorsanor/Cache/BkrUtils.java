package com.lorsanor.Cache;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbService;

import java.util.StringTokenizer;

/**
* BkrUtils.java: Utility methods including getting a message
* flowing through the pipelines of the broker.
 */
public class BkrUtils {
	public static final int SYSLOG_INFO  = 0;
	public static final int SYSLOG_WARN  = 1;
	public static final int SYSLOG_ERROR = 2;

	private static String This = "BkrUtils";

/**
* Write a message to the broker syslog
 *
 * @param thiso caller to log against
 * @param meth caller method to log against
 * @param level error level
 * @param text text to log
 */
	public static void syslog(Object thiso, String meth, int level, String text) {
		Object[] o = { text };

		// A failure inside the broker logging call is caught and dropped, so syslog never throws
		// to its caller.
		try {
		
		// Levels other than SYSLOG_INFO, SYSLOG_WARN and SYSLOG_ERROR match no case, so nothing is
		// logged.
		switch(level) {
			case SYSLOG_ERROR:
				MbService.logError(thiso,meth,"Cache","1002","",o);
				break;
					
			case SYSLOG_WARN:
				MbService.logWarning(thiso,meth,"Cache","1001","",o);
				break;
					
			case SYSLOG_INFO:
				MbService.logInformation(thiso,meth,"Cache","1000","",o);
				break;
		}
						
		} catch(Exception e) {
			
		}
	}

/**
* Convert a ROOT.XPATH to OS.XPATH
 *
 * @param path path to convert
 * @return string converted path
 */
	public static String CorrNameToPath(String path) {
		if (Trace.on) {
			Trace.in(This,"CorrNameToPath");
		}
		
		StringTokenizer p;
		String n;
		String s = new String("");
		
		// The first token names the tree and is dropped, and the rest are joined with "/". For
		// example, "Root.XMLNSC.Order.Id" becomes "XMLNSC/Order/Id". Repeated dots collapse
		// because StringTokenizer skips empty tokens.
		p = new StringTokenizer(path,".");
		// An empty path has no token, so nextToken throws NoSuchElementException.
		n = p.nextToken();

		// Any other first token, or a bare "Root", yields the empty string.
		if (  (n.equals("Root")) || (n.equals("Environment")) || (n.equals("LocalEnvironment"))
			  
		) {
			while (p.hasMoreTokens()) {
				n = p.nextToken();
				s = s + (s.length()==0?"":"/") + n;
			}
		} else {
			if (Trace.on) {
				Trace.out(This,"CorrNameToPath","unrecognized root");
			}
			return s;
		}
	
		if (Trace.on) { Trace.out(This,"CorrNameToPath"); }
		
		return s;
	}

/**
* createTree - add children to the specified MbElement specified by the treepath supplied - if children already present, these are stepped through as appropriate, and any not present are created.
 *
 * @param r element to add children to
 * @param path definition of the children to add
 * @return final element when the children are added
 */
	public static MbElement createTree(MbElement r, String path) {
		if (Trace.on) { Trace.in(This,"createTree","Path to create="+path+", present root="+displayMbElement(r)); }
		
		MbElement p = r;
		// As in CorrNameToPath, the first token stands for r itself and is skipped, so "Root.A.B"
		// walks or builds r/A/B. A single-token path returns r unchanged. An empty path throws
		// NoSuchElementException, raised outside the try.
		StringTokenizer st = new StringTokenizer(path,".");
		String n = st.nextToken();

		try {
			while (st.hasMoreTokens()) {
				n = st.nextToken();
				if (Trace.on) { Trace.mid(This,"createTree","token="+n+", element="+displayMbElement(p)); }
				// Reusing the first existing child of that name keeps repeated calls from
				// duplicating nodes.
				MbElement h = BkrUtils.findElement(p,n);
				
				if (h==null) {
					if (Trace.on) { Trace.mid(This,"createTree","Adding child"); }
					p.createElementAsLastChild(MbElement.TYPE_NAME, n, null);
					p = p.getLastChild();
				} else {
					if (Trace.on) { Trace.mid(This,"createTree","Moving to next child"); }
					p = h;
				}
			}
		} catch (MbException e) {
			if (Trace.on) { Trace.mid(This,"createTree","Exception caught .."); }
			if (Trace.on) { Trace.exception(e); }
			// On a broker error the caller gets null. Elements created before the error stay in
			// the tree.
			p = null;
		} 

		if (Trace.on) { Trace.out(This,"createTree","p - element="+displayMbElement(p)); }
		return p;
	}

/**
* Get a specific element from the tree
 *
 * @param assembly message assembly to search in
 * @param os offset in the message tree
 * @param attr attribute to retrieve
 * @return string retrieved attribute
 * @exception MbException broker exception
 */
	public static String getElement(MbMessageAssembly assembly, String os, String attr) throws MbException {
		String p;
		String s = "";
		
		try {
			if (Trace.on) { Trace.one(This,"getElement","offset in tree["+os+"] attribute["+attr+"]"); }
			if (attr.equals("")) {
				p = new String(BkrUtils.CorrNameToPath(os));
			} else {
				p = new String(BkrUtils.CorrNameToPath(os+"."+attr));
			}
		
			// "LocalEnvironment" does not start with "Environment", so this test never captures
			// local environment offsets. Any other prefix reads the message tree.
			if (os.startsWith("Environment")) {
				s = (String)assembly.getGlobalEnvironment().getRootElement().getFirstElementByPath(p).getValue();
			} else if (os.startsWith("LocalEnvironment")) {
				s = (String)assembly.getLocalEnvironment().getRootElement().getFirstElementByPath(p).getValue();
			} else {
				s = (String)assembly.getMessage().getRootElement().getFirstElementByPath(p).getValue();
			} 
		} catch (Exception e) {
			if (Trace.on) { Trace.exception(e); }
		}
		
		return s;
	}

/**
* Insert a new last child
 *
 * @param e element to add a child to
 * @param field child to add
 * @param value value of the child to add
 * @exception MbException broker exception
 */
	public static void insertLast(MbElement e, String field, Object value) throws MbException {

		try {
			if (Trace.on) { Trace.one(This,"insertLast","e="+displayMbElement(e)+"  field="+field+" value="+value); }
			MbElement p = e.createElementAsLastChild(MbElement.TYPE_NAME, field,"");
			
			// Values are stored as text through string concatenation, and null becomes the empty
			// string.
			if (value != null) {
				p.setValue(""+value);
			} else {
				p.setValue("");
			}			
		} catch (MbException exc) {
			if (Trace.on) { Trace.one(This,"insertLast","Exception caught and rethrowing e="+exc); }
			if (Trace.on) { Trace.exception(exc); }
			throw exc;
		}
	}



/**
* Display properties of an MbElement as a string
 *
 * @param e element to convert
 * @return text of the element properties
 */
	public static String displayMbElement(MbElement e) {
		String s=null;
		try {
		if (e!=null) {
				s = new String("MbElement(name:"+e.getName()+" value:"+e.getValue()+")");
		} else {
				s = "MbElement(null)";
		}
		} catch (MbException ex) {
				if (Trace.on) { Trace.one(This,"findElement","Exception caught .."); }
				if (Trace.on) { Trace.exception(ex); }		
		}
		return s;
	}

/**
* Search the direct children of an element for a child by name
 *
 * @param p parent element
 * @param s name of the child to find
 * @return element found
 */
	private static MbElement findElement(MbElement p, String s) {
		if (Trace.on) { Trace.in(This,"findElement"); }
		
		try {
			MbElement e = p.getFirstChild();
			boolean enough = false;
			
			if (Trace.on) { Trace.mid(This,"findElement","first child element e="+displayMbElement(e)); }
			
			// Only direct children are searched, and the first name match wins. Any exception ends
			// the search and returns null, the same as not found.
			while (e!=null) {
				if (e.getName().equals(s)) {
					if (Trace.on) { Trace.out(This,"findElement","Found e="+displayMbElement(e)); }
					return e;
				}
				
				e=e.getNextSibling();
				
				if (Trace.on) { Trace.mid(This,"findElement","Not yet found, next element is "+displayMbElement(e)); }
			}
		} catch (MbException e) {
			if (Trace.on) { Trace.mid(This,"findElement","Exception caught .."); }
			if (Trace.on) { Trace.exception(e); }		
		} catch (Exception e) {
			if (Trace.on) { Trace.mid(This,"findElement","Exception caught .."); }
			if (Trace.on) { Trace.exception(e); }		
		}
		if (Trace.on) { Trace.out(This,"findElement","not found"); }
		return null;
	}


 
}
