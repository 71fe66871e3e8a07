/*
 * Represents one layout item as a type code (FIELD, SPECIAL or TEXT) plus a table of attributes,
 * optionally tied to its parent's attributes. The SAX constructor copies attributes into a new
 * table, while the Hashtable constructor adopts the given table as is. The parent's id only
 * affects font size, and ordering compares the "col" attributes.
 */
package com.calravio.bml;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class LayoutElement implements Comparable
{
	public static final int FIELD = 0;
	public static final int SPECIAL = 1;
	public static final int TEXT = 2;

	private static final String HEADER_SENSITIVITY_1 = "header.sensitivity.1";
	
	private int m_type;
	private Hashtable m_attributes = new Hashtable();
	private Hashtable m_parentAttributes;

	public LayoutElement(int type, Attributes attributes, Hashtable parentAttributes)
	{
		m_type = type;
		for (int i=0; i<attributes.getLength(); i++)
		{
			// Keys are qualified names as returned by getQName.
			String localName = attributes.getQName(i);
			String value = attributes.getValue(i);
			m_attributes.put(localName, value);
		}
		// The parent table is kept by reference; null leaves no parent, so font adjustment does
		// nothing.
		if (parentAttributes != null)
			m_parentAttributes = parentAttributes;
	}
	
	/**
	 * Abstract layout element created out of a field.
	 */
	public LayoutElement(Hashtable attributes)
	{
		m_type = FIELD;
		// The table is stored, not copied, and there are no parent attributes.
		m_attributes = attributes;
	}
	
	public Hashtable getAttributes()
	{
		return m_attributes;
	}
	
	public int getType()
	{
		return m_type;
	}

	/**
	 * @param fontSize
	 * @return fontSize
	 */
	public float adjustFontSizeAccordingToParentId(float fontSize)
	{
		if (m_parentAttributes != null && m_parentAttributes.containsKey("id"))
		{
			String parentId = (String) m_parentAttributes.get("id");
			// A prefix match: a size of 10 becomes 15, and an id such as "header.sensitivity.10"
			// matches as well.
			if (parentId.startsWith(HEADER_SENSITIVITY_1))
				fontSize = fontSize * 1.5f;
		}
		return fontSize;
	}
	
	/**
	 * Compare method based on respective columns of layout elements.
	 */
	public int compareTo(Object o)
	{
		LayoutElement layoutElement = (LayoutElement) o;
		String col1s = (String) layoutElement.m_attributes.get("col");
		int col1 = Integer.parseInt(col1s);
		
		String col2s = (String) this.m_attributes.get("col");
		int col2 = Integer.parseInt(col2s);
		
		// This element's column minus the other's: 3 against 7 gives -4, so this element sorts
		// first. A missing "col" makes parseInt throw NumberFormatException.
		return col2 - col1;
	}
}
