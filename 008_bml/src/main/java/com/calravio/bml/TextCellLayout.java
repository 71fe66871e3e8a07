/*
 * Describes one text cell in a layout grid: its alignment, font, an optional date pattern used to
 * reformat its text, and a wait counter. Text given to the text constructor, or frozen by
 * setWait(-1), is fixed, and later setText calls are ignored. While the current wait is positive,
 * the cell reports empty text and allows overlap. hasE is true only while the text is not fixed.
 */
package com.calravio.bml;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextCellLayout extends CellLayout {

	public static final int LEFT = 0;

	public static final int CENTERED = 1;

	public static final int RIGHT = 2;

	public static final int TOP = 0;

	public static final int BOTTOM = 2;

	private int m_align;

	private String m_font;

	private boolean m_fixedText = false;

	private boolean m_addAnotherCellForTheMinusSign = false;
	
	private String m_difo;
	
	private int m_wait = 0;

	private int m_currentWait = 0;

	public TextCellLayout(int row, int col, int align, boolean addAnotherCellForTheMinusSign) {
		super(row, col);
		m_align = align;
		m_addAnotherCellForTheMinusSign = addAnotherCellForTheMinusSign;
	}

	public TextCellLayout(int row, String text, int col, int align) {
		super( row, col);

		// Whitespace-only text is replaced by an HTML non-breaking space entity.
		if (text.trim().equals(""))
			text = "&nbsp;";

		// setText must run before m_fixedText is set, because the override drops any text once
		// that flag is true.
		setText(text);

		m_fixedText = true;
		m_align = align;
	}

	public TextCellLayout(int row, int col, String align, boolean addAnotherCellForTheMinusSign) {
		super(row, col);
		m_align = BML2HTML.getAlign(align);
		m_addAnotherCellForTheMinusSign = addAnotherCellForTheMinusSign;
	}
	
	public void setDifo(String difo) {
		// Only patterns starting with %D(% are kept; any other value leaves the previous pattern
		// in place.
		if (difo != null && difo.startsWith("%D(%")) {
			m_difo = difo;
		}
	}
	
	public String formatAccordingToDifo(String text) {
		if (m_difo != null && m_difo.startsWith("%D")) {
			// Any failure while parsing or formatting, such as a non-numeric date part, falls back
			// to the unchanged text.
			try {
				return convertDate(text, m_difo);
			} catch (Exception e) {
				return text;
			}
		}
		return text;
	}

	private String convertDate(String text, String difo) {
		// Day, month and year are read from fixed positions 0-1, 3-4 and 6 onward. For text
		// 05.03.2021 and pattern %D(%d/%m/%2y), the wrapper is stripped to %d/%m/%2y, rewritten to
		// d/M/yy, and the result is 5/3/21.
		if (text.length() > 6 && difo.length() > 4) {

			int day = Integer.parseInt(text.substring(0, 2));
			int month = Integer.parseInt(text.substring(3, 5));
			int year = Integer.parseInt(text.substring(6));

			@SuppressWarnings("deprecation")
			Date d = new Date(year - 1900, month - 1, day);

			difo = difo.substring(3, difo.length() - 1);
			difo = difo.replaceAll("(?i)%0*4y", "yyyy");
			difo = difo.replaceAll("(?i)%0*2y", "yy");
			difo = difo.replaceAll("(?i)%0*2d", "dd");
			difo = difo.replaceAll("(?i)%d", "d");
			difo = difo.replaceAll("(?i)%0*2m", "MM");
			difo = difo.replaceAll("(?i)%m", "M");
			difo = difo.replaceAll("(?i)%h", "MMM");

			return new SimpleDateFormat(difo).format(d);

		}
		return text;
	}

	public int getAlign() {
		return m_align;
	}

	public String getFont() {
		return m_font;
	}

	public void setFont(String font) {
		m_font = font;
	}
	
	public boolean addAnotherCellForTheMinusSign() {
		return m_addAnotherCellForTheMinusSign;
	}

	@Override
	public void setText(String text) {
		if (m_fixedText)
			return;

		super.setText(text);
	}

	public void setWait(int wait) {
		m_wait = wait;

		if (m_wait == -1) {
			// A wait of -1 freezes the current text, and nothing in this class unfreezes it.
			m_fixedText = true;
		}
	}

	public void setCurrentWait(int wait) {
		m_currentWait = wait;
	}

	public int getWait() {
		return m_wait;
	}

	public int getCurrentWait() {
		return m_currentWait;
	}

	@Override
	public boolean canOverlap() {
		return m_currentWait > 0;
	}

	@Override
	public String getText() {
		if (m_currentWait > 0)
			return "";
		return super.getText();
	}

	public boolean isFixedText() {
		return m_fixedText;
	}

	@Override
	public boolean hasE() {
		return !isFixedText();
	}
}
