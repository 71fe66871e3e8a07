package com.calravio.bml;

/**
 * Line cell layout.
 * 
 */
public class LinesCellLayout extends CellLayout {
	/**
	 * -1 marks a background line.
	 */
	private int m_borderType = -1;

	/**
	 * Constructor
	 * 
	 * @param col
	 *            the column in the report
	 * @param width
	 *            the width of the cell
	 * @param borderType
	 *            The border.
	 */
	public LinesCellLayout(int col, int width, int borderType) {
		super(col, width);
		m_borderType = borderType;
	}

	/**
	 * Gets the border type.
	 * 
	 * @return The border type
	 */
	public int getBorderType() {
		return m_borderType;
	}

	/**
	 * 
	 * @return whether the border can overlap with other cells.
	 */
	public boolean canOverlap() {
		// Only background lines may overlap other cells.
		return isBgItem();
	}

	/**
	 * 
	 * @return True if the border is a background item.
	 */
	public boolean isBgItem() {
		// background lines have borderType == -1
		return m_borderType == -1;
	}
	
	/**
	 * Line cells always answer false to hasE and are never expandable.
	 */
	public boolean hasE() {
		return false;
	}
	public boolean isExpandable() {
		return false;
	}
}
