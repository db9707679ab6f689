/*
 * Builds DomElement trees from XML with the kXML pull parser, and offers helpers that read a file
 * into a string and escape XML special characters. The three parse methods share one loop: pRecent
 * tracks the innermost open element, START_TAG creates a node under it, and END_TAG moves back up
 * through pParent_. The first start tag becomes the returned root. They differ in where the input
 * comes from and in how character data is kept: either as escaped text on the element, or as
 * separate nameless child nodes. A parser or I/O error makes them return null instead of a partial
 * tree.
 */
package com.welmerex.mobiark.mam.util;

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

public class DomParser {

    /*
     * 1.对于:abc<efs ; <ad. 如此之类的非法字符，没有删除。
     */
    public static DomElement parseXmlText(String text) {
        // Drops the XML declaration by keeping only what follows the first "?>", so <?xml
        // version="1.0"?> <a/> becomes <a/>. An index of 0 or -1 leaves the text unchanged.
        int index = text.indexOf("?>");

        if (index > 0) {
            text = text.substring(index + 2).trim();
        }

        DomElement pRoot = null;
        DomElement pRecent = null;
        KXmlParser parser = new KXmlParser();
        // getBytes and InputStreamReader both use the platform default charset, so converting back
        // to characters gives the same text.
        ByteArrayInputStream bytes = new ByteArrayInputStream(text.getBytes());
        InputStreamReader reader = new InputStreamReader(bytes);
        boolean keepParsing = true;
        int type = -1;
        try {
            parser.setInput(reader);
            type = -1;
            while (keepParsing) {
                type = parser.next();
                // next() reports start tags, end tags, text and end of document; whitespace
                // between tags also arrives as TEXT.
                switch (type) {
                    case XmlPullParser.END_DOCUMENT:
                        return pRoot;
                    case XmlPullParser.TEXT:
                        if (pRecent != null) {
                            // Each TEXT event overwrites the current element's text, so only the
                            // last run is kept: for <a>x<b/>y</a>, a.text_ is "y". The text is
                            // stored escaped, so toXml can write it back as is.
                            pRecent.text_ = escapexml(parser.getText());
                        }
                        break;

                    case XmlPullParser.START_TAG:
                        DomElement pEle = new DomElement(pRecent);

                        pEle.attributes_ = getParserAttributes(parser);
                        pEle.name_ = parser.getName();

                        // The first start tag has no open parent and becomes the root. Every later
                        // one is attached under the current element and then becomes the current
                        // element itself.
                        if (pRecent == null) {
                            pRoot = pEle;
                            pRecent = pRoot;
                        } else {
                            pRecent.childElements_.add(pEle);
                            pRecent = pEle;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (pRecent != null) {
                            // Closing the root sets pRecent to null, because the root's parent is
                            // null.
                            pRecent = pRecent.pParent_;
                        }

                        break;
                }// end switch
            }// end while
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return pRoot;
    }

    // 只解析第一个标签开始 ，如果前面还有其他东西，则不会解析
    public static DomElement parseXmlDocumentText(String text) {
        int index = text.indexOf("?>");

        if (index > 0) {
            text = text.substring(index + 2).trim();
        }

        DomElement pRoot = null;
        DomElement pRecent = null;
        KXmlParser parser = new KXmlParser();
        ByteArrayInputStream bytes = new ByteArrayInputStream(text.getBytes());
        InputStreamReader reader = new InputStreamReader(bytes);
        boolean keepParsing = true;
        int type = -1;
        try {
            parser.setInput(reader);
            type = -1;
            while (keepParsing) {
                type = parser.next();
                switch (type) {
                    case XmlPullParser.END_DOCUMENT:
                        return pRoot;
                    case XmlPullParser.TEXT:
                        if (pRecent != null) {
                            // Each run of text becomes its own child node with an empty name and
                            // raw, unescaped text, so it keeps its place among its sibling
                            // elements. Text before the root tag is dropped because pRecent is
                            // still null.
                            DomElement el = new DomElement(pRecent);
                            el.name_ = "";
                            el.text_ = parser.getText();
                            pRecent.childElements_.add(el);
                        }
                        break;

                    case XmlPullParser.START_TAG:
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
                        break;
                    case XmlPullParser.END_TAG:
                        if (pRecent != null) {
                            pRecent = pRecent.pParent_;
                        }

                        break;
                }// end switch
            }// end while
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return pRoot;
    }

    /**
     * Returns the file's bytes decoded with the default charset, or null when the path is missing,
     * is a directory, or reading fails. The buffer is sized from available() and filled by a
     * single read call.
     */
    public static String getFileInputString(String filepath) {
        File pfile = null;
        String str = null;
        InputStream inputStream = null;
        int size = 0;
        byte[] buffer = null;

        try {
            pfile = new File(filepath);

            if (!pfile.exists() || pfile.isDirectory()) {
                return null;
            }

            inputStream = new FileInputStream(pfile);
            size = inputStream.available();
            buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            str = new String(buffer);
            return str;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the current start tag's attributes into a map sized to their count, using the
     * attribute names exactly as the parser reports them.
     */
    private static HashMap<String, String> getParserAttributes(KXmlParser parser) {
        int sz = parser.getAttributeCount();
        HashMap<String, String> attrs = new HashMap<String, String>(sz);
        for (int i = 0; i < sz; ++i) {
            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        return attrs;
    }

    /**
     * Builds the tree the same way as parseXmlText, but with no declaration stripping, since the
     * parser reads ins directly. The stream is not closed here.
     */
    public static DomElement parseXmlInputStream(InputStream ins) {
        DomElement pRoot = null;
        DomElement pRecent = null;
        KXmlParser parser = new KXmlParser();
        InputStreamReader reader = new InputStreamReader(ins);
        boolean keepParsing = true;
        int type = -1;
        try {
            parser.setInput(reader);
            type = -1;
            while (keepParsing) {
                type = parser.next();
                switch (type) {
                    case XmlPullParser.END_DOCUMENT:
                        return pRoot;
                    case XmlPullParser.TEXT:
                        if (pRecent != null) {
                            pRecent.text_ = escapexml(parser.getText());
                        }
                        break;

                    case XmlPullParser.START_TAG:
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
                        break;
                    case XmlPullParser.END_TAG:
                        if (pRecent != null) {
                            pRecent = pRecent.pParent_;
                        }
                        break;
                }// end switch
            }// end while
        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }

        return pRoot;
    }

    /*
     * 对字符进行转义
     */
    public static String escapexml(String text) {
        // Null and empty input are returned unchanged.
        if (text == null || text.length() == 0) {
            return text;
        }

        // Replaces each of the five XML special characters with its entity; for example a<b & 'c'
        // becomes a&lt;b &amp; &apos;c&apos;.
        StringBuffer str = new StringBuffer();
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

                case '\"':
                    str.append("&quot;");
                    break;

                case '\'':
                    str.append("&apos;");
                    break;

                default:
                    str.append(c);
            }
        }
        return str.toString();
    }
}
