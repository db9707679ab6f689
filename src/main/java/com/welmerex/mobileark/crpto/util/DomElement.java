/*
 * A mutable XML element tree node built by DomParser; each node holds its parent, name, attribute
 * map, ordered children and text as public fields. Lookup methods search direct children by name
 * or the whole subtree depth-first, toXml serializes the subtree back to markup, and release tears
 * the subtree down. Text can sit either in text_ or in unnamed child elements, which getText
 * reads.
 */
package com.welmerex.mobileark.crpto.util;

import com.welmerex.mobiark.sso_v2.util.Attribute;

import java.util.ArrayList;
import java.util.HashMap;

public class DomElement {
	
	public DomElement pParent_;	
	public String name_; 
	public ArrayList<DomElement> childElements_;
	public HashMap<String,String> attributes_;
	public  String text_;
	
	/**
	 * Name and text start null, and children and attributes start empty. The parent link is set
	 * here, but the caller still has to add the node to the parent's child list.
	 */
	public DomElement(DomElement parent) 
	{	
		pParent_ = parent;	
		childElements_ = new ArrayList<DomElement>(0);	
		attributes_ = new HashMap<String, String>();
	}
		
	/**
	 * Returns every direct child whose name equals name, in document order, or an empty list. A
	 * child with a null name throws NullPointerException.
	 */
	public ArrayList<DomElement> selectChildNodes(String name) 
	{	
		ArrayList<DomElement> result = new ArrayList<DomElement>(0);	
		int cnt = childElements_.size();
		DomElement ele = null;		
		for (int i = 0; i < cnt; i++)	
		{		
			ele = childElements_.get(i);		
			if (ele.name_.equals(name))			
			    result.add(ele);	
		}	
		return result;
	}
	
	/**
	 * Returns only the first matching direct child, or null when none matches.
	 */
	public DomElement selectChildNode(String name) 
	{		
		int cnt = childElements_.size();
		DomElement ele = null;
		for (int i = 0; i < cnt; i++)	
		{		
			ele = childElements_.get(i);		
			if (ele.name_.equals(name)) 
				return ele;	
		}	
	    return null;
	}
	
	/**
	 * A missing attribute reads as "", so a missing attribute and an empty value look the same.
	 */
	public String getAttribute(String name) 
	{		
		String str = attributes_.get(name);
		if (str == null) 
			return "";
		return str;
	}
	
public void setAttribute(String name, String value) 
{		
	attributes_.put(name, value);	
}
	
	public void removeAttribute(String name) 
	{		
		attributes_.remove(name);	
	}
		
	/**
	 * Re-points the child's parent link but does not remove the child from any earlier parent's
	 * list.
	 */
	public void appendChild(DomElement childDom) 
	{	
		childDom.pParent_ = this;	
		childElements_.add(childDom); 
	}
		
	/**
	 * DomElement does not override equals, so only this exact instance is removed, and the removed
	 * node keeps its parent link.
	 */
	public boolean removeChild(DomElement removeChild) 
	{	
		return childElements_.remove(removeChild);
	}
		
	/**
	 * Writes the name, then the attributes in HashMap order, so attribute order is not stable.
	 * Example: name a, attribute k=v, no children and null text gives <a k="v" />. Otherwise it
	 * writes the text, a CRLF when there are children, each child, then </a> and a newline. An
	 * unnamed node writes only its text and children. Values are written as stored, so any
	 * escaping must already be in them.
	 */
	public String toXml() 
	{	
		StringBuffer sb = new StringBuffer();	
		int cnt = childElements_.size();
		if ( name_ != null && name_.length() > 0) 
		{		
			sb.append("<").append(name_).append(" ");		
			Object [] set = attributes_.keySet().toArray();	
			int sz = set.length;	
			String key = ""; 
			String value = "";	
			for (int i = 0; i < sz; i++)		
			{		    
				key = (String)set[i];	
				value = attributes_.get(key);		 
				sb.append(key).append("=\"").append(value).append("\" "); 
			}
			
			if (cnt <= 0) 		
			{			
				if (text_ != null && text_.length() > 0) 		
                	sb.append(">");
				else 	
				{
					sb.append("/>");	
					return sb.toString(); 
				}
			}		
			else 	
		        sb.append(">");	
		}	
		
		// A null text_ is skipped; an empty one adds nothing.
		if (text_ != null) 
            sb.append(text_);

		if (cnt != 0) 
            sb.append("\r\n");	
			
		DomElement ele = null;
		
		for (int i = 0; i < cnt; i++)	
		{		
			ele = childElements_.get(i);		
			sb.append(ele.toXml());	
		}	
		
		if (name_ != null && name_.length() > 0) 		
		{			
		    sb.append("</").append(name_).append(">\n");
		
		}	
		return sb.toString();
	}
	
	public void setText(String text) 
	{	
		text_ = text;
	}
		
	/**
	 * Copies each Attribute's name and value into the given map, and later duplicates overwrite
	 * earlier ones. It does not change this element's own attributes_.
	 */
	public void AttributeListToHashMap(ArrayList<Attribute> lst, HashMap<String, String> map) 
	{	
		int size = lst.size();	
		Attribute ele = null;	
		for (int i = 0; i < size; i++)		
        {		
		    ele = lst.get(i);		
			map.put(ele.name_, ele.value_);  
		}
	}
	
	public String getName()
	{
		return name_==null?"":name_;
	}
	public void setName(String name)
	{
		name_ = name;
	}
	public String getClassName()
	{
		return "DomElement";
	}
	/**
	 * Releases the children depth-first, then nulls the child list and attribute map, so later
	 * calls that read them on this node throw NullPointerException. name_ and the parent link are
	 * kept.
	 */
	public void release() 
	{	
		int sz = childElements_.size();
		for (int i = 0; i < sz; i++)	
		{		
			 DomElement ele = childElements_.get(i);		
			 ele.release();
		}	

		childElements_.clear();
		childElements_ = null;
		
		attributes_.clear();
		attributes_ = null;
		
		text_ = null;
	}
	/**
	 * Pre-order: the node is tested before its children. getName maps a null name to "", so
	 * searching for "" also matches unnamed nodes.
	 */
	public void selectNodesByName(DomElement dom, String name, ArrayList<DomElement> result) 
	{		
		if (dom == null) 
		{
			return;
		}
		String nameAttr = dom.getName();
		
		if (nameAttr.equals(name)) 
		{
			result.add(dom);
		}
		int cnt = dom.childElements_.size();
		
		for (int i = 0; i < cnt; i++)	
		{		
			DomElement ele = dom.childElements_.get(i);		
			selectNodesByName(ele, name, result);	
		}
	}
    /**
     * Prefers text_; otherwise returns the text of only the first unnamed child, or "" if there is
     * none. Example: children named b, "" and "" with texts null, "x" and "y" give "x".
     */
    public String getText()
    {
    	if(text_ != null)
    		return text_;
    	if(childElements_.size() > 0)
    	{
    		StringBuffer s = new StringBuffer();
    		for(int i=0; i< childElements_.size(); i++)
    		{
    			DomElement el =  childElements_.get(i);
    			// unnamed children hold text nodes
    			if(el.name_ != null && el.name_.length()<=0)
    			{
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
    * The search includes this node itself as well as all its descendants.
    */
   public ArrayList<DomElement> selectNodesByName(String name)
   {
   	 ArrayList<DomElement> result = new ArrayList<DomElement>();
   	 selectNodesByName(this, name, result);
   	 return result;
   }
   
}
