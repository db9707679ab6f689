/*
 * Builds DomElement trees from XML with the kXML pull parser. Three entry points share one event
 * loop: a start tag creates an element under the current node and makes it current, an end tag
 * moves back to the parent, and the end of the document stops. They differ in input, a string or a
 * stream, and in text handling. parseXmlText and parseXmlInputStream escape text into the current
 * element's text_, replacing earlier text, while parseXmlDocumentText keeps each text run as an
 * unnamed child. A parser or I/O error returns null rather than a partial tree.
 */
package com.welmerex.mobileark.crpto.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class DomParser  {
	

	public static DomElement parseXmlText(String text)
	{
		// Drops everything through the first "?>" when it is found past position 0, so the XML
		// declaration is not parsed. Example: <?xml version="1.0"?> <a/> becomes <a/>.
		int index = text.indexOf("?>");
		if( index > 0 )
		{
			text = text.substring(index+2).trim();
		}

		DomElement pRoot = null;
		DomElement pRecent= null ;


		KXmlParser parser = new KXmlParser();
        ByteArrayInputStream bytes = new ByteArrayInputStream( text.getBytes() );
        InputStreamReader reader = new InputStreamReader( bytes );
        boolean keepParsing  = true;
        try {
        	parser.setInput(reader);
        	int type = -1;
        	while (keepParsing) {

        		type = parser.next();

        		switch (type) {

        		case KXmlParser.START_TAG:
        			DomElement pEle = new DomElement(pRecent);
        			pEle.attributes_= getParserAttributes(parser);
        			pEle.name_ = parser.getName();
        			// pRecent is null only before the first start tag, so the first element
        			// becomes the root and later ones are appended to the current node.
        			if( pRecent == null )
        			{
        				pRoot = pEle;
        				pRecent = pRoot; 
        			}
        			else
        			{
        				pRecent.childElements_.add(pEle);
        				pRecent = pEle;
        				
        			}
        			break;
        		// Each text event replaces text_, so for <a>x<b/>y</a>, x is stored first, b's end
        		// tag returns to a, and y then overwrites it, leaving text_ as y.
        		case KXmlParser.TEXT:
        			if( pRecent!= null )
        			{
        				// Stored text is escaped, so toXml writes it back as markup-safe content
        				// and getText returns the escaped form.
        				pRecent.text_ = escapexml(parser.getText());
        			}

        			break;
        		case KXmlParser.END_TAG:
        			if( pRecent != null )
        				pRecent = pRecent.pParent_;
        			break;
        		case KXmlParser.END_DOCUMENT:
        			keepParsing = false;
        			break;
        		}			
        	}
		} catch (XmlPullParserException e) {
			// Malformed XML discards the partly built tree.
			return null;
		} catch (IOException e) {
			return null;
		}
        
		return pRoot;
	}

    public static DomElement parseXmlDocumentText(String text)
    {
		int index = text.indexOf("?>");
		if( index > 0 )
		{
			text = text.substring(index+2).trim();
		}

		DomElement pRoot = null;
		DomElement pRecent= null ;


		KXmlParser parser = new KXmlParser();
        ByteArrayInputStream bytes = new ByteArrayInputStream( text.getBytes() );
        InputStreamReader reader = new InputStreamReader( bytes );
        boolean keepParsing  = true;
        try {
        	parser.setInput(reader);
        	int type = -1;
        	while (keepParsing) {

        		type = parser.next();

        		
        		switch (type) {

        		case KXmlParser.START_TAG:
        			DomElement pEle = new DomElement(pRecent);
        			pEle.attributes_= getParserAttributes(parser);
        			pEle.name_ = parser.getName();
        			if( pRecent == null )
        			{
        				pRoot = pEle;
        				pRecent = pRoot; 
        			}
        			else
        			{
        				pRecent.childElements_.add(pEle);
        				pRecent = pEle;
        				
        			}
        			break;
        		case KXmlParser.TEXT:
        			// text is kept as an unnamed child element
        			if( pRecent!= null )
        			{
        				// Text keeps its raw, unescaped value here, and several runs under one
        				// element become several unnamed children in order. For <a>x<b/>y</a>, a
        				// gets the children "", b, "", and DomElement.getText reads only the
        				// first.
        				DomElement   el = new DomElement(pRecent);
        				el.name_ = "";
                        el.text_ = parser.getText();
                        pRecent.childElements_.add(el);        				
        				
        			}
        			break;
        		case KXmlParser.END_TAG:
        			if( pRecent != null )
        				pRecent = pRecent.pParent_;
        			break;
        		case KXmlParser.END_DOCUMENT:
        			keepParsing = false;
        			break;
        		}			
        	}
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
        
		return pRoot;
    }	

	/**
	 * Reads the whole file in one read sized by available() and decodes it with the default
	 * charset. It returns null for a missing path, a directory or an I/O error.
	 */
	public static String getFileInputString(String filepath)
	{
		try {
			File pfile = new File(filepath);
			if (!pfile.exists() || pfile.isDirectory())
				return null;

			InputStream inputStream = new FileInputStream(pfile);
			int size = inputStream.available();
			byte [] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();    		
			return new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	 /**
	  * Copies every attribute into a map keyed by name; if a name repeats, the last value wins.
	  */
	 private static HashMap<String,String> getParserAttributes(KXmlParser parser)
	 {
		 int sz = parser.getAttributeCount();
		 HashMap<String,String> attrs = new HashMap<String,String>(sz);
		 for(int i=0;i<sz;i++)
		 {
			 attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		 }
		 return attrs;
	 }
	 
	 /**
	  * Runs the same loop as parseXmlText but reads the stream directly. It does not strip a
	  * declaration and does not close the caller's stream.
	  */
	 public static DomElement parseXmlInputStream(InputStream ins)
	 {

	    DomElement pRoot = null;
		DomElement pRecent= null ;

		KXmlParser parser = new KXmlParser();
        InputStreamReader reader = new InputStreamReader( ins );
        boolean keepParsing  = true;
        try {
        	parser.setInput(reader);
        	int type = -1;
        	while (keepParsing) {
        		type =  parser.next();
        		switch (type) {
        		case KXmlParser.START_TAG:
        			DomElement pEle = new DomElement(pRecent);
        			pEle.attributes_= getParserAttributes(parser);
        			pEle.name_ = parser.getName();
        			if( pRecent == null )
        			{
        				pRoot = pEle;
        				pRecent = pRoot; 
        			}
        			else
        			{
        				pRecent.childElements_.add(pEle);
        				pRecent = pEle;
        				
        			}
        			break;
        		case KXmlParser.TEXT:
        			if( pRecent!= null )
        			pRecent.text_ = escapexml(parser.getText());
        			break;
        		case KXmlParser.END_TAG:
        			if( pRecent != null )
        				pRecent = pRecent.pParent_;
        			break;
        		case KXmlParser.END_DOCUMENT:
        			keepParsing = false;
        			break;
        		}			
        	}
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
        
		return pRoot;
	 }




/**
 * Replaces the five XML special characters with entity references and returns null or empty input
 * unchanged. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
 */
public static String escapexml(String text)
{
      if (text == null || text.length() == 0)return text;                                            
       
       StringBuffer str = new StringBuffer();
   	
	  for (int i = 0; i < text.length(); i++) 
      {
	     char c = text.charAt(i);
	     switch (c) 
			{
				case '&':
					str.append("&amp;");
					break;
				case '>':
					str.append("&gt;");
					break;
				case '<':
					str.append("&lt;");
					break;
				case '"':
					str.append("&quot;");
					break;
				case '\'':
					str.append("&apos;");
					break;
			    default:
			        	str.append(c);
					break;
			}

	    }
		return str.toString();
}
	
}
