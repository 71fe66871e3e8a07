/*
 * Records page numbers read from page texts so that later passes can show them along with a total
 * for each numbering run. In pass 1, setText stores the parsed number at the current page index. A
 * number not above the previous page's number starts a new run, and all pages of a run share one
 * Count holding the run's latest number. Callers rewind with reset and advance with nextPage, and
 * getText and getNumberOfPages read the entry at the current index.
 */
package com.calravio.bml;

import java.util.ArrayList;

public class PageNo 
{
	private class Count
	{
		private int m_count;
		public Count()
		{
			m_count = 0;
		}
		public void set(int count)
		{
			m_count = count;
		}
		public int get()
		{
			return m_count;
		}
	}
	private ArrayList<Integer> m_pageNos = new ArrayList<>();
	private ArrayList<Count> m_numberOfPages = new ArrayList<>();
	
	private int m_index;
	private int m_pass;
	
	private int m_prevPageNo;
	private int m_currentPageNo;
	private Count m_currentCount;
	
	public PageNo()
	{
		m_index = 0;
		m_pass = 1;
		m_prevPageNo = 0;
		m_currentPageNo = -1;
		m_currentCount = new Count();
	}
	
	public void nextPage(int pass)
	{
		m_pass = pass;
		m_index++;
		if(m_pass == 1)
			m_prevPageNo = m_currentPageNo;
	}
	public void reset(int pass)
	{
		m_pass = pass;
		m_index = 0;
		m_currentPageNo = -1;
	}
	public void setText(String text)
	{
		if(m_pass == 1)
		{
			try
			{
				if(text == null || text.isEmpty())
					return;
				
				int pageNo = Integer.parseInt(text.trim());
				// Text that is not a number throws here and is ignored by the catch below.
				// Pages without a number keep empty entries, and text set again replaces the number.
				while(m_pageNos.size() <= m_index)
				{
					m_pageNos.add(null);
					m_numberOfPages.add(null);
				}
				m_pageNos.set(m_index, pageNo);
				
				m_currentPageNo = pageNo;
				
				// Example: pages numbered 1, 2, 3, 1, 2 form two runs with Counts of 3 and 2, so
				// getNumberOfPages gives 3 on the first three pages and 2 on the last two.
				if(pageNo <= m_prevPageNo)
					m_currentCount = new Count();
				
				m_currentCount.set(pageNo);
				m_numberOfPages.set(m_index,m_currentCount);
				
			}
			catch(Exception e) //NumberFormatException
			{

			}
		}
	}
	public String getText()
	{
		if(m_pageNos.size() <= m_index || m_pageNos.get(m_index) == null)
			return "";
		
		return m_pageNos.get(m_index) + "";
	}
	public int getNumberOfPages()
	{
		if(m_numberOfPages.size() <= m_index)
			return 0;
		
		Count count = m_numberOfPages.get(m_index);
		if(count == null)
			return 0;
		else
			return count.get();
	}
	public int getCurrentPageNo()
	{
		return m_pageNos.get(m_index);
	}
	public boolean isUsed()
	{
		return m_pageNos.size()>0;
	}
}
