/*
 * A mutable XML element tree: each node holds a name, an attribute map, text, an ordered child
 * list and a link to its parent. DomParser builds these trees. Callers then look up direct
 * children or any descendants by name, edit attributes and text, and write the tree back out with
 * toXml, which escapes attribute values but writes text exactly as stored. A node with a null or
 * empty name carries only text: toXml writes no tag for it, and getText reads its text when the
 * parent has no text_ of its own. After release the node must not be used again.
 */
package com.welmerex.mobiark.sso_v2.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <pre>
 * dom xml节点描述类
 * </pre>
 */
public class DomElement {

	/** 元素名称 */
	public String name_;
	/** 属性列表 */
	public HashMap<String, String> attributes_;
	/** 节点内容 */
	public String text_;
	/** 父节点 */
	public DomElement pParent_;
	/** 子节点列表 */
	public ArrayList<DomElement> childElements_;

	/**
	 * Only sets the parent link; the node is not put into the parent's child list, so the caller
	 * must add it, as appendChild and DomParser do. name_ and text_ start as null.
	 */
	public DomElement(DomElement pParent) {

		this.pParent_ = pParent;
		childElements_ = new ArrayList<DomElement>(0);
		attributes_ = new HashMap<String, String>();
	}

	/**
	 * 查找XML节点
	 * 
	 * @param name
	 * @return
	 */
	public ArrayList<DomElement> selectChildNodes(String name) {

		// Only direct children are matched, in list order; the result is empty rather than null
		// when nothing matches.
		ArrayList<DomElement> result = new ArrayList<DomElement>(0);

		int cnt = childElements_.size();
		DomElement ele = null;
		for (int i = 0; i < cnt; i++) {
			ele = childElements_.get(i);

			if (ele.name_.equals(name)) {
				result.add(ele);
			}
		}

		return result;
	}

	/**
	 * 递归查找子孙节点
	 * 
	 * @param dom
	 * @param name
	 * @param result
	 */
	public void selectNodesByName(DomElement dom, String name, ArrayList<DomElement> result) {

		// 本节点处理
		if (dom == null) {
			return;
		}

		// getName turns a null name into "", so searching for "" also finds unnamed text nodes.
		String nameAttr = dom.getName();
		if (nameAttr.equals(name)) {
			result.add(dom);
		}

		// 子节点处理
		int cnt = dom.childElements_.size();

		// Depth-first and pre-order: a node is added before any of its descendants.
		for (int i = 0; i < cnt; i++) {
			DomElement ele = dom.childElements_.get(i);
			selectNodesByName(ele, name, result);
		}
	}

	/**
	 * 查找子孙节点
	 * 
	 * @param name
	 * @return
	 */
	public ArrayList<DomElement> selectNodesByName(String name) {

		ArrayList<DomElement> result = new ArrayList<DomElement>();
		// The search starts at this node, so it is included when its own name matches; for root
		// "a" with a child "a" the result is [root, child].
		selectNodesByName(this, name, result);

		return result;
	}

	/**
	 * 获取节点
	 * 
	 * @param name
	 * @return
	 */
	public DomElement selectChildNode(String name) {

		int cnt = childElements_.size();
		DomElement ele = null;
		for (int i = 0; i < cnt; i++) {
			ele = childElements_.get(i);
			// Returns the first matching direct child, or null when none matches.
			if (ele.name_.equals(name)) {
				return ele;
			}
		}

		return null;
	}

	/**
	 * 获取属性
	 * 
	 * @param name
	 * @return
	 */
	public String getAttribute(String name) {
		String str = attributes_.get(name);
		// A missing attribute and an empty value both read back as "".
		if (str == null) {
			return "";
		}

		return str;
	}

	/**
	 * 设置属性
	 * 
	 * @param name
	 * @param value
	 */
	public void setAttribute(String name, String value) {
		attributes_.put(name, value);
	}

	/**
	 * 清除属性
	 * 
	 * @param name
	 */
	public void removeAttribute(String name) {
		attributes_.remove(name);
	}

	/**
	 * 追加节点
	 * 
	 * @param childDom
	 */
	public void appendChild(DomElement childDom) {

		// Sets the parent link, but the node stays in any earlier parent's child list.
		childDom.pParent_ = this;
		childElements_.add(childDom);
	}

	/**
	 * 清除节点
	 * 
	 * @param removeChild
	 */
	public boolean removeChild(DomElement removeChild) {
		// DomElement does not override equals, so this removes that exact instance; the removed
		// child keeps its pParent_.
		return childElements_.remove(removeChild);
	}

	/**
	 * 转换为xml格式字符串
	 * 
	 * @return
	 */
	public String toXml() {

		StringBuffer sb = new StringBuffer();
		int cnt = childElements_.size();

		// An unnamed node writes no tag, only its text and its children.
		if (name_ != null && name_.length() > 0) {
			sb.append("<").append(name_).append(" ");

			// Attributes come out in HashMap iteration order, each followed by a space, e.g. <a
			// k="v" />.
			Object[] set = attributes_.keySet().toArray();
			int sz = set.length;
			String key = "";
			String value = "";
			for (int i = 0; i < sz; i++) {
				key = (String) set[i];
				value = attributes_.get(key);
				sb.append(key).append("=\"").append(DomParser.escapexml(value)).append("\" ");
			}
			// The tag is closed with "/>" only when there are no children and the text is null or
			// empty.
			if (cnt <= 0) {
				if ((text_ == null) || (text_.length() <= 0)) {
					sb.append("/>");
					return sb.toString();
				} else {
					sb.append(">");
				}
			} else {
				sb.append(">");
			}
		}

		// Text is written unescaped; parseXmlText stores text already escaped, so its trees write
		// back valid XML.
		if (text_ != null) {
			sb.append(text_);
		}
		// Children are preceded by a CRLF, and each closing tag ends with a newline.
		if (cnt != 0)
			sb.append("\r\n");

		DomElement ele = null;
		for (int i = 0; i < cnt; i++) {
			ele = childElements_.get(i);
			sb.append(ele.toXml());
		}

		if (name_ != null && name_.length() > 0) {
			sb.append("</").append(name_).append(">\n");
		}

		return sb.toString();
	}

	/**
	 * 设置节点内容
	 * 
	 * @param text
	 */
	public void setText(String text) {
		text_ = text;
	}

	/**
	 * List<Attribute> 转 HashMap<String, String>
	 * 
	 * @param lst
	 * @param map
	 */
	public void AttributeListToHashMap(ArrayList<Attribute> lst, HashMap<String, String> map) {

		int size = lst.size();
		Attribute ele = null;
		for (int i = 0; i < size; i++) {
			ele = lst.get(i);
			// When several entries share a name_, the last one's value stays in the map.
			map.put(ele.name_, ele.value_);
		}
	}

	/**
	 * 获得节点名称
	 * 
	 * @return
	 */
	public String getName() {
		return name_ == null ? "" : name_;
	}

	public void setName(String name) {
		name_ = name;
	}

	/**
	 * 获取类名
	 * 
	 * @return
	 */
	public String getClassName() {
		return "DomElement";
	}

	public String getText() {
		if (text_ != null) {
			return text_;
		}
		// When text_ is null, the text comes from the first child with an empty name, which is how
		// parseXmlDocumentText stores text. For <a>x<b/>y</a> this gives "x". Children with a null
		// name are skipped.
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

	/**
	 * 清空
	 */
	public void release() {

		// Releases the whole subtree. Afterwards childElements_ and attributes_ are null, so any
		// further use of this node fails. name_ and pParent_ are left as they are.
		int sz = childElements_.size();
		for (int i = 0; i < sz; i++) {
			childElements_.get(i).release();
		}
		childElements_.clear();
		childElements_ = null;
		attributes_.clear();
		attributes_ = null;

		text_ = null;
	}
}
