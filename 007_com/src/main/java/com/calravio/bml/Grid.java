/*
 * Lays out text blocks, drawn lines and images on a grid of character columns and draws them into
 * an iText PDF content stream. Each block is an inner class that, when constructed, registers its
 * column span and vertical extent with the enclosing grid. Before drawing, column widths are set
 * either uniformly from the character width or from the preferred widths of the text blocks. They
 * are then optionally scaled to the usable page width and turned into column start positions. The
 * public write draws in passes: backgrounds of lines and text, then images, then text, then lines,
 * so later layers cover earlier ones.
 */
package com.calravio.bml;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfFormField;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class Grid {
	/**
	 * Blocks are kept in insertion order; only the text block list gets re-sorted, by column span,
	 * when widths are computed dynamically.
	 */
	private ArrayList<TextBlock> m_textBlocks = new ArrayList<TextBlock>();
	private ArrayList<Line> m_lines = new ArrayList<Line>();
	private ArrayList<ImageBlock> m_images = new ArrayList<ImageBlock>();
	/**
	 * Left edge of each column in points; entry m_width holds the right edge of the last column.
	 * Both arrays hold at most 1000 entries.
	 */
	private float[] m_cellStartPosX = new float[1000];
	private float[] m_cellWidths    = new float[1000];
	/**
	 * Number of columns in use; -1 until a width is passed in or a grid block's constructor raises
	 * it. fillStartPosX does nothing while it is -1.
	 */
	private int m_width = -1;
	private int m_originalWidth = -1;
	private float m_charWidth = -1;
	private float m_charHeight = -1;
	private float m_pageWidth;
	private float m_leftMargin;
	private float m_rightMargin;
	private Color m_lineColor;
	private boolean m_debug;
	private boolean m_bidi;
	private boolean m_monospaced;
	private boolean m_dynamicCols;
	/**
	 * Top and bottom of the area covered by grid blocks. Block constructors keep the largest top
	 * and the smallest bottom. The debug column guides are drawn between them.
	 */
	private float m_startYPix  = 0.0f;
	private float m_endYPix    = 100000.0f;
	private boolean m_cellWidthsSet = false; 
	private float m_originalFontSize = -1;
	private float m_fontSize = -1;
	private float m_fontSizeFactor;
	/**
	 * Ratio of usable page width to summed column width, found in fillStartPosX and shown in the
	 * debug caption.
	 */
	private float m_factor;
	private boolean m_justify;
	private float m_currentYPos = -1;
	public static final float MIN_LINE_THICKNESS = 0.3f;
	
	/**
	 * Grid with no column count or character size. m_width and m_charWidth stay -1, and cell
	 * widths come only from blocks or a later calculation.
	 */
	public Grid(float pageWidth, float leftMargin, float rightMargin, Color lineColor, boolean bidi, boolean monospaced, boolean debug, float fontSize, float currentYPos) {
		m_pageWidth = pageWidth;
		m_leftMargin = leftMargin;
		m_rightMargin = rightMargin;
		m_lineColor = lineColor;
		m_bidi = bidi;
		m_debug = debug;
		m_dynamicCols = false;
		m_monospaced = monospaced;
		m_fontSize = fontSize;
		m_originalFontSize = fontSize;
		m_fontSizeFactor = -1;
		m_justify = false;
		m_currentYPos = currentYPos;
	}
	
	public Grid(int width, float charWidth, float charHeight, float pageWidth, float leftMargin, float rightMargin, Color lineColor, boolean bidi, boolean dynamicCols, boolean monospaced, boolean debug, float[] cellWidths, 
			float fontSize, float fontSizeOverride, float fontSizeFactor, boolean justify) {
		m_width = width;
		m_originalWidth = width;
		m_charWidth = charWidth;
		m_charHeight = charHeight;
		m_pageWidth = pageWidth;
		m_leftMargin = leftMargin;
		m_rightMargin = rightMargin;
		m_lineColor = lineColor;
		m_bidi = bidi;
		m_debug = debug;
		m_dynamicCols = dynamicCols;
		m_monospaced = monospaced;
		// Given widths are cloned and flagged, so a dynamic calculation grows them instead of
		// zeroing them first.
		if (cellWidths != null) {
			m_cellWidths = cellWidths.clone();
			m_cellWidthsSet = true;
		}
		// A positive override replaces the font size, while m_originalFontSize keeps the
		// unoverridden size as the base for shrinking in fillStartPosX.
		if (fontSizeOverride > 0) {
			m_fontSize = fontSizeOverride;
		} else {
			m_fontSize = fontSize;
		}
		m_originalFontSize = fontSize;
		m_fontSizeFactor = fontSizeFactor;
		m_justify = justify;
	}
	
	public void addTextBlock(TextBlock aTextBlock) {
		m_textBlocks.add(aTextBlock);
	}
	
	public void addLine(Line aLine) {
		m_lines.add(aLine);
	}

	public void addImage(ImageBlock aImage) {
		m_images.add(aImage);
	}

	/**
	 * Widths only grow here, so several blocks sharing a column each leave it at least as wide as
	 * they need.
	 */
	private void setCellWidth(int index, float widthPix) {
		if (m_cellWidths[index] < widthPix) {
			m_cellWidths[index] = widthPix;
		}
	}
	
	/**
	 * Widens the columns under one block until together they reach its preferred width. Columns
	 * already at or above the even share are kept, and the rest split what remains. Example:
	 * widths 10, 2, 3 and preferred 30 give a share of 10; column 0 keeps 10, and the other two
	 * each get (30 - 10) / 2 = 10, totalling 30.
	 */
	private void calcCellDimension(Block item) {
		float w = 0.0f;
		for (int i = 0; i < item.getWidth(); i++) { 
			w += m_cellWidths[item.getX() + i];
		}
		float prefWidth = item.getPreferredWidth();
		if (prefWidth > w) { // not enough room
			float minCellWidth = (1 * prefWidth) / (1.0f * item.getWidth());
			float sum = 0;
			int   num = 0;
			for (int i = 0; i < item.getWidth(); i++) { 
				if (m_cellWidths[item.getX() + i] >= minCellWidth) {
					sum += m_cellWidths[item.getX() + i];
				} else {
					num ++;
				}
			}
			if (num > 0) {
				float w1 = (1.0f * (prefWidth - sum)) / (1.0f * num);
				for (int i = 0; i < item.getWidth(); i++) { 
					if (m_cellWidths[item.getX() + i] < minCellWidth) {
						setCellWidth(item.getX() + i, w1);
					}
				}
			}
		}
	}
	
	/**
	 * Dynamic mode sorts text blocks by span so narrow blocks set their columns first. Wide blocks
	 * then only add what those columns still lack. Otherwise every column gets the character
	 * width, and the slot after the last column is zeroed.
	 */
	private void calcCellDimensions(PdfContentByte cb) {
		if (m_dynamicCols && m_textBlocks.size() > 0) {
			Collections.sort(m_textBlocks);
			if (!m_cellWidthsSet) {
				for (int i = 0; i <= m_width; i++) {
					m_cellWidths[i] = 0;
				}
			}
			for (int i = 0; i < m_textBlocks.size(); i++) {
				calcCellDimension(m_textBlocks.get(i));
			}
		} else {
			for (int i = 0; i < m_width; i++) {
				m_cellWidths[i] = m_charWidth;
			}
			m_cellWidths[m_width] = 0;
		}
	}
	
	/**
	 * Turns cell widths into start positions. With justify on and a factor off 1 by at least
	 * 0.001, the factor decides the case. Narrower space (e.g. 400 usable for 500 wide, factor
	 * 0.8) scales every column and lowers the font to original × 0.8 if that is smaller. Wider
	 * space raises narrow columns to a common minimum found by getFraction.
	 */
	private void fillStartPosX(PdfContentByte cb) {
		if (m_width == -1) {
			return;
		}
		float x = m_leftMargin;
		float totalWidth = 0.0f;
		for (int i = 0; i < m_width; i++) {
			totalWidth += m_cellWidths[i];
		}
		m_factor = (m_pageWidth - m_leftMargin - m_rightMargin) / totalWidth;
		if (!m_justify || Math.abs(m_factor - 1.0f)<0.001f) {
			// Do nothing
		} else {
			if (m_factor < 1.0f) {
				// The font is only ever lowered here, so an override already smaller than the
				// scaled size is kept.
				if (m_originalFontSize * m_factor < m_fontSize) {
					m_fontSize = m_originalFontSize * m_factor;
				}
				for (int i = 0; i < m_width; i++) {
					m_cellWidths[i] = m_cellWidths[i] * m_factor;	
				}
				for (int i = 0; i < m_textBlocks.size(); i++) {
					TextBlock textBlock = m_textBlocks.get(i);
					textBlock.adjustFontSize(m_fontSize);
				}
			} else {
				float factor = getFraction();
				float minWidth = factor * m_charWidth;
				for (int i = 0; i < m_width; i++) {
					if (m_cellWidths[i] < minWidth) {
						m_cellWidths[i] = minWidth;
					}	
				}
			}
		}
			
		// Runs to m_width inclusive so the entry after the last column gives the right edge of the
		// last column, which block widths read.
		for (int i = 0; i <= m_width; i++) {
			m_cellStartPosX[i] = x;
			x += m_cellWidths[i];
		}
	}
	
	/**
	 * Total column width if every column narrower than fraction × character width were raised to
	 * that minimum. Wider columns count as they are.
	 */
	private float getWidth(float fraction) {
		float currentWidth = 0.0f;
		float minWidth = fraction * m_charWidth;
		for (int i = 0; i < m_width; i++) {
			if (m_cellWidths[i] < minWidth) {
				currentWidth += minWidth;
			} else {
				currentWidth += m_cellWidths[i];
			}	
		}		
		return currentWidth;
	}
	
	/**
	 * Newton's method with a forward-difference slope over a step of 0.01. It stops once the
	 * mismatch is within one point. A slope under 0.01 (raising the minimum no longer changes the
	 * total) or reaching 20 iterations leaves i at 20, and the fraction falls back to 1.0.
	 */
	private float getFraction() {
		// Use Newton to solve for fraction in getWidth(fraction) - available page width = 0
		float fraction = 1.0f;
		float v = widthMismatch(fraction);
		int i = 1;
		while (Math.abs(v)>1 && i < 20) {
			if (i != 1) {
				v = widthMismatch(fraction);
			}
			float v0 = widthMismatch(fraction + 0.01f);
			float m = (v0 - v) / 0.01f;
			if (Math.abs(m) < 0.01) {
				i = 20;
			} else {
				fraction = fraction - v/m;
				i = i + 1;
			}
		}
		if (i == 20) {
			fraction = 1.0f;
		}
		return fraction;
	}
	
	/**
	 * Positive when the columns would be wider than the usable page width, negative when narrower.
	 */
	private float widthMismatch(float fraction) {
		return getWidth(fraction) - m_pageWidth + m_leftMargin + m_rightMargin;
	}

	public void calculateCellDimensions(PdfContentByte cb) {
		calcCellDimensions(cb);
	}
	
	/**
	 * Cell widths are only recomputed on request and when columns exist, but start positions are
	 * rebuilt on every call. The debug branch draws grey column guides and a caption with the
	 * sizing values.
	 */
	public void write(PdfContentByte cb, boolean recalculateDimensions) {
		if (recalculateDimensions && m_width > 0) {
			calcCellDimensions(cb);
		}
		fillStartPosX(cb);
		
		if (m_debug && m_width > 0) {
			cb.setLineWidth(0);
			cb.setColorStroke( new Color(230, 230, 230));
			for (int i = 0; i <= m_width; i++) {
				float xPos = m_cellStartPosX[i];
				cb.moveTo(xPos, m_startYPix - 5);
				cb.lineTo(xPos, m_endYPix);
				cb.stroke();
			}
			cb.setColorStroke( Color.BLACK);
			StringBuffer text = new StringBuffer();
			text.append("Font-size-factor: ");
			text.append(m_fontSizeFactor);
			text.append(", number of columns: ");
			text.append(m_width);
			text.append(", original font size: ");
			text.append(m_originalFontSize);
			text.append(", actual font size: ");
			text.append(m_fontSize);
			text.append(", space factor: ");
			text.append(m_factor);
			cb.beginText();
			try {
				// Any failure to create or use the caption font is ignored, so a debug caption
				// never stops the page.
				cb.setFontAndSize(BaseFont.createFont("Courier-Oblique", "Cp1252", true), 4);
				cb.showTextAligned(Element.ALIGN_LEFT, text.toString(), m_cellStartPosX[0], m_startYPix + 2, 0);
			} catch (Exception e) {
				
			}
			cb.endText();
		}
		
		// Backgrounds of lines and text go down first so images, text and line strokes in the
		// later passes are painted over them.
		int textBlocks = m_textBlocks.size();
		// Write lines
		for (int i = 0; i < m_lines.size(); i++) {
			Line block = m_lines.get(i);
			write(cb, block, false, true);
		}
		// Write text blocks
		for (int i = 0; i < textBlocks; i++) {
			TextBlock block = m_textBlocks.get(i);
			write(cb, block, false, true);
		}
		// Write images
		for (int i = 0; i < m_images.size(); i++) {
			ImageBlock block = m_images.get(i);
			write(cb, block, false, false);
		}
		// Write text blocks
		for (int i = 0; i < textBlocks; i++) {
			TextBlock block = m_textBlocks.get(i);
			write(cb, block, false, false);
		}
		// Write lines
		for (int i = 0; i < m_lines.size(); i++) {
			Line block = m_lines.get(i);
			write(cb, block, false, false);
		}
		// The last debug pass only outlines text whose preferred width overflows its box; see
		// Block.write.
		if (m_debug) {
			for (int i = 0; i < textBlocks; i++) {
				TextBlock block = m_textBlocks.get(i);
				write(cb, block, true, false);
			}
		}
	}
	
	/**
	 * Example of grid placement: starts [20, 30, 45, 60], column 1 with span 2 gives xPix 30 and
	 * width 45 - 30... correctly 60 - 30 = 30. Right-to-left pages mirror within the page, e.g.
	 * page width 600 turns xPix 30, width 30 into 540. An IOException from drawing is dropped and
	 * the block is skipped.
	 */
	private void write(PdfContentByte cb, Block block, boolean preferredSize, boolean backgroundOnly) {
		try {
			// Exactly positioned blocks take the x and width set from their style; grid blocks get
			// them from the column start positions.
			boolean hasExactPos = (block.style != null && block.style.getExactPosData() != null);
			if (!hasExactPos) {
				float xPos = m_cellStartPosX[block.getX()];
				block.xPix = xPos;
				if (block.getWidth() >= 0) {
					block.widthPix = m_cellStartPosX[block.getX() + block.getWidth()] - xPos;
				}
			} else {
				// Exactly positioned blocks start again from their style, so each pass mirrors once.
				block.xPix = block.style.getExactPosData().getXpos() + m_leftMargin;
			}
			if (m_bidi) {
				block.xPix = m_pageWidth - block.xPix - block.widthPix;
			}
			if (backgroundOnly) {				
				block.writeBackground(cb, preferredSize, block.heightPix, Color.CYAN);
			} else {
				block.write(cb, preferredSize, block.heightPix, Color.CYAN);
			}
		} catch (IOException e) {
			
		}
	}
	
	/**
	 * Returns the live array, not a copy, so later sizing changes show through and caller writes
	 * change the layout.
	 */
	public float[] getCellWidths() {
		return m_cellWidths;
	}
	
	/**
	 * The column count given to the constructor, not the count grown by added blocks.
	 */
	public int getWidth() {
		return m_originalWidth;
	}
	
	public float getFontSize() {
		return m_fontSize;
	}
	
	public boolean getJustify() {
		return m_justify;
	}
				
	/**
	 * Only exactly positioned blocks constructed after this call use the new value, since their y
	 * is fixed in the Block constructor.
	 */
	public void setCurrentYPos(float f) {
		m_currentYPos = f;
	}
	/**
	 * Text placed in the grid or at an exact position. Its preferred width, measured once at
	 * construction, drives dynamic column sizing.
	 */
	public class TextBlock extends Block {
		int      align;
		Phrase   phrase;
		float    rotation;
		int      runDirection;
		int      arabicOptions;
		String   font;
		boolean  underline;
		boolean  italic;
		boolean  fixedFont;
		String   txt;
		public TextBlock (int aAlign, String aText, MyFontSelector selector,
				int aColumn, float aY, float aRotation, 
				int aRunDirection, int aArabicOptions, 
				int aWidth, String aFont, boolean aUnderline, boolean aItalic, Style aStyle) {
			super(aColumn, aY, aWidth, aStyle);
			align = aAlign;
			String text = aText; 
			rotation = aRotation;
			runDirection = aRunDirection;
			arabicOptions = aArabicOptions;
			font = aFont;
			underline = aUnderline;
			italic = aItalic;
			// Whitespace-only text becomes empty. Non-monospaced text also loses leading and
			// trailing spaces so they do not count toward the measured width.
			if (text.trim().isEmpty()) {
				text = "";
			}
			if (!m_monospaced) {
				text = trim(text);
			}
			txt = text;
			phrase = selector.process(text);
			fixedFont = selector.hasFixedFont();
			// Phrases containing a FixedFont keep their own sizes; others get the grid's current
			// font size.
			if (m_fontSize > 0 && !fixedFont) {
				setFontSize(phrase, m_fontSize);
			}
			float width = ColumnText.getWidth(phrase, aRunDirection, aArabicOptions);
			// Very wide measurements are redone with one "i" per character of the same length.
			// Replacing "." leaves line terminators in place.
			if (width > 2000) { // measure a placeholder text of the same length instead
				width = ColumnText.getWidth(selector.process(txt.replaceAll(".", "i")), aRunDirection, aArabicOptions);
			}
			prefWidthPix = width;
		}
		
		/**
		 * Strips only the space character from both ends; tabs and other whitespace stay. Example:
		 * "  ab " yields "ab", and text without edge spaces is returned as is.
		 */
		private String trim(String text) {
			int beginIndex = 0;
			char[] chars = text.toCharArray();
			int endIndex = chars.length;
			for (char c : chars) {
				if (c != ' ') {
					break;
				}
				beginIndex++;
			}
			for (int i = endIndex; i > beginIndex; i--) {
				if (chars[i-1] != ' ') {
					break;
				}
				endIndex--;
			}
			if (beginIndex > 0 || endIndex < chars.length) {
				return text.substring(beginIndex, endIndex);
			} else {
				return text;
			}
		}
		
		@Override
		protected void write(PdfContentByte cb, boolean preferredSize, float heightPix, Color color) throws IOException {
			super.write(cb, preferredSize, heightPix, color);
			if (preferredSize) {
				return;
			}
			cb.setColorStroke(Color.BLACK);
			cb.setLineWidth(0);
			if (underline || italic) {
				setFontStyle(phrase, underline, italic);
			}
			if (style != null && style.getExactPosData() != null) {
				ColumnText ct = new ColumnText(cb);
				PDFTextWrap.TabStopParagraph p = new PDFTextWrap.TabStopParagraph(txt, getFont(phrase), widthPix);
				// Line spacing comes from the font's calculated leading for the factor in the
				// exact-position data.
				float leading = getFont(phrase).getCalculatedLeading(style.getExactPosData().getLeading());
				p.setLeading(leading);
				p.setAlignment(align);
				ct.setLeading(leading);
				ct.addElement(p);
				ct.setAlignment(align);
				ct.setRunDirection(runDirection);
				ct.setArabicOptions(arabicOptions);
				// set column box height
				float maxheightPix = style.getExactPosData().getMaxLines();
				if (maxheightPix < 1) {
					maxheightPix = 1;
				}
				maxheightPix = maxheightPix * leading + 0.1f;
				float yHeightPix = this.heightPix;	
				if (yHeightPix < leading) {
					yHeightPix = leading;
				}
				if (yHeightPix > maxheightPix) {
					yHeightPix = maxheightPix;
				}
				try {
					ct.setSimpleColumn(xPix, yPix - yHeightPix, xPix + widthPix, yPix);
					// 0 = top, 2 = bottom, otherwise middle
					if (style.getExactPosData().getVAlign() != TextCellLayout.TOP) {	
						// A simulated run counts the lines that fit, and a second column is then
						// shifted down. Example: box 40, two lines at leading 12 give height 24,
						// so centred text moves 8 and bottom-aligned text moves 16.
						ct.go(true);
						float linesWritten = ct.getLinesWritten();
						float height = linesWritten * leading;
						ColumnText ct2 = new ColumnText(cb);
						ct2.setLeading(leading);
						ct2.addElement(p);
						ct2.setAlignment(align);
						ct2.setRunDirection(runDirection);
						ct2.setArabicOptions(arabicOptions);
						float offset = 0.5f * (heightPix - height);
						if (style.getExactPosData().getVAlign() == TextCellLayout.BOTTOM) {	
							offset = heightPix - height;
						}
						ct2.setSimpleColumn(xPix, yPix - yHeightPix - offset, xPix + widthPix, yPix - offset);
						ct2.go();
					} else {
						ct.go();
					}
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			} else {
				// Grid text is drawn as one line anchored at the left edge, centre or right edge
				// for its alignment. The baseline sits 0.8 of the cell height below the top, e.g.
				// 8 points down in a 10-point cell.
				float x = xPix;
				if (align == Element.ALIGN_CENTER) {
					x = (float) (xPix + widthPix * 0.5);
				} else
				if (align == Element.ALIGN_RIGHT) {
					x = xPix + widthPix;
				}
				float y = yPix - 0.8f * this.heightPix;
				ColumnText.showTextAligned(cb, align, phrase, x, y, rotation, runDirection, arabicOptions);
			}
			if (underline || italic) {
				setFontStyle(phrase, false, false);
			}
		}
		
		/**
		 * Used when justification shrinks the font; fixed-font phrases are left alone.
		 */
		public void adjustFontSize(float fontSize) {
			if (!fixedFont) {
				setFontSize(phrase, fontSize);
			}
		}
		
		/**
		 * The size goes on the phrase font and on the font of every chunk, since chunks carry
		 * their own fonts.
		 */
		private void setFontSize(Phrase p, float size) {
			p.getFont().setSize(size);
			ArrayList list = p.getChunks();
			for (int i = 0; i < list.size(); i++) {
				Object item = list.get(i);
				if (item instanceof Chunk) {
					((Chunk) item).getFont().setSize(size);
				}
			}
		}
		
		/**
		 * The first chunk's font stands for the phrase, with the phrase font used when there are
		 * no chunks.
		 */
		private Font getFont(Phrase p) {
			ArrayList list = p.getChunks();
			for (int i = 0; i < list.size(); i++) {
				Object item = list.get(i);
				if (item instanceof Chunk) {
					return ((Chunk) item).getFont();
				}
			}
			return p.getFont();
		}
		
		/**
		 * Replaces the whole style with only underline and/or italic, so style 0 clears both.
		 */
		private void setFontStyle(Phrase p, boolean underline, boolean italic) {
			int style = 0;
			if (underline) {
				style |= Font.UNDERLINE;
			}
			if (italic) {
				style |= Font.ITALIC;
			}
			p.getFont().setStyle(style);
			ArrayList list = p.getChunks();
			for (int i = 0; i < list.size(); i++) {
				Object item = list.get(i);
				if (item instanceof Chunk) {
					((Chunk) item).getFont().setStyle(style);
				}
			}
		}
	}
	
	/**
	 * A box-drawing stroke through the centre of its cell. The type number picks which half or
	 * full horizontal and vertical segments are drawn.
	 */
	public class Line extends Block {
		private int type;
		
		public Line(int aColumn, float aY, int aWidth, int aType, Style aStyle) {
			super(aColumn, aY, aWidth, aStyle);
			type = aType;
			// Lines add nothing to dynamic column sizing.
			prefWidthPix = 0;
		}

		@Override
		protected void write(PdfContentByte cb, boolean preferredSize, float heightPix, Color color) throws IOException {
			super.write(cb, preferredSize, heightPix, color);
			cb.saveState();
			
			// Stroke colour comes from the style's foreground colour if present, otherwise from
			// the grid's line colour. saveState and restoreState keep colour, width and dash from
			// leaking into later drawing.
			if (getForegroundColor() != null) {
				cb.setColorStroke(getForegroundColor());
			} else {
				cb.setColorStroke(m_lineColor);
			}

			setLineStyle(cb, getLineStyle(), (float) getThickness());
			cb.setLineWidth((float) getThickness());
			
			// Half segments reach half the thickness past the centre so joins with the other half
			// close without a notch. Thickness 1 gives 0.5.
			float lineOffset = (float) (getThickness() * 0.5);
			float x = xPix;
			float y = yPix;
			// Horizontal segments run at mid-height: full for 1, 9, 10 and 11, left half for 4, 6
			// and 8, right half for 3, 5 and 7.
			if (type == 1 || type == 9 || type == 10 || type == 11) {
				cb.moveTo(x, y - 0.5f * heightPix);
				cb.lineTo(x + widthPix,  y - 0.5f * heightPix);
			}
			if (type == 4 || type == 6 || type == 8) {
				cb.moveTo(x, y - 0.5f * heightPix);
				cb.lineTo(x + 0.5f * widthPix + lineOffset,  y - 0.5f * heightPix);
			}
			if (type == 3 || type == 5 || type == 7) {
				cb.moveTo(x + 0.5f * widthPix - lineOffset, y - 0.5f * heightPix);
				cb.lineTo(x + widthPix,  y - 0.5f * heightPix);
			}
			// Vertical segments run at the centre: full for 2, 7, 8 and 11, upper half for 5, 6
			// and 10, lower half for 3, 4 and 9. Type 12 is the pair below, and other types draw
			// nothing.
			if (type == 2 || type == 7 || type == 8 || type == 11) {
				cb.moveTo(x + 0.5f * widthPix, y);
				cb.lineTo(x + 0.5f * widthPix,  y - heightPix);
			}
			if (type == 5 || type == 6 || type == 10) {
				cb.moveTo(x + 0.5f * widthPix, y);
				cb.lineTo(x + 0.5f * widthPix,  y - 0.5f * heightPix - lineOffset);
			}
			if (type == 3 || type == 4 || type == 9) {
				cb.moveTo(x + 0.5f * widthPix, y - 0.5f * heightPix - lineOffset);
				cb.lineTo(x + 0.5f * widthPix, y - heightPix);
			}
			if (type == 12) { // double line
				cb.moveTo(x, y - 0.45f * heightPix);
				cb.lineTo(x + widthPix,  y - 0.45f * heightPix);
				cb.moveTo(x, y - 0.55f * heightPix);
				cb.lineTo(x + widthPix,  y - 0.55f * heightPix);
			}

			cb.stroke();
			
			cb.restoreState();
			
		}
	}
	
	/**
	 * Base of all grid content. Inner, non-static, so it reads and updates the enclosing grid's
	 * margins, sizes and vertical extent. Its y and height are points measured downward from the
	 * top edge.
	 */
	public class Block implements Comparable<Block> {
		int   x;
		int   width;
		float yPix;
		float prefWidthPix;

		float xPix;
		float widthPix;
		float heightPix;
		Style style;
		
		public Block(int aColumn, float aY, int aWidth, Style aStyle) {
			style = aStyle;
			// Exact blocks get column and span -1, take their box from the style data, and do not
			// change the grid's size or extent.
			if (style != null && style.getExactPosData() != null) {
				// exact positioning
				x = -1;
				width = -1;
				xPix = style.getExactPosData().getXpos() + m_leftMargin;
				yPix = style.getExactPosData().getYpos() + m_currentYPos;
				widthPix = style.getExactPosData().getWidth();
				heightPix = style.getExactPosData().getHeight();
				prefWidthPix = widthPix;
			} else {
				// Columns are passed 1-based. Example: column 3 with span 2 becomes index 2 and
				// raises m_width to at least 4.
				x      = aColumn - 1; 
				yPix    = aY;
				width  = aWidth;
				heightPix = m_charHeight;
				// Style heights above 1 count in character lines, so a height of 2 doubles the
				// cell.
				if (style != null && style.getHeight() > 1) {
					heightPix = style.getHeight() * m_charHeight; 
				}
				if (aY > m_startYPix) {
					m_startYPix = aY;
				}
				if (aY - heightPix < m_endYPix) {
					m_endYPix = aY - heightPix;
				}
				if (x + width > m_width) {
					m_width = x + width;
				}
			}
		}
		
		protected void setLineStyle(PdfContentByte cb, Style.BorderType lineStyle, float lineWidth) {
			if (lineStyle == Style.BorderType.dashed) {
				// Dashes scale with line width, e.g. a width of 2 gives 6 on, 2 off. Solid clears
				// the dash pattern.
				cb.setLineDash(3*lineWidth, 1*lineWidth, 0);
			} else if (lineStyle == Style.BorderType.dotted) {
				cb.setLineDash(lineWidth, lineWidth, 0);
			} else {
				cb.setLineDash(0);
			}
		}
		
		@Override
		public int compareTo(Block block) {
			return (int) (width - block.width);
		}
		
		public int getX() {
			return x;
		}
		
		public int getWidth() {
			return width;
		}
		
		public float getPreferredWidth() {
			return prefWidthPix;
		}
		
		public Color getForegroundColor() {
			return (style == null ? null : style.getFgColor());
		}
		
		/**
		 * Never below MIN_LINE_THICKNESS, including for blocks without a style.
		 */
		public double getThickness() {
			return Math.max(MIN_LINE_THICKNESS, (style == null ? 0 : style.getThickness()));
		}

		public Style.BorderType getLineStyle() {
			return (style == null ? Style.BorderType.solid : style.getLineStyle());
		}

		
		public Color getBackgroundColor() {
			return (style == null ? null : style.getBgColor());
		}
		
		public Color getBackgroundColor1() {
			return (style == null ? null : style.getBgColor1());
		}

		public Color getBackgroundColor2() {
			return (style == null ? null : style.getBgColor2());
		}
		
		public Color getBackgroundColor3() {
			return (style == null ? null : style.getBgColor3());
		}

		public Color getBackgroundColor4() {
			return (style == null ? null : style.getBgColor4());
		}
		
		/**
		 * Fills the whole box with the main colour, then each set corner colour fills one quarter.
		 * Colour 1 is top-left, 2 top-right, 3 bottom-right and 4 bottom-left. Fill colour goes
		 * back to black after each.
		 */
		protected void writeBackground(PdfContentByte cb, boolean preferredSize, float heightPix, Color color) throws IOException {
			if (getBackgroundColor() != null) {
				cb.setColorFill(getBackgroundColor());
				cb.rectangle(xPix, yPix - heightPix, widthPix, heightPix);
				cb.fill();
				cb.setColorFill(Color.BLACK);
			}
			if (getBackgroundColor1() != null) {
				float pieceHeightPix = 0.5f * heightPix;
				float pieceWidthPix = 0.5f * widthPix;
				cb.setColorFill(getBackgroundColor1());
				cb.rectangle(xPix, yPix - pieceHeightPix, pieceWidthPix, pieceHeightPix);
				cb.fill();
				cb.setColorFill(Color.BLACK);
			}
			if (getBackgroundColor2() != null) {
				float pieceHeightPix = 0.5f * heightPix;
				float pieceWidthPix = 0.5f * widthPix;
				cb.setColorFill(getBackgroundColor2());
				cb.rectangle(xPix + pieceWidthPix, yPix - pieceHeightPix, pieceWidthPix, pieceHeightPix);
				cb.fill();
				cb.setColorFill(Color.BLACK);
			}
			if (getBackgroundColor3() != null) {
				float pieceHeightPix = 0.5f * heightPix;
				float pieceWidthPix = 0.5f * widthPix;
				cb.setColorFill(getBackgroundColor3());
				cb.rectangle(xPix + pieceWidthPix, yPix - heightPix, pieceWidthPix, pieceHeightPix);
				cb.fill();
				cb.setColorFill(Color.BLACK);
			}
			if (getBackgroundColor4() != null) {
				float pieceHeightPix = 0.5f * heightPix;
				float pieceWidthPix = 0.5f * widthPix;
				cb.setColorFill(getBackgroundColor4());
				cb.rectangle(xPix , yPix - heightPix, pieceWidthPix, pieceHeightPix);
				cb.fill();
				cb.setColorFill(Color.BLACK);
			}
		}
		
		/**
		 * Thickness is raised to MIN_LINE_THICKNESS here too, so thin borders stay visible.
		 */
		private void writeBorder(PdfContentByte cb, Style.Border b, float x1, float y1, float x2, float y2) {
			float thickness = Math.max(MIN_LINE_THICKNESS, (float) b.getThickness());
			setLineStyle(cb, b.getType(), thickness);
			cb.setColorStroke(b.getColor());
			cb.setLineWidth(thickness);
			cb.moveTo(x1, y1);
			cb.lineTo(x2, y2);
			cb.stroke();
		}
		
		/**
		 * Borders sit outside the box, offset by half their thickness. Left and right borders are
		 * lengthened by their own thickness where a top or bottom border exists so the corners
		 * close. In debug mode an outline is added: inset 0.2 normally, or outset 0.5 for images.
		 */
		protected void write(PdfContentByte cb, boolean preferredSize, float heightPix, Color color) throws IOException {
			// The preferred-size (debug) pass draws the outline alone.
			if (style != null && !preferredSize) {
				cb.saveState();
				float yPix;
				float xPix;
				if (style.getBorderLeft() != null) {
					float lineThickness = (float) style.getBorderLeft().getThickness();
					lineThickness = lineThickness * 0.5f;
					float y1 = this.yPix - heightPix;
					float y2 = this.yPix;
					if (style.getBorderTop() != null) {
						y2 = this.yPix + 2.0f * lineThickness;
					}
					if (style.getBorderBottom() != null) {
						y1 = this.yPix - heightPix - 2.0f * lineThickness;
					}
					writeBorder(cb, style.getBorderLeft(), this.xPix - lineThickness, y1, 
							this.xPix - lineThickness, y2);
				}
				if (style.getBorderTop() != null) {
					float lineThickness = (float) style.getBorderTop().getThickness();
					lineThickness = lineThickness * 0.5f; 
					yPix = this.yPix;
					yPix = yPix + lineThickness;
					xPix = this.xPix;
					writeBorder(cb, style.getBorderTop(), xPix, yPix, 
							xPix + this.widthPix, yPix);
				}
				if (style.getBorderRight() != null) {
					float lineThickness = (float) style.getBorderRight().getThickness();
					lineThickness = lineThickness * 0.5f;
					float y1 = this.yPix - heightPix;
					float y2 = this.yPix;
					if (style.getBorderTop() != null) {
						y2 = this.yPix + 2.0f * lineThickness;
					}
					if (style.getBorderBottom() != null) {
						y1 = this.yPix - heightPix - 2.0f * lineThickness;
					}
					writeBorder(cb, style.getBorderRight(), this.xPix + this.widthPix + lineThickness, y1,
							this.xPix + this.widthPix + lineThickness, y2);
				}
				if (style.getBorderBottom() != null) {
					float lineThickness = (float) style.getBorderBottom().getThickness();
					lineThickness = lineThickness * 0.5f; 
					yPix = this.yPix;
					yPix = yPix - heightPix - lineThickness;
					xPix = this.xPix;
					writeBorder(cb, style.getBorderBottom(), xPix, yPix, 
							xPix + this.widthPix, yPix);
				}
				cb.restoreState();
			}

			if (m_debug) {
				float width = widthPix;
				float xoffs = 0.2f;
				float yoffs = 0.2f;
				cb.setColorStroke(color);
				cb.setLineWidth(0);
				if (this instanceof ImageBlock) {
					xoffs = -0.5f;
					yoffs = -0.5f;
				}
				// The preferred-size pass draws a wider red outline only when the text needs more
				// than a point beyond its box; otherwise nothing is drawn.
				if (preferredSize) {
					if (prefWidthPix > widthPix + 1) {
						yoffs = 0.5f;
						xoffs = 0.3f;
						cb.setColorStroke(new Color(255,0,0));
						width = prefWidthPix;
					} else {
						return;
					}
				}
				cb.moveTo(xPix + xoffs, this.yPix - yoffs);
				cb.lineTo(xPix - xoffs + width, this.yPix - yoffs);
				cb.lineTo(xPix - xoffs + width, this.yPix + yoffs - heightPix);
				cb.lineTo(xPix + xoffs, this.yPix + yoffs - heightPix);
				cb.lineTo(xPix + xoffs, this.yPix - yoffs);
				cb.stroke();
			}
		}
	}

	/**
	 * An image and/or signature field fitted into a block. Its height is a number of text lines,
	 * or the exact box when m_heightInLines is -1.
	 */
	public class ImageBlock extends Block {
		private Image m_image;
		private Document m_document;
		private int      m_heightInLines;
		private boolean  m_scaleInHeight;
		private boolean  m_useExtraSpace;
		private int      m_halign;
		private int      m_valign;
		private Image    m_additionalImage;
		private double   m_additionalImageX;
		private double   m_additionalImageY;
		private double   m_additionalImageWidth;
		private double   m_additionalImageHeight;
		private String   m_signatureId;
		public ImageBlock(int aColumn, float aY, int aWidth, int aHeight, Image aImage, Document aDocument, 
				boolean aScaleInHeight, boolean aUseExtraSpace, int aHalign, int aValign, Style aStyle, String aSignatureId) {
			super(aColumn, aY, aWidth, aStyle);
			if (style != null && style.getExactPosData() != null) {
				m_heightInLines = -1;
				m_useExtraSpace = false; 
			} else {
				// In the grid the preferred width is the span in character widths; exact blocks
				// keep the box width from the Block constructor.
				prefWidthPix = aWidth * m_charWidth;			
				m_heightInLines = aHeight;
				m_useExtraSpace = aUseExtraSpace; 
			}
			m_image = aImage;
			m_document = aDocument;
			m_scaleInHeight = aScaleInHeight;
			m_halign = aHalign;
			m_valign = aValign;
			m_signatureId = aSignatureId;
		}
		
		/**
		 * The extra image is placed by fractions of the drawn main image. Example: X 0.5 and width
		 * 0.5 cover the right half.
		 */
		public void setAdditionalImage(Image aImage, double aX, double aY, double aWidth, double aHeight) {
			m_additionalImage = aImage;
			m_additionalImageX = aX;
			m_additionalImageY = aY;
			m_additionalImageWidth = aWidth;
			m_additionalImageHeight = aHeight;
		}

		@Override
		protected void write(PdfContentByte cb, boolean preferredSize, float heightPix, Color color) throws IOException {
			// The signature widget covers the block from its top edge down by the line height, or
			// by the exact box height.
			if (m_signatureId != null) {
				PdfFormField signature = PdfFormField.createSignature(cb.getPdfWriter());
				float height = m_heightInLines * m_charHeight;
				if (m_heightInLines == -1) {
					height = this.heightPix;
				}
				float signatureWidth = this.widthPix;
				float signatureHeight = height;
				signature.setWidget(new Rectangle(this.xPix, this.yPix, this.xPix + signatureWidth, this.yPix - signatureHeight),
						PdfAnnotation.HIGHLIGHT_NONE);
				signature.setFieldName(m_signatureId);
				signature.setPage();
				signature.setFlags(PdfAnnotation.FLAGS_PRINT);
				signature.setMKBorderColor(Color.BLACK);
				cb.getPdfWriter().addAnnotation(signature);
				// borders and debug outline of the signature area
				super.write(cb, preferredSize, signatureHeight, Color.BLUE);
			}
			if (m_image != null) {
				// The image is inset by 1 point top and bottom by default. With extra space the
				// inset is -5, so it grows by 10, and exact boxes use 0. Example: 3 lines of 12
				// give 34, or 46 with extra space.
				float extraSpacePix = 1;
				if (m_useExtraSpace) {
					extraSpacePix = -5;
				}
				if (m_heightInLines == -1) {
					extraSpacePix = 0;
				}
				float height = m_heightInLines * m_charHeight - 2 * extraSpacePix;
				if (m_heightInLines == -1) {
					height = this.heightPix;
				}
				// Scales to fill the height, and unless m_scaleInHeight is set also to fit the
				// width. Example: a 100×50 image in height 34 and width 40 gives min(0.68, 0.4) =
				// 0.4, so it is drawn 40×20.
				float scale = height / m_image.getHeight();
				if (!m_scaleInHeight) {
					scale = Math.min(scale, this.widthPix / m_image.getWidth());
				}
				float h = m_image.getHeight() * scale;
				float w = m_image.getWidth() * scale;
				float x = this.xPix;
				float y = this.yPix - h - extraSpacePix;
				if (m_halign == Element.ALIGN_LEFT) {
					x = this.xPix;
				} else if (m_halign == Element.ALIGN_CENTER) {
					x = this.xPix + 0.5f * (this.widthPix - w);
				} else { // align right
					x = this.xPix + this.widthPix - w;
				}
				if (m_valign == TextCellLayout.TOP) {
					y = this.yPix - h - extraSpacePix;
				} else if (m_valign == TextCellLayout.CENTERED) {
					y = this.yPix - h - extraSpacePix - 0.5f * (height - h);
				} else { // bottom
					y = this.yPix - extraSpacePix - height;
				}
				// Without ratio preservation the image is stretched to fill the whole box,
				// ignoring alignment. A missing style keeps the ratio.
				if (style != null && !style.isPreserveRatio()) {
					m_image.scaleAbsoluteWidth(this.widthPix);
					m_image.scaleAbsoluteHeight(height);
					x = this.xPix;
					y = this.yPix - extraSpacePix - height;
					w = this.widthPix;
					h = height;
				} else {
					m_image.scalePercent(scale * 100.0f);
				}
				m_image.setAbsolutePosition(x, y);
				// Failures adding the images to the document are ignored, so the block is skipped.
				try {
					m_document.add(m_image);
				} catch (Exception e) {
					
				}
				if (m_additionalImage != null) {
					float widthpix = w * (float) m_additionalImageWidth;
					float heightpix = h * (float) m_additionalImageHeight;
					m_additionalImage.scaleToFit(widthpix, heightpix);
					float xpix = x + w * (float) m_additionalImageX;
					float ypix = y + h * (float) m_additionalImageY;
					m_additionalImage.setAbsolutePosition(xpix, ypix);
					try {
						m_document.add(m_additionalImage);
					} catch (Exception e) {
						
					}
				}
				// borders and debug outline of the image area
				super.write(cb, preferredSize, height, Color.BLUE);
			}
		}
	}

	/**
	 * Marker font: phrases using it keep their own size when the grid sets or shrinks font sizes.
	 */
	public static class FixedFont extends Font {
		public FixedFont(BaseFont bf, float size) {
			super(bf, size);
		}
	}
	/**
	 * Remembers whether any FixedFont was added, which TextBlock reads after processing text. The
	 * flag is never cleared once set.
	 */
	public static class MyFontSelector extends FontSelector {
		private boolean m_hasFixedFont = false;
		@Override
		public void addFont(Font font) {
			super.addFont(font);
			if (font instanceof FixedFont) {
				m_hasFixedFont = true;
			}
		}
		public boolean hasFixedFont() {
			return m_hasFixedFont;
		}
		@Override
		public Phrase process(String text) {
			return super.process(text);
		}
	}
	
}
