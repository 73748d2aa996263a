package org.ixvivik.util.xml;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * XmlElement implements an in-memory representation of an XML element, including its
 * attributes and children (hence a complete XML document can be easily represented
 * by an XmlElement tree). It additionally provides several methods for element creation,
 * manipulation as well as printing.
 */
public class XmlElement implements Serializable {
  /** XML doc root element type */
  static final String T_DOCROOT = "#DOCROOT";
  /** XML normal element marker */
  static final String T_ELEMENT = "";
  /** XML #PCDATA pseudo-element type */
  static final String T_PCDATA  = "#PCDATA";
  
  static final String SPACES = " \t\n\r";
  static final String TAG_DELIM = "/> \t\n\r";
  static final String ATTKEY_DELIM = "= \t\n\r";  
  static final String ATTVAL_DELIM = "\"";  
  
  /** Element tag */
  private String tag = null;
  /** Element value (PCDATA text) */
  private String innerData = null;
  
  /** Element Hashtable of attributes. Could be null if no attribute is associated to element. */
  private Hashtable attrTable = null;
  /** Element next sibling (null if this is the last child) */
  private XmlElement next = null;
  /** Element's first child, if any (null, otherwise) */
  private XmlElement firstChild = null;
  /** Element's last child, if any (null, otherwise) */
  private XmlElement lastChild = null;
  
  /**
   * Enumerates an element and its following siblings.
   */
  class XmlElementEnum implements Enumeration {
    private XmlElement head;
    
    public XmlElementEnum(XmlElement head) {
      this.head = head;
    }

    public boolean hasMoreElements() {
      return (head != null);
    }

    public Object nextElement() throws NoSuchElementException {
      if (head != null) {
        XmlElement e = head;
        head = head.next;
        return e;
      } else throw new NoSuchElementException("No more XML elements available");
    }
    
  } // class XmlElementEnum
  
  /**
   * Constructor for XmlElement objects.
   */
  private XmlElement(String type, String data) {
    // Normal elements keep the name as tag; PCDATA and the doc root use the type as tag, so a text
    // node's tag is "#PCDATA" and selectByPath can match it.
    if (T_ELEMENT.equals(type)) this.tag = data;
    else {
      this.tag       = type;
      this.innerData = data;
    }
  }
  
  public static XmlElement createElement(String tag) {
    return new XmlElement(T_ELEMENT, tag);
  }

  public static XmlElement createPCData(String data) {
    return new XmlElement(T_PCDATA, data);
  }

  public static XmlElement createDocRoot() {
    return new XmlElement(T_DOCROOT, null);
  }

  /**
   * Returns children elements in element document order 
   */
  public Enumeration getChildren() {
    return new XmlElementEnum(firstChild);
  }
  
  /**
   * Returns an Enumeration of attribute name keys for element's attributes
   */
  public Enumeration getAttributes() {
    // An enumeration over a null head is empty, so callers get an empty Enumeration rather than
    // null.
    return (attrTable == null)?
        (new XmlElementEnum(null)):
          attrTable.keys();
  }

  /**
   * Returns element tag
   */
  public String getTag() { return tag; }
  
  /**
   * Adds a new child XmlElement to the list of element's children 
   */
  public void addChild(XmlElement child) {
    // Clearing next keeps the child's former siblings from being appended along with it.
    if (child.next != null) child.next = null;
    if (lastChild != null) { lastChild.next = child; lastChild = child; }
    else { lastChild = child; firstChild = child; }
  }
  
  /**
   * Returns atribute value associated to attribute name, or defaultValue if such attribute
   * name is not part of the element attribute list.
   */
  public String getAttribute(String attrName, String defaultValue) {
    if (attrTable == null) return defaultValue;
    Object val = attrTable.get(attrName);
    return (val == null)? defaultValue:((String) val);
  }
  
  /**
   * Adds a new pair attributeName, attributeValue to the element attribute list.
   */
  public void setAttribute(String attrName, String attrValue) {
    if (attrTable == null) attrTable = new Hashtable(4); 
    // Hashtable rejects null keys and values; a repeated name replaces the earlier value, so when
    // parsing, the last occurrence of an attribute wins.
    attrTable.put(attrName, attrValue);
  }
  
  /**
   * Gets element value data: a PCDATA String, an Enumeration of children elements,
   * or null if the element has no contents.
   */
  public Object getContents() {
    // Only PCDATA nodes carry innerData. For mixed content the first text child wins: in the
    // sample in main, D returns "XXXX", not an enumeration of its children.
    if (innerData != null) return innerData;
    else if (firstChild != null && T_PCDATA.equals(firstChild.tag))
      return firstChild.getContents();
    else return (firstChild == null)? null:(getChildren());
  }

  /**
   * Clears current element value. Does nothing for PCDATA valued elements.
   */
  public void clearContents() {
    // Attributes and innerData stay; only the child links are dropped.
    if (!T_PCDATA.equals(tag)) { lastChild = null; firstChild = null; }
  }
  
  /** Returns a String representation of particular XML document section */
  public String toString() {
    if (T_PCDATA.equals(tag)) return innerData;
    else if (T_DOCROOT.equals(tag)) {
      StringBuffer buf = new StringBuffer();
      for (XmlElement c = firstChild; c != null; c = c.next) { buf.append(c); buf.append('\n'); }
      return buf.toString();      
    } else {
      StringBuffer buf = new StringBuffer();
      buf.append("<"+tag);
      if (attrTable != null) {
        // Attributes print in Hashtable key order, not insertion order; values and text are
        // written without escaping.
        for (Enumeration keys=attrTable.keys();keys.hasMoreElements();) {
          Object key = keys.nextElement();
          Object val = attrTable.get(key);
          buf.append(" ");
          buf.append(key);
          buf.append("=\"");
          buf.append(val);
          buf.append("\"");
        }
      }
      buf.append(">");
      for (XmlElement c = firstChild; c != null; c = c.next) { buf.append('\n'); buf.append(c); }
      buf.append("\n</"+tag+">");
      return buf.toString();
    }
  }

  public static Vector selectByPath(XmlElement root, String xpath, Vector results) {
    int idx0 = xpath.indexOf('/');
    // For "/A/B", idx1 is 2, giving tag "A" and subpath "/B"; with no second slash, the rest of
    // the path is the tag matched at this level.
    int idx1 = xpath.indexOf('/', 1);
    if (idx0 != 0) throw new IllegalArgumentException("Malformed xpath:"+xpath);
    // Matches are appended to the caller's Vector, which is also returned, so several queries can
    // collect into one.
    if (results == null) results = new Vector();
    if (idx1 > 1) {
      String tag = xpath.substring(1, idx1);
      String subpath = xpath.substring(idx1); 
      for (Enumeration children = root.getChildren(); children.hasMoreElements();) {
        XmlElement elem = (XmlElement) children.nextElement();
        if (tag.equals(elem.getTag())) selectByPath(elem, subpath, results);
      }
      return results;
    } else {
      String tag = xpath.substring(1);
      for (Enumeration children = root.getChildren(); children.hasMoreElements();) {
        XmlElement elem = (XmlElement) children.nextElement();
        if (tag.equals(elem.getTag())) results.addElement(elem);
      }
      return results;
    }
  }
  
  /**
   * Parses the XML document read from the given Reader and returns its document root element.
   */  
  public static XmlElement parse(Reader in) throws IOException {
    XmlElement docroot = new XmlElement(T_DOCROOT, null);
    // A caller's own PushbackReader is used as is rather than wrapped again.
    if (in instanceof PushbackReader)
      docroot.internalParse((PushbackReader) in);
    else
      docroot.internalParse(new PushbackReader(in));
    return docroot;
  }
  
  /**
   * Parses XML content from the reader, adding the parsed elements as children of this
   * element, until the closing tag of this element or the end of input is reached.
   */
  private void internalParse(PushbackReader in)
  throws IOException {
    StringBuffer token = new StringBuffer(64);
    int delim = 0;
    // Skip characters until reaching a '<' and accumulate PCDATA if any
    // If running out of tokens, return empty element
    while (getToken(in, token, "<") != -1) {
      // Text is trimmed and whitespace-only runs are dropped, so indentation never becomes PCDATA
      // children.
      String pcdata = token.toString().trim();
      token.setLength(0); // reset token accumulator
      if (pcdata.length() > 0) addChild(new XmlElement(T_PCDATA, pcdata));
      // Get past the element beginning delimiter '<'
      in.read();
      skip(in, SPACES); // just in case of white spaces
      // Get next token and decide whether it's a tag or a closing tag
      delim = getToken(in, token, TAG_DELIM);
      // A closing tag "</B>" stops at '/' with an empty token; returning with that '/' still
      // unread lets the parent's token read below come out as "/B".
      String tag = token.toString();
      token.setLength(0); // reset token accumulator
      // check closing element
      if (T_ELEMENT.equals(tag) && ('/' == delim)) return;
      // check <? xxx > or <! xxx > fields
      if (tag.startsWith("?") || tag.startsWith("!")) {
        // Processing instructions and declarations are skipped through the first '>' only.
        getToken(in, token, ">");       // skip this token
        token.setLength(0);             // reset token accumulator
        in.read();                      // advance past the ending >
        continue;                       // proceed to parse the next element
      }
      XmlElement child = new XmlElement(T_ELEMENT, tag);
      addChild(child);
      // process attributes of existing (but not closing) elements
      delim = skip(in, SPACES); 
      // At end of input delim is -1, so the loop runs once more and the '=' check throws, making a
      // truncated tag fail with XmlParsingException.
      while (delim != '>' && delim != '/') {
        // get next attribute key
        getToken(in, token, ATTKEY_DELIM);
        String attrkey = token.toString();
        token.setLength(0); // reset token accumulator
        delim = skip(in, SPACES);
        if ('=' != in.read()) throw new XmlParsingException("Malformed element attribute:" + attrkey);
        skip(in, SPACES); // just in case there's any
        if ('"' != in.read()) throw new XmlParsingException("Malformed element attribute:" + attrkey);
        // Values run to the next double quote only; a single-quoted value fails the quote check
        // above.
        getToken(in, token, ATTVAL_DELIM);
        if ('"' != in.read()) throw new XmlParsingException("Malformed element attribute:" + attrkey);
        String attrval = token.toString();
        token.setLength(0); // reset token accumulator
        child.setAttribute(attrkey, attrval);
        delim = skip(in, SPACES);
      } // attributes loop
      // And finally, check for the element value (or direct child elements)
      delim = in.read();
      // delim == '/'                => '/' '>' (empty element) 
      // delim == '>'                => '>' <child> elements
      if (delim == '>') {
        child.internalParse(in);
        // check the tag is the closing one and that it's not missing
        getToken(in, token, ">");
        if (!token.toString().equals("/"+tag))
          throw new XmlParsingException("Missing /"+tag+". Found "+token+" instead");
        in.read(); // skip the closing '>'
      } else in.read(); // skip the '>' of '/>'
      
      token.setLength(0); // reset token accumulator
      
    }

  }

  /**
   * Stops before the first delimiter, pushes it back and returns it, so the caller sees it on its
   * next read; returns -1 at end of input. Both helpers read before they unread, so the single
   * character of pushback a default PushbackReader holds is enough.
   */
  private int getToken(PushbackReader in, StringBuffer token, String delimiters) throws IOException {
    int c = 0;
    while ((c = in.read()) != -1)
      if (delimiters.indexOf(c) >= 0) { in.unread(c); return c; }
    else token.append((char) c);
    return -1;
  }
  
  private int skip(PushbackReader in, String skipchars) throws IOException {
    int c = 0;
    while ((c = in.read()) != -1)
      if (skipchars.indexOf(c) < 0) { in.unread(c); return c; }
    return -1;
  }

  public static void main(String[] args)
  throws IOException {
    String rawdoc = "<A>"                           +
                    "  <B b1=\"1\" b2=\"2\">"       +
                    "    <C c1=\"1\"/>"             +
                    "  </B>"                        +
                    "  <D d1=\"1\">"                +
                    "     XXXX"                     +
                    "     <E e1=\"1\">"             +
                    "        YYYY"                  +
                    "     </E>"                     +
                    "     ZZZZ"                     +
                    "     <F/>"                     +
                    "  </D>"                        +
                    "</A>";
    System.out.println(rawdoc);
    XmlElement doc = parse(new StringReader(rawdoc));
    System.out.println(doc);

    doc = createDocRoot();
    XmlElement xmlQuery = createElement("QUERY");
    XmlElement xmlTTL =
      createElement("TTL");
    XmlElement xmlType =
      createElement("TYPE");
    XmlElement xmlTTLValue =
      createPCData("10");
    XmlElement xmlTypeValue =
      createPCData("printern");
    xmlTTL.addChild(xmlTTLValue);
    xmlType.addChild(xmlTypeValue);
    xmlQuery.addChild(xmlTTL);
    xmlQuery.addChild(xmlType);
    doc.addChild(xmlQuery);
    
    System.out.println(doc);
    System.out.println(selectByPath(doc, "/QUERY/TYPE/", null));
  }
  
}
