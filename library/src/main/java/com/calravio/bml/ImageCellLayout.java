package com.calravio.bml;

/**
 * Image Cell Layout
 * 
 */
public class ImageCellLayout extends CellLayout {
	private int m_height;
	private int m_halign;
	private int m_valign;
	private String m_signatureId;
	private boolean m_svg;

	/**
	 * Constructor
	 * 
	 * @param col
	 *            column in the report grid
	 * @param width
	 *            the width of the cell
	 * @param height
	 *            the height of the cell
	 * @param halign
	 *            the horizontal alignment
	 * @param valign
	 *            the vertical alignment
	 * @param signatureId
	 *            the signature ID
	 * @param svg
	 *            True if the image is in SVG format
	 * 
	 */
	public ImageCellLayout(int col, int width, int height, int halign, int valign, String signatureId, boolean svg) {
		// Column and width go to CellLayout. Height and alignments are stored here unchecked.
		super(col, width);
		m_height = height;
		m_halign = halign;
		m_valign = valign;
		m_signatureId = signatureId;
		m_svg = svg;
	}

	/**
	 * Gets the height of the image.
	 * 
	 * @return height
	 */
	public int getHeight() {
		return m_height;
	}

	/**
	 * Gets the horizontal alignment.
	 * 
	 * @return horizontal alignment
	 */
	public int getHAlign() {
		return m_halign;
	}

	/**
	 * Gets the vertical alignment.
	 * 
	 * @return vertical alignment
	 */
	public int getVAlign() {
		return m_valign;
	}

	/**
	 * 
	 * @return always true.
	 */
	public boolean canOverlap() {
		return true;
	}

	/**
	 * May be null. A null ID makes hasE return true.
	 */
	public String getSignatureId() {
		return m_signatureId;
	}

	/**
	 * True when the image data is SVG rather than another image format.
	 */
	public boolean isSvg() {
		return m_svg;
	}
	
	/**
	 * True only when no signature ID was given.
	 */
	public boolean hasE() {
		// return false if there is a signature ... signature is overlapping
		// with the image, so the image space should be empty
		return (this.m_signatureId == null);
	}
}
