package com.calravio.bml;

/**
 * The exact position of a cell on the page, in points: position and size, the line height
 * factor, the maximum number of lines and the vertical alignment (0 top, 1 middle, 2 bottom).
 */
public class ExactPosData {

	private final float m_xpos;

	private final float m_ypos;

	private final float m_width;

	private final float m_height;

	private final float m_leading;

	private final int m_maxLines;

	private final int m_valign;

	public ExactPosData(float xpos, float ypos, float width, float height, float leading, int maxLines, int valign) {
		m_xpos = xpos;
		m_ypos = ypos;
		m_width = width;
		m_height = height;
		m_leading = leading;
		m_maxLines = maxLines;
		m_valign = valign;
	}

	public float getXpos() {
		return m_xpos;
	}

	public float getYpos() {
		return m_ypos;
	}

	public float getWidth() {
		return m_width;
	}

	public float getHeight() {
		return m_height;
	}

	public float getLeading() {
		return m_leading;
	}

	public int getMaxLines() {
		return m_maxLines;
	}

	public int getVAlign() {
		return m_valign;
	}
}
