package com.calravio.bml;

/**
 * Cells sort by column. copy() makes a shallow clone, so a copy shares its Style and barcode
 * objects with the original.
 */
public class CellLayout implements Comparable<CellLayout>, Cloneable
{
	private int m_col;
	private int m_width;
	private String m_text;
	private Style  m_style;
	private Style  m_backup;
	private BML2HTML.BarCode m_barCode;

	public CellLayout(int col, int width)
	{
		m_col   = col;
		m_width = width;
	}

	public int compareTo(CellLayout cell)
	{
		// Orders by column alone, so two cells in the same column compare as equal whatever their
		// width or text.
		return m_col - cell.m_col;
	}

	public CellLayout copy()
	{
		try
		{
			CellLayout cell = (CellLayout) clone();

			return cell;
		}
		catch (CloneNotSupportedException e)
		{
			// cannot be called
		}

		// Not reached, because this class implements Cloneable.
		return null;
	}

	public String toString()
	{
		return "[col=" + m_col + "; width=" + m_width + "; text=" + m_text + "]";
	}

	public int getCol()
	{
		return m_col;
	}

	public int getWidth()
	{
		return m_width;
	}

	public void setWidth(int width)
	{
		m_width = width;
	}

	public void setText(String text)
	{
		m_text = text;
	}

	public boolean hasText()
	{
		return m_text != null && !m_text.isEmpty();
	}

	public String getText()
	{
		return m_text;
	}

	/**
	 * Returns whether or not the text in this cell can overlap to the next cell.
	 *
	 * @return whether or not it can overlap
	 */
	public boolean canOverlap()
	{
		return false;
	}

	/**
	 * Returns whether or not the text in this cell can include escapes. For now all text cells are true.
	 *
	 * @return whether or not it has escapes
	 */
	public boolean hasE()
	{
		return true;
	}

	public void setStyle(Style style)
	{
		m_style = style;
	}

	public Style getStyle()
	{
		return m_style;
	}

	/**
	 * Backup the style.
	 */
	public void backup()
	{
		// Keeps the same Style reference, not a copy, so changes made to that Style object also
		// show in the backup.
		m_backup = m_style;
	}

	/**
	 * Restore the style saved by the last backup, if any.
	 */
	public void restore()
	{
		// A second restore without a new backup does nothing, because the backup is cleared once
		// used.
		if (m_backup != null)
		{
			m_style = m_backup;
			m_backup = null;
		}
	}

	/**
	 * Returns whether or not this cell has some bg color.
	 *
	 * @return whether or not it has bg color
	 */
	public boolean hasBgColor()
	{
		return m_style != null && m_style.hasBgColor();
	}

	/**
	 * Returns whether or not the style includes some kind of border.
	 *
	 * @return whether or not it has some border
	 */
	public boolean hasSomeBorder()
	{
		return m_style != null && (m_style.getBorderLeft()   != null ||
								   m_style.getBorderRight()  != null ||
								   m_style.getBorderTop()    != null ||
								   m_style.getBorderBottom() != null);
	}

	/**
	 * Returns whether or not a cell is "expandable". A cell is considered to be expandable so long that it cannot
	 * contain any kind of borders or bg color.
	 *
	 * @return the flag
	 */
	public boolean isExpandable()
	{
		// A cell with no style counts as expandable.
		return !hasSomeBorder() && !hasBgColor();
	}

	/**
	 * Sets the barcode.
	 *
	 * @param barcode the barcode
	 */
	public void setBarCode(BML2HTML.BarCode barcode)
	{
		m_barCode = barcode;
	}

	/**
	 * Returns the barcode.
	 *
	 * @return the barcode
	 */
	public BML2HTML.BarCode getBarCode()
	{
		return m_barCode;
	}
}
