/*
 * Holds one cell of a row: its starting column, width, optional text, a Style and an optional
 * BML2HTML.BarCode. Cells sort by column, copy shallowly, and can save and restore their style.
 */
package com.calravio.bml;

public class CellLayout implements Comparable<CellLayout>, Cloneable {
	private int m_col, m_width;
	private String m_text;
	private Style m_style, m_backup;
	private BML2HTML.BarCode m_barCode;

	public CellLayout(int col, int width) {
		m_col = col;
		m_width = width;
	}

	public int compareTo(CellLayout cell) {
		// Sorts ascending by column; two cells in the same column compare equal.
		return m_col - cell.m_col;
	}

	public CellLayout copy() {
		try {
			// Object.clone makes a shallow copy, so the copy shares its style, backup and barcode
			// objects with the original; the class is Cloneable, so this call does not throw.
			return (CellLayout)clone();
		}
		catch (CloneNotSupportedException ex) {
			return null; // Cannot happen..
		}
	}

	public String toString() {
		return "[col=" + m_col + "; width=" + m_width + "; text=" + m_text + "]";
	}

	public int getCol() {
		return m_col;
	}

	public int getWidth() {
		return m_width;
	}

	public void setWidth(int w) {
		m_width = w;
	}

	public void setText(String txt) {
		m_text = txt;
	}

	public boolean hasText() {
		return m_text != null && !m_text.isEmpty();
	}

	public String getText() {
		return m_text;
	}

	public boolean canOverlap() {
		return false;
	}

	public boolean hasE() {
		return true;
	}

	public void setStyle(Style style) {
		m_style = style;
	}

	public Style getStyle() {
		return m_style;
	}

	public void backup() {
		// Stores a copy so later changes to the style do not reach it. restore brings it back once
		// and clears it, so a second restore, or one without a backup, keeps the current style.
		if (m_style != null) m_backup = m_style.copy();
	}

	public void restore() {
		if (m_backup != null) {
			m_style = m_backup;
			m_backup = null;
		}
	}

	public boolean hasBgColor() {
		return m_style != null && m_style.hasBgColor();
	}

	public boolean hasSomeBorder() {
		return m_style != null && (m_style.getBorderLeft() != null ||
				m_style.getBorderRight() != null ||
				m_style.getBorderTop() != null ||
				m_style.getBorderBottom() != null);
	}

	public boolean isExpandable() {
		// A cell with no style counts as expandable.
		return !hasSomeBorder() && !hasBgColor();
	}

	public void setBarCode(BML2HTML.BarCode bc) {
		m_barCode = bc;
	}

	public BML2HTML.BarCode getBarCode() {
		return m_barCode;
	}
}
