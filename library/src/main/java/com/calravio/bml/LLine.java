/*
 * Holds the layout elements of one line, identified by an id. It keeps an ordered list of
 * elements, a separate list of text elements and one temporary element slot. Elements stay in
 * insertion order until reorderElements sorts them by column.
 */
package com.calravio.bml;

import java.util.Collections;
import java.util.Vector;

public class LLine
{
	private String m_id;
	private Vector m_elements = new Vector();
	private Vector m_textElements = new Vector();
	private LayoutElement m_tempElement = null;
	
	public LLine(String id)
	{
		m_id = id;
	}
	
	public String getId()
	{
		return m_id;
	}
	
	public void addElement(LayoutElement layoutElement)
	{
		m_elements.addElement(layoutElement);	
	}
	
	public LayoutElement getElementAt(int index)
	{
		return (LayoutElement) m_elements.elementAt(index);
	}
	
	public boolean hasElements()
	{
		return m_elements.size() > 0;
	}
	
	public boolean hasElementAt(int index)
	{
		return index < m_elements.size();
	}
	
	public LayoutElement getLastElement()
	{
		if (hasElements())
			return (LayoutElement) m_elements.elementAt(m_elements.size() - 1);
		else
			return null;
	}
	
	public void addTextElement(LayoutElement layoutElement)
	{
		m_textElements.addElement(layoutElement);	
	}
	
	public Vector getTextElements()
	{
		// The live Vector is returned, so changes made by the caller affect this line.
		return m_textElements;	
	}
	
	public void setTempElement(LayoutElement layoutElement)
	{
		m_tempElement = layoutElement;
	}
	
	public LayoutElement getTempElement()
	{
		return m_tempElement;
	}
	
	public boolean hasTempElement()
	{
		return m_tempElement != null;
	}
	
	/** 
	 * Layout elements are sorted on column number,
	 * assuming left to right coordinates.
	 */
	public void reorderElements()
	{
		// Sorting uses LayoutElement.compareTo, giving ascending "col" order, so columns 5, 2
		// become 2, 5. An element without a numeric "col" makes the sort throw.
		Collections.sort(m_elements);
	}
}
