/*
 * A mutable tree node for XML: each node holds a name, an attribute map, ordered children, a
 * parent link and optional text. DomParser builds these trees by setting the public fields
 * directly. Callers then query them with direct-child lookups or the recursive selectNodesByName,
 * edit them, and write them back out with toXml. A node whose name is empty or null has no tags
 * when written out and adds only its text, which is how parseXmlDocumentText represents character
 * data. After release the node's lists are null, so it must not be used again.
 */
package com.welmerex.mobiark.mam.util;

import com.welmerex.mobiark.sso_v2.util.Attribute;

import java.util.ArrayList;
import java.util.HashMap;

public class DomElement {

    public String name_;

    public HashMap<String, String> attributes_;

    public ArrayList<DomElement> childElements_;

    /**
     * Set by the constructor and by appendChild; DomParser's END_TAG handling climbs back up the
     * tree through this link.
     */
    public DomElement pParent_;

    public String text_;

    public DomElement(DomElement parent) {
        this.pParent_ = parent;
        childElements_ = new ArrayList<DomElement>(0);
        attributes_ = new HashMap<String, String>();
    }

    /**
     * Returns the first direct child whose name equals the argument, or null; only one level is
     * searched. Children are expected to have non-null names, since equals is called on each
     * child's name_.
     */
    public DomElement selectChildNode(String name) {
        int cnt = this.childElements_.size();
        DomElement ele = null;

        for (int i = 0; i < cnt; ++i) {
            ele = this.childElements_.get(i);

            if (ele.name_.equals(name)) {
                return ele;
            }
        }

        return null;
    }

    /**
     * Collects every direct child with the given name, in document order; when none match it
     * returns an empty list, never null.
     */
    public ArrayList<DomElement> selectChildNodes(String name) {
        ArrayList<DomElement> result = new ArrayList<DomElement>(0);
        int cnt = this.childElements_.size();
        DomElement ele = null;

        for (int i = 0; i < cnt; ++i) {
            ele = this.childElements_.get(i);

            if (ele.name_.equals(name)) {
                result.add(ele);
            } else {
                continue;
            }
        }

        return result;
    }

    /**
     * A missing attribute comes back as an empty string rather than null, so callers cannot tell
     * it apart from one set to "".
     */
    public String getAttribute(String name) {
        String str = attributes_.get(name);
        if (str == null) {
            return "";
        } else {
            return str;
        }
    }

    public void setAttribute(String name, String value) {
        attributes_.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes_.remove(name);
    }

    /*
     * childDom应该是new出来的DOM对象，因为它会作为此Dom对象的子节点
     */
    public void appendChild(DomElement childDom) {
        childDom.pParent_ = this;
        childElements_.add(childDom);
    }

    public boolean removeChild(DomElement removeChild) {
        // ArrayList.remove(Object) compares with equals, which DomElement does not override, so
        // only this same instance is removed. It returns false if the node is not a direct child,
        // and the removed node keeps its pParent_.
        return childElements_.remove(removeChild);
    }

    /**
     * Writes this node and its subtree as text, in HashMap iteration order for attributes rather
     * than insertion order. For name "a", attribute k=v and no text or children the result is <a
     * k="v" />. With text "t" it is <a k="v" >t</a> followed by a newline. Text is written as
     * stored, with no escaping here.
     */
    public String toXml() {
        StringBuffer sb = new StringBuffer();
        int cnt = this.childElements_.size();

        if (name_ != null && name_.length() > 0) {
            sb.append("<").append(name_).append(" ");

            Object[] set = attributes_.keySet().toArray();
            int sz = set.length;

            String key = "";
            String value = "";

            for (int i = 0; i < sz; ++i) {
                key = (String) set[i];
                value = attributes_.get(key);
                sb.append(key).append("=\"").append(value).append("\" ");
            }

            // A childless node with no text closes itself and returns early, skipping the closing
            // tag below.
            if (cnt <= 0) {
                if (text_ != null && text_.length() > 0) {
                    sb.append(">");
                } else {
                    sb.append("/>");
                    return sb.toString();
                }
            }

            else {
                sb.append(">");
            }
        }

        // For a nameless node both tag branches are skipped, so it contributes only its text.
        if (this.text_ != null) {
            sb.append(this.text_);
        }

        if (cnt != 0) {
            sb.append("\r\n");
        }

        DomElement ele = null;
        for (int i = 0; i < cnt; ++i) {
            ele = this.childElements_.get(i);
            sb.append(ele.toXml());
        }

        if (name_ != null && name_.length() > 0) {
            sb.append("</").append(name_).append(">\n");
        }
        return sb.toString();
    }

    public void setText(String text) {
        this.text_ = text;
    }

    /**
     * Copies each Attribute's name and value into the given map, and a later duplicate name
     * overwrites an earlier one. This node's own attributes_ are not touched.
     */
    public void AttributeListToHashMap(ArrayList<Attribute> lst, HashMap<String, String> map) {
        int size = lst.size();
        Attribute ele = null;
        for (int i = 0; i < size; ++i) {
            ele = lst.get(i);
            map.put(ele.name_, ele.value_);
        }
    }

    public String getName() {
        return name_ == null ? "" : name_;
    }

    public void setName(String name) {
        name_ = name;
    }

    public String getClassName() {
        return "DomElement";
    }

    /**
     * Releases the children first, then nulls both lists, so any later call that reaches
     * childElements_ or attributes_ on this node throws NullPointerException.
     */
    public void release() {
        int sz = this.childElements_.size();
        for (int i = 0; i < sz; ++i) {
            childElements_.get(i).release();
        }

        childElements_.clear();
        childElements_ = null;

        attributes_.clear();
        attributes_ = null;

        text_ = null;
    }

    /**
     * Depth-first pre-order search that tests dom itself before its children and appends matches
     * to result in document order. Because getName turns null into "", searching for "" also
     * matches nameless text nodes.
     */
    public void selectNodesByName(DomElement dom, String name, ArrayList<DomElement> result) {
        if (dom == null) {
            return;
        }

        String nameAttr = dom.getName();

        if (nameAttr.equals(name)) {
            result.add(dom);
        }

        int cnt = dom.childElements_.size();
        for (int i = 0; i < cnt; ++i) {
            DomElement ele = dom.childElements_.get(i);
            selectNodesByName(ele, name, result);
        }
        return;
    }

    /**
     * The node's own text_ wins when set. Otherwise only the first direct child with an empty (not
     * null) name contributes, which matches the text nodes built by parseXmlDocumentText. For
     * <a>x<b/>y</a> parsed that way, a.getText() returns "x". With no such child the result is "".
     */
    public String getText() {
        if (text_ != null) {
            return text_;
        }

        if (childElements_.size() > 0) {
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < childElements_.size(); i++) {
                DomElement el = childElements_.get(i);
                if (el.name_ != null && el.name_.length() <= 0) {
                    String text = el.getText();
                    s.append(text);
                    break;
                }
            }
            return s.toString();
        }
        return "";
    }

    public ArrayList<DomElement> selectNodesByName(String name) {
        ArrayList<DomElement> result = new ArrayList<DomElement>();
        selectNodesByName(this, name, result);
        return result;
    }
}
