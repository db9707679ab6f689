/*
 * Builds DomElement trees from XML text or from an input stream using the kXML pull parser, and
 * escapes strings for XML output. All three parse methods run the same loop. START_TAG creates a
 * node under pRecent and moves down into it, END_TAG moves back up through pParent_, and
 * END_DOCUMENT stops. parseXmlText and parseXmlInputStream store escaped text in the current
 * node's text_. parseXmlDocumentText instead keeps each run of text as an unnamed child, which
 * DomElement.getText reads. A parse or read error gives null instead of an exception.
 */
package com.welmerex.mobiark.sso_v2.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * dom xml解析类
 */
public class DomParser {

	/**
	 * <p>
	 * 将xml文本解析为DOM对象
	 * </p>
	 * 
	 * @param text
	 * @return
	 */
	public static DomElement parseXmlText(String text) {
		String strText = text;
		// Drops everything up to the first "?>" and trims, so "<?xml version="1.0"?>\n<a/>"
		// becomes "<a/>". Because the test is index > 0, a "?>" at position 0 is left in place.
		int index = strText.indexOf("?>");
		if (index > 0) {
			strText = strText.substring(index + 2).trim();
		}
		DomElement pRoot = null;
		DomElement pRecent = null;

		KXmlParser parser = new KXmlParser();
		// getBytes and InputStreamReader both use the platform default charset, so the text
		// decodes back to itself.
		InputStream ins = new ByteArrayInputStream(strText.getBytes());
		InputStreamReader reader = new InputStreamReader(ins);
		boolean keepParsing = true;
		try {
			parser.setInput(reader);
			int type = -1;

			while (keepParsing) {
				type = parser.next();

				switch (type) {

				case XmlPullParser.START_TAG: {
					DomElement pEle = new DomElement(pRecent);

					pEle.attributes_ = getParserAttributes(parser);
					pEle.name_ = parser.getName();

					// The first start tag becomes the root. pRecent goes back to null only after
					// the root's end tag.
					if (pRecent == null) {
						pRoot = pEle;
						pRecent = pRoot;
					} else {
						pRecent.childElements_.add(pEle);
						pRecent = pEle;
					}
				}
					break;
				case XmlPullParser.TEXT: {
					if (pRecent != null) {
						// text_ is replaced, not appended. For mixed content such as
						// <a>x<b/>y</a>, a ends with "y", and whitespace between child tags also
						// arrives as TEXT. The parser has already decoded entities, so "&lt;"
						// becomes "<" and then "&lt;" again here.
						pRecent.text_ = escapexml(parser.getText());
					}
				}
					break;
				case XmlPullParser.END_TAG: {
					if (pRecent != null) {
						// Moves back to the enclosing element; after the root's end tag pRecent is
						// null.
						pRecent = pRecent.pParent_;
					}
				}
					break;
				case XmlPullParser.END_DOCUMENT: {
					keepParsing = false;
				}
					break;
				default:
					break;
				}
			}

			// Input with no start tag returns null.
			return pRoot;
		} catch (XmlPullParserException e) {

			// The exception is discarded; callers only see null.
			return null;
		} catch (IOException e) {

			return null;
		}
	}

	/**
	 * <p>
	 * 将xml文本解析为DOM对象，文本内容作为无名子节点保存
	 * </p>
	 * 
	 * @param text
	 * @return
	 */
	public static DomElement parseXmlDocumentText(String text) {

		String strText = text;
		int index = strText.indexOf("?>");
		if (index > 0) {
			strText = strText.substring(index + 2).trim();
		}
		DomElement pRoot = null;
		DomElement pRecent = null;

		KXmlParser parser = new KXmlParser();
		InputStream ins = new ByteArrayInputStream(strText.getBytes());
		InputStreamReader reader = new InputStreamReader(ins);
		boolean keepParsing = true;
		try {
			parser.setInput(reader);
			int type = -1;

			while (keepParsing) {
				type = parser.next();

				switch (type) {

				case XmlPullParser.START_TAG: {
					DomElement pEle = new DomElement(pRecent);

					pEle.attributes_ = getParserAttributes(parser);
					pEle.name_ = parser.getName();

					if (pRecent == null) {
						pRoot = pEle;
						pRecent = pRoot;
					} else {
						pRecent.childElements_.add(pEle);
						pRecent = pEle;
					}
				}
					break;
				case XmlPullParser.TEXT: {
					if (pRecent != null) {
						// Each text run becomes its own unnamed child and is kept unescaped. For
						// <a>x<b/>y</a>, a gets the children "", b and "" in that order.
						DomElement el = new DomElement(pRecent);
						el.name_ = "";
						el.text_ = parser.getText();
						pRecent.childElements_.add(el);
					}
				}
					break;
				case XmlPullParser.END_TAG: {
					if (pRecent != null) {
						pRecent = pRecent.pParent_;
					}
				}
					break;
				case XmlPullParser.END_DOCUMENT: {
					keepParsing = false;
				}
					break;
				default:
					break;
				}
			}

			return pRoot;
		} catch (XmlPullParserException e) {

			return null;
		} catch (IOException e) {

			return null;
		}
	}

	/**
	 * Returns null for a missing path, a directory or an IOException. The bytes are decoded with
	 * the default charset.
	 */
	public static String getFileInputString(String filepath) {
		try {
			File pfile = new File(filepath);

			if (!pfile.exists() || pfile.isDirectory()) {

				return null;
			}

			InputStream inputStream = new FileInputStream(pfile);
			byte[] buffer;
			try {
				// The buffer is sized from available() and filled by a single read call.
				int size = inputStream.available();
				buffer = new byte[size];
				inputStream.read(buffer);
			} finally {
				inputStream.close();
			}
			return new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 获得属性列表
	 * 
	 * @param parser
	 * @return
	 */
	private static HashMap<String, String> getParserAttributes(KXmlParser parser) {

		int sz = parser.getAttributeCount();
		// The map is keyed by attribute name, and its initial capacity is set to the attribute
		// count.
		HashMap<String, String> attrs = new HashMap<String, String>(sz);
		for (int i = 0; i < sz; i++) {
			attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}

		return attrs;
	}

	/**
	 * <p>
	 * 解析 xml dom
	 * </p>
	 * 
	 * @param ins
	 * @return
	 */
	public static DomElement parseXmlInputStream(InputStream ins) {

		DomElement pRoot = null;
		DomElement pRecent = null;

		KXmlParser parser = new KXmlParser();
		// The caller keeps ownership of ins; this method does not close it.
		InputStreamReader reader = new InputStreamReader(ins);
		boolean keepParsing = true;
		try {
			parser.setInput(reader);
			int type = -1;

			while (keepParsing) {
				type = parser.next();

				switch (type) {

				case XmlPullParser.START_TAG: {
					DomElement pEle = new DomElement(pRecent);

					pEle.attributes_ = getParserAttributes(parser);
					pEle.name_ = parser.getName();

					if (pRecent == null) {
						pRoot = pEle;
						pRecent = pRoot;
					} else {
						pRecent.childElements_.add(pEle);
						pRecent = pEle;
					}
				}
					break;
				case XmlPullParser.TEXT: {
					if (pRecent != null) {
						pRecent.text_ = escapexml(parser.getText());
					}
				}
					break;
				case XmlPullParser.END_TAG: {
					if (pRecent != null) {
						pRecent = pRecent.pParent_;
					}
				}
					break;
				case XmlPullParser.END_DOCUMENT: {
					keepParsing = false;
				}
					break;
				default:
					break;
				}
			}

			return pRoot;
		} catch (XmlPullParserException e) {

			return null;
		} catch (IOException e) {

			return null;
		}

	}

	/**
	 * <p>
	 * xml语法转义
	 * </p>
	 * 
	 * @param text
	 * @return
	 */
	public static String escapexml(String text) {

		// A null or empty input is returned unchanged.
		if (text == null || text.length() == 0) {
			return text;
		}

		StringBuffer str = new StringBuffer();
		// Each of & < > ' " becomes its entity, e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {

			case '&':
				str.append("&amp;");
				break;
			case '<':
				str.append("&lt;");
				break;
			case '>':
				str.append("&gt;");
				break;
			case '\'':
				str.append("&apos;");
				break;
			case '"':
				str.append("&quot;");
				break;
			default:
				str.append(c);
			}
		}

		return str.toString();

	}

}
