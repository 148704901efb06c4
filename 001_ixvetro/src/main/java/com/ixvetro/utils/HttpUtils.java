/*
 * Reads an HTTP-style header block from a byte stream into a Hashtable, one line at a time.
 * readCanonicalLine yields lines without their terminator, parseHeaderStream normalises each name
 * with toTitleCase, and requiresSingleValue looks the name up in a static table to decide whether
 * a repeated name is merged with ", " or replaced. A pair is stored only when the next name line
 * or the end of the block arrives. The optional keys Vector records the order of names.
 */
package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides common utility methods for use within the HTTP implemtation.
 */
public class HttpUtils {


  /**
   * Returns null only when the stream ends before any byte is read; a last line with no '\n' is
   * returned as it is. Each byte is cast straight to a char, so multi-byte characters are not
   * decoded.
   */
  public static String readCanonicalLine(InputStream in) throws IOException {
    StringBuffer buf = new StringBuffer(128);
    boolean flag = true;
    int c;
    do {
      switch(c=in.read()) {
      case -1:
      case '\n':
        flag = false;
        break;
      default:
        buf.append((char) c);
        break;
      }
    } while (flag);

    int len = buf.length();
    if ((c == -1) && (len == 0)) {
      return null;
    }
    // Only one trailing '\r' is removed, so "Host: x\r\n" yields "Host: x" and a bare "\n"
    // terminator works too.
    if ((len > 0) && buf.charAt(len - 1) == '\r') {
      buf.setLength(len - 1);
    }
    return buf.toString() ;
  }
  
  /**
   * Lowercases everything, then uppercases the first char and each char after a hyphen:
   * "content-md5" becomes "Content-Md5", the form used by the keys of _headerMap.
   */
  public static String toTitleCase(String s){
    
    StringBuffer sb = new StringBuffer(s.toLowerCase());
   
    if (sb.length() > 0) sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));
    int len = s.length();
    for (int i=1;i<len;i++){
   
      if (sb.charAt(i-1) == '-')
        sb.setCharAt(i,Character.toUpperCase(sb.charAt(i)));
    }
    return sb.toString();
  }
    
  public static void parseHeaderStream(InputStream is, Hashtable headers,Vector keys)
    throws IOException{

    String line = null;    
    String key=null;
    String value=null;
    String exValue = null;
    int pos=-1;

    while (true){
      if ((line = readCanonicalLine(is)) == null) line = ""; // end of stream also ends headers
      
      if (line.length() == 0){ // end of headers   
	// The pair still pending from the last name line is stored here; without this step the final
	// header would be lost.
	if ((key!=null) && (value!=null)){      
	  exValue = (String)headers.get(key);
	  // A repeated multi-valued name is joined, so "Accept: a" then "Accept: b" gives "a, b" and
	  // the key keeps its first position in keys. A repeated single-valued name such as Host keeps
	  // only the newest value, and its key moves to the end of keys.
	  if ((exValue != null) && !requiresSingleValue(key)){
	    value = exValue+", "+value;
	  } else if (keys !=null){
	    if (exValue!=null) keys.removeElement(key);  
	    // insures placement at end of sequence       	  
	    keys.addElement(key);
	  }
	  headers.put(key,value);	
	}
	break;
      }
      if ((line.charAt(0) == ' ') || (line.charAt(0) =='\t')){ // folded continuation line
	// The current value grows by "\r\n " plus the trimmed text of the folded line.
	value = value + "\r\n "+ line.trim();	
	continue;
      }  

      // Lines that are not blank, not folded and have no colon are skipped.
      if((pos=line.indexOf(":")) != -1){ // proper key
	// put old pair in table
	
	if ((key!=null) && (value!=null)){

	  exValue = (String)headers.get(key);
	  if ((exValue != null) && !requiresSingleValue(key)){
	    value = exValue+", "+value; // this is allowed by HTTP
	  } else if (keys !=null){ // reorder keys
	    if (exValue!=null) keys.removeElement(key);  
	    // insures placement at end of sequence       
	    keys.addElement(key);
	  }
	  
	  headers.put(key,value);	  
	}
	// set new pair 
	key = toTitleCase(line.substring(0,pos++));
	value=line.substring(pos).trim(); 
	continue;
      }
    }
  }

  private static UnsyncHashtable _headerMap = new UnsyncHashtable();
  
  static{
    // TRUE marks headers that may carry only a single value
    _headerMap.put("Accept",Boolean.FALSE);
    _headerMap.put("Accept-Charset",Boolean.FALSE);
    _headerMap.put("Accept-Encoding",Boolean.FALSE);
    _headerMap.put("Accept-Language",Boolean.FALSE);
    _headerMap.put("Accept-Ranges",Boolean.FALSE);
    _headerMap.put("Age",Boolean.TRUE);
    _headerMap.put("Allow",Boolean.FALSE);
    _headerMap.put("Authorization",Boolean.TRUE);
 
    _headerMap.put("Cache-Control",Boolean.FALSE);
    _headerMap.put("Connection",Boolean.FALSE);
    _headerMap.put("Content-Encoding",Boolean.FALSE);
    _headerMap.put("Content-Language",Boolean.FALSE);
    _headerMap.put("Content-Length",Boolean.TRUE);
    _headerMap.put("Content-Location",Boolean.TRUE);
    _headerMap.put("Content-Md5",Boolean.TRUE);
    _headerMap.put("Content-Range",Boolean.TRUE);
    _headerMap.put("Content-Type",Boolean.TRUE);
    _headerMap.put("Date",Boolean.TRUE);
    _headerMap.put("Etag",Boolean.TRUE);
    _headerMap.put("Expect",Boolean.FALSE);
    _headerMap.put("Expires",Boolean.TRUE);
    _headerMap.put("From",Boolean.TRUE);
    _headerMap.put("Host",Boolean.TRUE);
    _headerMap.put("If-Match",Boolean.FALSE);
    _headerMap.put("If-Modified-Since",Boolean.TRUE);
    _headerMap.put("If-None-Match",Boolean.FALSE);
    _headerMap.put("If-Range",Boolean.TRUE);
    _headerMap.put("If-Unmodified-Since",Boolean.TRUE);
    _headerMap.put("Last-Modified",Boolean.TRUE);
    _headerMap.put("Location",Boolean.TRUE);
    _headerMap.put("Max-Forwards",Boolean.TRUE);
    _headerMap.put("Pragma",Boolean.FALSE);
    _headerMap.put("Proxy-Authenticate",Boolean.FALSE);
    _headerMap.put("Proxy-Authorization",Boolean.TRUE);
    _headerMap.put("Range",Boolean.TRUE);
    _headerMap.put("Referer",Boolean.TRUE);
    _headerMap.put("Retry-After",Boolean.TRUE);
    _headerMap.put("Server",Boolean.FALSE);
    _headerMap.put("Te",Boolean.FALSE);
    _headerMap.put("Trailer",Boolean.FALSE);
    _headerMap.put("Transfer-Encoding",Boolean.FALSE);
    _headerMap.put("Upgrade",Boolean.FALSE);
    _headerMap.put("User-Agent",Boolean.FALSE);
    _headerMap.put("Vary",Boolean.FALSE);
    _headerMap.put("Via",Boolean.FALSE);
    _headerMap.put("Warning",Boolean.FALSE);
    _headerMap.put("WWW-Authenticate",Boolean.FALSE);
  }
   
  /**
   * Names missing from the table return false, so repeated unknown headers are merged.
   */
  public static boolean requiresSingleValue(String header){
    Boolean rsv = (Boolean)_headerMap.get(header);
    if (rsv!=null) return rsv.booleanValue();
    else return false;
  }

}//end of class
