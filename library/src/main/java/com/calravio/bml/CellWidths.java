package com.calravio.bml;

import java.util.HashMap;

/**
 * Keeps the cell widths and font size that one pass measured for a grid, so that a later grid of
 * the same kind reuses them. Widths are keyed by column count and justify flag, e.g. "132true";
 * font sizes by the column count alone.
 */
public class CellWidths {

	private HashMap<String, float[]> m_widths = new HashMap<String, float[]>();

	private HashMap<Integer, Float> m_fontSizes = new HashMap<Integer, Float>();

	public void save(String a_key, float[] a_widths) {
		m_widths.put(a_key, a_widths.clone());
	}

	/**
	 * Null when nothing was saved under the key.
	 */
	public float[] load(String a_key) {
		return m_widths.get(a_key);
	}

	public void setFontSize(String a_key, float a_fontSize) {
		m_fontSizes.put(Integer.valueOf(a_key.replaceAll("\\D.*", "")), a_fontSize);
	}

	/**
	 * -1 when no font size was saved for the column count.
	 */
	public float getFontSize(int a_number) {
		Float fontSize = m_fontSizes.get(a_number);

		return fontSize == null ? -1f : fontSize;
	}
}
