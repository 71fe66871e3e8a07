package com.calravio.bml;

import java.util.ArrayList;

/**
 * This class computes the current page number and the number of pages. The page numbers are
 * collected per page in pass 1, and read back during the rendering in pass 2.
 */
public class PageNo
{
	/**
	 * Both lists are indexed by page index. Pass 2 reads what pass 1 stored.
	 */
	private ArrayList<Integer> m_pageNos = new ArrayList<Integer>();
	private ArrayList<Count> m_numberOfPages = new ArrayList<Count>();
	private int m_index = 0;
	private int m_pass = 1;
	private int m_prevPageNo = 0;
	private int m_currentPageNo = -1;
	private Count m_currentCount = new Count();

	/**
	 * Next page.
	 *
	 * @param pass the pass which could be 1 or 2
	 */
	public void nextPage(int pass)
	{
		m_pass = pass;

		m_index++;

		if (m_pass == 1)
			m_prevPageNo = m_currentPageNo;
	}

	/**
	 * Reset.
	 *
	 * @param pass the pass which could be 1 or 2
	 */
	public void reset(int pass)
	{
		m_pass = pass;
		m_index = 0;
		// The lists are kept, so pass 2 can read the numbers from pass 1.
		m_currentPageNo = -1;
	}

	/**
	 * Set text.
	 *
	 * @param text the page number text
	 */
	public void setText(String text)
	{
		if (m_pass == 1)
		{
			try
			{
				if (text == null || text.isEmpty())
					return;

				int pageNo = Integer.parseInt(text.trim());

				// Stored at the page index. Pages without a number keep empty entries, and text
				// set again replaces the number.
				while (m_pageNos.size() <= m_index)
				{
					m_pageNos.add(null);
					m_numberOfPages.add(null);
				}
				m_pageNos.set(m_index, pageNo);

				m_currentPageNo = pageNo;

				// did the page numbering restart
				if (pageNo <= m_prevPageNo)
					m_currentCount = new Count();

				m_currentCount.set(pageNo);

				m_numberOfPages.set(m_index, m_currentCount);
			}
			catch (Exception e)
			{
				// in case a text node has field like "this"
			}
		}
	}

	/**
	 * Get text. This is only valid for pass 2.
	 *
	 * @return the page number
	 */
	public String getText()
	{
		if (m_pageNos.size() <= m_index || m_pageNos.get(m_index) == null)
			return "";

		return "" + m_pageNos.get(m_index);
	}

	/**
	 * Get the number of pages.
	 *
	 * @return the last total
	 */
	public int getNumberOfPages()
	{
		if (m_numberOfPages.size() <= m_index)
			return 0;

		Count count = m_numberOfPages.get(m_index);
		if (count == null)
			return 0;

		return count.get();
	}

	/**
	 * Get the current page number.
	 *
	 * @return the current page number
	 */
	public int getCurrentPageNo()
	{
		// Unlike getText, throws when no number was stored for this page.
		return m_pageNos.get(m_index);
	}

	private class Count
	{
		private int m_count = 0;

		public void set(int count)
		{
			m_count = count;
		}

		public int get()
		{
			return m_count;
		}
	}
}
