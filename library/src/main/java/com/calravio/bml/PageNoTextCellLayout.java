/*
 * A text cell that also hands each text it is given to a shared PageNo, which records the page
 * number, while the cell itself keeps the trimmed text.
 */
package com.calravio.bml;

public class PageNoTextCellLayout extends TextCellLayout 
{
	private PageNo m_pageNo;
	
	public PageNoTextCellLayout(int col, int width, String align, boolean a_addAnotherCellForTheMinusSign,PageNo pageNo) 
	{
		super(col, width, align, a_addAnotherCellForTheMinusSign);
		
		m_pageNo = pageNo;
	}
	
	@Override
	public void setText(String text)
	{
		m_pageNo.setText(text);
		
		if(text != null)
			text = text.trim();
		super.setText(text);
	}
	
	@Override
	public String getText()
	{
		return super.getText();
	}
}
