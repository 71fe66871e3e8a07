/*
 * Places blocks of text, box-drawing lines and images on a grid of character columns or at exact
 * positions, and draws them onto a PDF page with iText. Callers create a Grid and add blocks; each
 * grid block's constructor also widens the grid's column count and vertical extent. Then write
 * computes column widths, turns them into x positions, and paints images, line backgrounds, text
 * backgrounds, text and lines in that order. Column widths stay one character wide, grow to fit
 * measured text when columns are dynamic, or are scaled to the page when justification is on,
 * which can also shrink the shared font size. SizedFont pairs a font with a size and measures text
 * widths.
 */
package com.calravio.bml;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Div;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.font.FontSelectorStrategy;
import com.itextpdf.layout.layout.LayoutArea;
import com.itextpdf.layout.layout.LayoutContext;
import com.itextpdf.layout.layout.LayoutResult;
import com.itextpdf.layout.property.BaseDirection;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;
import com.itextpdf.layout.renderer.IRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class Grid {
	/*
	 * This class is used to collect the TextBlocks on each paragraph and to
	 * compute the column positions
	 */

	private ArrayList<TextBlock> m_textBlocks = new ArrayList<TextBlock>();
	private ArrayList<Line> m_lines = new ArrayList<Line>();
	private ArrayList<ImageBlock> m_images = new ArrayList<ImageBlock>();
	/**
	 * Left x of each column, filled by fillStartPosX for indices 0 through m_width, so the extra
	 * entry at m_width is the right edge of the last column; with 1000 entries the column count
	 * must stay below 1000.
	 */
	private float[] m_cellStartPosX = new float[1000];
	private float[] m_cellWidths = new float[1000];
	/**
	 * m_width grows as grid blocks are added, while m_originalWidth keeps the constructor value
	 * that getWidth reports.
	 */
	private int m_width; // number of cells
	private int m_originalWidth; // number of cells

	private float m_charWidth; // cell width
	private float m_charHeight; // line height
	private float m_pageWidth;
	private float m_pageHeight;
	private float m_leftMargin;
	private float m_rightMargin;

	private Color m_lineColor;

	private boolean m_debug;

	private boolean m_bidi;
	private boolean m_monospaced;
	private boolean m_dynamicCols;

	/**
	 * Top and bottom of all grid blocks, kept as running max and min by the Block constructor;
	 * they only bound the debug column guides.
	 */
	private float m_startYPix = 0.0F;
	private float m_endYPix = 100000.0F;
	private boolean cellWidthsSet = false;
	/**
	 * Base size for justification: m_fontSize is lowered to this value times the scale factor when
	 * that is smaller.
	 */
	private float m_originalFontSize = -1.0f;
	private float m_fontSize = -1.0f;
	private float m_fontSizeFactor;

	private float m_factor;
	private boolean m_justify;

	/**
	 * Added to the y offset of exact-position blocks, which read it in their constructor, so
	 * setCurrentYPos must run before such blocks are created.
	 */
	private float m_currentYPos = -1.0f;
	private Document m_document;

	public static final float MIN_LINE_THICKNESS = 0.3F;

	/**
	 * Base of all placed items: the column span (x, width), which is -1 for exact-position blocks,
	 * plus the pixel box with yPix as the top edge; the private Grid.write fills xPix and widthPix
	 * from the columns before each drawing pass.
	 */
	public class Block implements Comparable<Block> {
		float prefWidthPix;
		float xPix;
		float yPix;
		float widthPix;
		float heightPix;
		int x;
		int width;
		Style style;

		/**
		 * Exact-position styles bypass the grid and take the box from the style, offset by the
		 * left margin and current y. Otherwise x is 1-based and stored 0-based, the height is one
		 * line or the style's height in lines, and the grid's vertical extent and column count
		 * grow to cover the block. Example: x 3 and width 4 store x 2 and raise m_width to at
		 * least 6.
		 */
		public Block(int x, float yPix, int width, Style s) {
			style = s;
			if (s != null && (s.getExactPosData() != null)) {
				this.x = -1;
				this.width = -1;
				this.xPix = s.getExactPosData().getXpos() + m_leftMargin;
				this.yPix = s.getExactPosData().getYpos()
						+ m_currentYPos;
				widthPix = s.getExactPosData().getWidth();
				heightPix = s.getExactPosData().getHeight();
				prefWidthPix = widthPix;
			} else {
				this.x = x - 1;

				this.yPix = yPix;
				this.width = width;
				heightPix = m_charHeight;
				if (style != null && style.getHeight() > 1) {
					heightPix = style.getHeight() * m_charHeight;
				}

				if (yPix > m_startYPix) {
					m_startYPix = yPix;
				}
				if (yPix - heightPix < m_endYPix) {
					m_endYPix = yPix - heightPix;
				}
				if (this.x + this.width > m_width) {
					m_width = this.x + this.width;
				}
			}
		}

		protected void setLineStyle(PdfCanvas cb, Style.BorderType style,
				float thickness) {
			// Dash pattern 3:1 of thickness for dashed and 1:1 for dotted; solid clears the pattern.
			if (style == Style.BorderType.dashed) {
				cb.setLineDash(3 * thickness, 1 * thickness, 0);
			} else if (style == Style.BorderType.dotted) {
				cb.setLineDash(thickness, thickness, 0);
			} else {
				cb.setLineDash(0);
			}
		}

		/**
		 * Orders by the number of columns spanned, so sorting puts narrow blocks first and wide
		 * spans later see the widths narrow ones already set.
		 */
		public int compareTo(Block o) {
			float w = o.width;
			return (int) (width - w);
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
			return style == null ? null : style.getFgColor();
		}

		/**
		 * Never thinner than MIN_LINE_THICKNESS, so a missing style or zero thickness still gives
		 * a visible 0.3 line.
		 */
		public double getThickness() {
			return Math.max(MIN_LINE_THICKNESS, style == null ? 0
					: style.getThickness());
		}

		public Style.BorderType getLineStyle() {
			return style == null ? Style.BorderType.solid : style.getLineStyle();
		}

		public Color getBackgroundColor() {
			return style == null ? null : style.getBgColor();
		}

		public Color getBackgroundColor1() {
			return style == null ? null : style.getBgColor1();
		}

		public Color getBackgroundColor2() {
			return style == null ? null : style.getBgColor2();
		}

		public Color getBackgroundColor3() {
			return style == null ? null : style.getBgColor3();
		}

		public Color getBackgroundColor4() {
			return style == null ? null : style.getBgColor4();
		}

		/**
		 * Paints the full background, then up to four quarter tiles over it: colour 1 top-left, 2
		 * top-right, 3 bottom-right, 4 bottom-left, because yPix is the top edge and PDF y grows
		 * upward. The fill colour goes back to black after each fill so later drawing is not
		 * tinted.
		 */
		protected void writeBackground(PdfCanvas cb, boolean layout, float ht,
				Color color) throws IOException {
			if (this.getBackgroundColor() != null) {
				cb.setFillColor(this.getBackgroundColor());
				cb.rectangle(xPix, yPix - ht, widthPix, ht);
				cb.fill();
				cb.setFillColor(ColorConstants.BLACK);
			}
			if (this.getBackgroundColor1() != null) {
				final float pieceHeight = (0.5F) * ht;
				final float pieceWidth = (0.5F) * widthPix;

				cb.setFillColor(this.getBackgroundColor1());
				cb.rectangle(xPix, yPix - pieceHeight, pieceWidth, pieceHeight);
				cb.fill();
				cb.setFillColor(ColorConstants.BLACK);
			}
			if (this.getBackgroundColor2() != null) {
				final float pieceHeight = (0.5F) * ht;
				final float pieceWidth = (0.5F) * widthPix;

				cb.setFillColor(this.getBackgroundColor2());
				cb.rectangle(xPix + pieceWidth, yPix - pieceHeight, pieceWidth, pieceHeight);
				cb.fill();
				cb.setFillColor(ColorConstants.BLACK);
			}

			if (this.getBackgroundColor3() != null) {
				final float pieceHeight = (0.5F) * ht;
				final float pieceWidth = (0.5F) * widthPix;

				cb.setFillColor(this.getBackgroundColor3());
				cb.rectangle(xPix + pieceWidth, yPix - ht, pieceWidth, pieceHeight);
				cb.fill();
				cb.setFillColor(ColorConstants.BLACK);
			}

			if (this.getBackgroundColor4() != null) {
				final float pieceHeight = (0.5F) * ht;
				final float pieceWidth = (0.5F) * widthPix;

				cb.setFillColor(this.getBackgroundColor4());
				cb.rectangle(xPix, yPix - ht, pieceWidth, pieceHeight);
				cb.fill();
				cb.setFillColor(ColorConstants.BLACK);
			}
		}

		private void writeBorder(PdfCanvas cb, Style.Border border, float x1, float y1,
				float x2, float y2) {
			float thickness = Math.max(MIN_LINE_THICKNESS, (float) border.getThickness());
			setLineStyle(cb, border.getType(), thickness);
			cb.setStrokeColor(border.getColor());
			cb.setLineWidth(thickness);
			cb.moveTo(x1, y1);
			cb.lineTo(x2, y2);
			cb.stroke();
		}

		/**
		 * Borders sit outside the box: each line shifts outward by half its thickness so the
		 * stroke's inner edge lies on the box edge. Left and right borders grow by their thickness
		 * when a top or bottom border exists so the corners close. Saving and restoring state
		 * keeps dash, width and colour from leaking into later drawing. In debug mode a thin
		 * outline follows, inset 0.2, or outset 0.5 for images.
		 */
		protected void write(PdfCanvas cb, boolean layout,
				float ht, Color color) throws IOException {
			// The layout (debug) pass draws the outline alone.
			if (style != null && !layout) {
				cb.saveState();
				if (style.getBorderLeft() != null) {
					float thickness = (float) style.getBorderLeft()
							.getThickness();
					float xoffs = (0.5F) * thickness;
					float ly1 = yPix - ht;
					float ly2 = yPix;
					if (style.getBorderTop() != null) {
						ly2 = yPix + thickness;
					}
					if (style.getBorderBottom() != null) {
						ly1 = yPix - ht - thickness;
					}
					writeBorder(cb, style.getBorderLeft(), xPix - xoffs, ly1,
							xPix - xoffs, ly2);
				}
				if (style.getBorderTop() != null) {
					float yoffs = (0.5F) * (float) style.getBorderTop()
							.getThickness();
					float ly = yPix + yoffs;
					writeBorder(cb, style.getBorderTop(), xPix, ly, xPix
							+ widthPix, ly);
				}
				if (style.getBorderRight() != null) {
					float thickness = (float) style.getBorderRight()
							.getThickness();
					float xoffs = (0.5F) * thickness;
					float ly1 = yPix - ht;
					float ly2 = yPix;
					if (style.getBorderTop() != null) {
						ly2 = yPix + thickness;
					}
					if (style.getBorderBottom() != null) {
						ly1 = yPix - ht - thickness;
					}
					writeBorder(cb, style.getBorderRight(),
							xPix + widthPix + xoffs, ly1, xPix + widthPix
									+ xoffs, ly2);
				}
				if (style.getBorderBottom() != null) {
					float yoffs = (0.5F) * (float) style.getBorderBottom()
							.getThickness();
					float ly = yPix - ht - yoffs;
					writeBorder(cb, style.getBorderBottom(), xPix, ly, xPix
							+ widthPix, ly);
				}
				cb.restoreState();
			}
			if (Grid.this.m_debug) {
				float w = widthPix;
				cb.setStrokeColor(color);
				cb.setLineWidth(0.0f);
				float xoffs = 0.2f;
				float yoffs = 0.2f;
				if (this instanceof ImageBlock) {
					xoffs = -(0.5F);
					yoffs = -(0.5F);
				}
				// Layout pass: a red outline at the preferred width flags content wider than its
				// cell by more than one point; otherwise nothing is drawn.
				if (layout) {
					if (prefWidthPix > widthPix + 1.0F) {
						yoffs = (0.5F);
						xoffs = 0.3f;
						w = prefWidthPix;
						cb.setStrokeColor(ColorConstants.RED);
					} else {
						return;
					}
				}
				cb.moveTo(xPix + xoffs, yPix - yoffs);
				cb.lineTo(xPix + w - xoffs, yPix - yoffs);
				cb.lineTo(xPix + w - xoffs, yPix + yoffs - ht);
				cb.lineTo(xPix + xoffs, yPix + yoffs - ht);
				cb.lineTo(xPix + xoffs, yPix - yoffs);
				cb.stroke();
			}
		}

	}

	/**
	 * Box-drawing piece filling one cell span; type chooses which half or full segments run
	 * through the cell centre, and only types 1 to 12 count as real lines for colour choice.
	 */
	public class Line extends Block {
		private int type;

		public Line(int x, float yPix, int width, int type,
				Style style) {
			super(x, yPix, width, style);

			this.type = type;
			prefWidthPix = 0.0F;
		}

		/**
		 * For real lines a line-specific colour wins; when the style reports hasBgColorFromStyle,
		 * null is returned so no background is painted under the line; otherwise the plain style
		 * colour applies.
		 */
		public Color getBackgroundColor() {
			if (isRealLine() && style != null
					&& style.getLineBgColor() != null) {
				return style.getLineBgColor();
			}
			if (isRealLine() && style != null && style.hasBgColorFromStyle()) {
				return null;
			}
			return super.getBackgroundColor();
		}

		public Color getForegroundColor() {
			if (isRealLine() && style != null
					&& style.getLineFgColor() != null) {
				return style.getLineFgColor();
			}
			if (isRealLine() && style != null && style.hasFgColorFromStyle()) {
				return null;
			}
			return super.getForegroundColor();
		}

		private boolean isRealLine() {
			return this.type > 0 && this.type < 13;
		}

		/**
		 * Half segments extend half the stroke thickness past the centre so a horizontal and a
		 * vertical half meet without a notch. Example: type 3 draws the right half of the
		 * horizontal and the lower half of the vertical, a corner opening right and down; type 11
		 * draws both full segments, a cross. Without a foreground colour the grid's line colour is
		 * used.
		 */
		protected void write(PdfCanvas cb, boolean layout,
				float ht, Color color) throws IOException {
			super.write(cb, layout, ht, color);
			cb.saveState();
			if (getForegroundColor() != null) {
				cb.setStrokeColor(getForegroundColor());
			} else {
				cb.setStrokeColor(m_lineColor);
			}
			setLineStyle(cb, getLineStyle(), (float) getThickness());
			cb.setLineWidth((float) getThickness());
			float halfThick = (float) (0.5 * getThickness());
			float x = xPix;
			float y = yPix;
			// horizontal segments selected by the line type
			if (this.type == 1 || this.type == 9 || this.type == 10
					|| this.type == 11) {
				cb.moveTo(x, y - (0.5F) * heightPix);
				cb.lineTo(x + widthPix, y - (0.5F) * heightPix);
			}
			if (this.type == 4 || this.type == 6 || this.type == 8) {
				cb.moveTo(x, y - (0.5F) * heightPix);
				cb.lineTo(x + (0.5F) * widthPix + halfThick, y - (0.5F)
						* heightPix);
			}

			if (this.type == 3 || this.type == 5 || this.type == 7) {
				cb.moveTo(x + (0.5F) * widthPix - halfThick, y - (0.5F)
						* heightPix);
				cb.lineTo(x + widthPix, y - (0.5F) * heightPix);
			}
			// vertical segments selected by the line type
			if (this.type == 2 || this.type == 7 || this.type == 8
					|| this.type == 11) {
				cb.moveTo(x + (0.5F) * widthPix, y);
				cb.lineTo(x + (0.5F) * widthPix, y - heightPix);
			}
			if (this.type == 5 || this.type == 6 || this.type == 10) {
				cb.moveTo(x + (0.5F) * widthPix, y);
				cb.lineTo(x + (0.5F) * widthPix, y - (0.5F) * heightPix
						- halfThick);
			}

			if (this.type == 3 || this.type == 4 || this.type == 9) {
				cb.moveTo(x + (0.5F) * widthPix, y - (0.5F) * heightPix
						- halfThick);
				cb.lineTo(x + (0.5F) * widthPix, y - heightPix);
			}
			// double horizontal line
			if (this.type == 12) {
				cb.moveTo(x, y - (0.45F) * heightPix);
				cb.lineTo(x + widthPix, y - (0.45F) * heightPix);
				cb.moveTo(x, y - (0.55F) * heightPix);
				cb.lineTo(x + widthPix, y - (0.55F) * heightPix);
			}
			cb.stroke();
			cb.restoreState();
		}
	}

	public class TextBlock extends Block {

		int align;
		float rotation;
		BaseDirection runDirection;
		int arabicOptions;
		String font;
		String txt;
		SizedFont pdfFont;

		/**
		 * Text is normalised before measuring: blank text becomes empty, proportional fonts lose
		 * spaces on the side away from the alignment, and leading spaces become no-break spaces.
		 * With a positive grid font size, the passed SizedFont's size is overwritten unless fixed,
		 * which changes the caller's object itself. The measured width becomes the preferred width
		 * that drives dynamic columns.
		 */
		public TextBlock(int align, String txt, SizedFont pdfFont, int x,
				float yPix, float rotation, BaseDirection runDirection,
				int width, String font, Style style) {
			super(x, yPix, width, style);
			this.align = align;
			this.rotation = rotation;
			this.runDirection = runDirection;

			this.font = font;
			this.pdfFont = pdfFont;

			String txt1 = txt;
			if (txt1.trim().isEmpty()) {
				txt1 = "";
			}
			if (!m_monospaced) {
				txt1 = trim(txt1, align);
			}
			txt1 = replaceLeadingSpaces(txt1);
			this.txt = txt1;

			if (m_fontSize > 0 && !pdfFont.m_fixed) {
				this.pdfFont.m_size = m_fontSize;
			}
			if (style != null && style.getExactPosData() != null) {
				prefWidthPix = widthPix;
			} else {
				float space = pdfFont.getWidth(txt1);
				prefWidthPix = space;
			}
		}

		/**
		 * Only the run before the first non-space changes; a text of nothing but spaces never
		 * arrives here, as the constructor emptied it.
		 */
		private String replaceLeadingSpaces(String txt1) {
			char[] chars = txt1.toCharArray();
			int i = 0;
			while (i < chars.length && chars[i] == ' ') {
				chars[i] = (char) 0xA0;
				i++;
			}
			return new String(chars);
		}

		/**
		 * Right and centred text lose leading spaces, left and centred text lose trailing ones;
		 * under bidi left and right are swapped first. Example: "  ab  " left-aligned gives "
		 * ab", right-aligned gives "ab  ". The second loop stops at rtrim, so it never passes the
		 * first cut.
		 */
		private String trim(String txt, int align) {
			if (m_bidi) { // switch right and left alignment
				if (align == TextCellLayout.LEFT) {
					align = TextCellLayout.RIGHT;
				} else if (align == TextCellLayout.RIGHT) {
					align = TextCellLayout.LEFT;
				}
			}
			char[] chars = txt.toCharArray();
			int ltrim = chars.length;
			int rtrim = 0;

			char[] cs = chars;
			if (align == TextCellLayout.CENTERED || align == TextCellLayout.RIGHT) {
				for (rtrim = 0; rtrim < ltrim; ++rtrim) {
					if (cs[rtrim] != ' ') {
						break;
					}
				}
			}
			if (align == TextCellLayout.CENTERED || align == TextCellLayout.LEFT) {
				for (ltrim = chars.length; ltrim > rtrim; --ltrim) {
					if (cs[ltrim - 1] != ' ') {
						break;
					}
				}
			}

			if (rtrim <= 0 && ltrim >= chars.length) {
				return txt;
			}
			return txt.substring(rtrim, ltrim);
		}

		protected void write(PdfCanvas cb, boolean layout,
				float ht, Color color) throws IOException {
			super.write(cb, layout, ht, color);
			if (layout) {
				return;
			}
			cb.setStrokeColor(ColorConstants.BLACK);
			cb.setLineWidth(0.0f);
			// Exact-position text may wrap over maxLines lines, at least one; vertical alignment
			// comes from the position data, and the style's own vAlign overrides it when set. Grid
			// text is drawn as one bottom-aligned line that never wraps.
			if (style != null && style.getExactPosData() != null) {
				int maxLines = style.getExactPosData().getMaxLines();
				if (maxLines < 1) {
					maxLines = 1;
				}
				VerticalAlignment valign = VerticalAlignment.TOP;
				if (style != null && style.getExactPosData() != null) {

					if (style.getExactPosData().getVAlign() == TextCellLayout.TOP) {
						valign = VerticalAlignment.TOP;
					} else if (style.getExactPosData().getVAlign() == TextCellLayout.CENTERED) {
						valign = VerticalAlignment.MIDDLE;
					} else if (style.getExactPosData().getVAlign() == TextCellLayout.BOTTOM) {
						valign = VerticalAlignment.BOTTOM;
					}
					if (style.getVAlign() != null) {
						if (style.getVAlign() == TextCellLayout.TOP) {
							valign = VerticalAlignment.TOP;
						} else if (style.getVAlign() == TextCellLayout.CENTERED) {
							valign = VerticalAlignment.MIDDLE;
						} else if (style.getVAlign() == TextCellLayout.BOTTOM) {
							valign = VerticalAlignment.BOTTOM;
						}

					}

				}
				showText(cb, maxLines, valign, true);
			} else {
				showText(cb, 1, VerticalAlignment.BOTTOM, false);
			}
		}

		/**
		 * In wrapping mode the paragraph fills widthPix, is cut to maxLines and shifted for
		 * vertical alignment; otherwise it is made 1000 points wider and placed so it overflows
		 * from its anchor instead of wrapping.
		 */
		private void showText(PdfCanvas cb, int maxLines,
				VerticalAlignment valign, boolean layout) {
			if (txt.length() == 0) {
				return;
			}
			PDFTextWrap.TabStopParagraph p;
			p = new PDFTextWrap.TabStopParagraph(txt, pdfFont);
			float axPix = xPix;
			float ayPix = yPix;

			// The box widens to at least the first glyph plus one point, so a wrapping layout can
			// always place something.
			float firstGlyphWidth = pdfFont.getWidth(txt.charAt(0) + "");
			firstGlyphWidth += 1F;

			widthPix = Math.max(widthPix, firstGlyphWidth);
			float pWidth = widthPix;
			float pHeight = 1000.0f;
			// Trial layout: if iText reports no occupied box, wrapping is abandoned and the
			// single-line path below runs instead.
			if (layout) {
				LayoutContext lc = new LayoutContext(new LayoutArea(1,
						new Rectangle(widthPix, pHeight)));
				IRenderer renderer = p.createRendererSubTree().setParent(
						m_document.getRenderer());
				LayoutResult lr = renderer.layout(lc);
				if (lr == null || lr.getOccupiedArea() == null
						|| lr.getOccupiedArea().getBBox() == null) {
					layout = false;
				}
			}

			if (layout) {
				p.setMarginTop(0.1F * pdfFont.getSize());
				p.setMarginBottom(0.0F);
			} else {
				p.setMarginTop(0.0F);
				p.setMarginBottom(0.0F);
				p.setPaddingBottom(0F);
				p.setPaddingTop(0F);
				p.setFixedLeading(0F);
				// Single line: a box five lines tall with bottom-aligned content, raised so its
				// bottom lies 0.9 line heights minus half the font size below yPix. Example: line
				// height 12 and size 10 put it 5.8 below the block's top.
				pHeight = heightPix * 5.0F;
				ayPix += 4.1 * heightPix + pdfFont.m_size / 2.0F;
			}
			if (style != null && (style.getExactPosData() != null)) {
				p.setMultipliedLeading(style.getExactPosData().getLeading() * 0.75F);
			}
			// Without wrapping the box shifts left by 0, 500 or 1000 as it grows by 1000, keeping
			// its left edge, centre or right edge on the cell's. Example: centred, xPix 100, width
			// 40 gives a box from -400 to 640 whose centre is 120, the cell centre.
			if (align == TextCellLayout.LEFT) {
				p.setTextAlignment(TextAlignment.LEFT);
				if (!layout) {
					pWidth += 1000.0f;
				}
			} else if (align == TextCellLayout.CENTERED) {
				p.setTextAlignment(TextAlignment.CENTER);
				if (!layout) {
					axPix -= 500.0f;
					pWidth += 1000.0f;
				}
			} else if (align == TextCellLayout.RIGHT) {
				p.setTextAlignment(TextAlignment.RIGHT);
				if (!layout) {
					axPix -= 1000.0f;
					pWidth += 1000f;
				}
			}

			p.setWidth(pWidth);
			// Second layout measures the wrapped height; per-line height is that height over the
			// number of lines in the paragraph text, and textHeight is that times maxLines.
			if (layout) {
				LayoutContext lc = new LayoutContext(new LayoutArea(1,
						new Rectangle(widthPix, pHeight)));
				IRenderer render = p.createRendererSubTree().setParent(
						m_document.getRenderer());
				LayoutResult lr = render.layout(lc);
				float height = lr.getOccupiedArea().getBBox().getHeight();
				String[] lines = p.toString().split("\n");
				float singleHt = height / lines.length;
				float textHeight = maxLines * singleHt;

				// Too many lines: the paragraph is rebuilt from the first maxLines lines with the
				// same margin, leading, alignment and width, and the rest is dropped.
				if (lines.length > maxLines) {
					String txtNew = "";
					for (int i = 0; i < maxLines; ++i) {
						txtNew += lines[i] + "\n";
					}
					p = new PDFTextWrap.TabStopParagraph(txtNew, pdfFont);
					p.setMarginTop(0.1F * pdfFont.getSize());
					p.setMarginBottom(0.0F);
					if (style != null && (style.getExactPosData() != null)) {
						p.setMultipliedLeading(style.getExactPosData().getLeading() * 0.75F);
					}
					if (align == TextCellLayout.LEFT) {
						p.setTextAlignment(TextAlignment.LEFT);
					} else if (align == TextCellLayout.CENTERED) {
						p.setTextAlignment(TextAlignment.CENTER);
					} else if (align == TextCellLayout.RIGHT) {
						p.setTextAlignment(TextAlignment.RIGHT);
					}
					p.setWidth(widthPix);
				}

				// Raises the text by the gap between the reserved text height and the block
				// height, or lowers it when the text is shorter. Example: block 40 and text 20
				// move it 20 down for bottom, ending at the block bottom, and 10 down for middle.
				if (valign == VerticalAlignment.MIDDLE) {
					ayPix += 0.5 * (textHeight - heightPix);
				} else if (valign == VerticalAlignment.BOTTOM) {
					ayPix += textHeight - heightPix;
				}
			}

			Rectangle rect = new Rectangle(axPix, ayPix - pHeight, pWidth,
					pHeight);
			Canvas canvas = new Canvas(cb, m_document.getPdfDocument(), rect);
			if (layout) {
				canvas.add(p);
			} else {
				Div div = new Div();
				div.setHeight(pHeight);
				div.setVerticalAlignment(VerticalAlignment.BOTTOM);
				div.add(p);
				canvas.add(div);
			}
			canvas.close();
		}

		public void adjustFontSize(SizedFont font, float size) {
			if (!font.m_fixed) {
				font.m_size = size;
			}
		}
	}

	/**
	 * Image or signature field; height is the line count times line height for grid blocks, or
	 * heightPix for exact-position ones, marked by m_heightInLines -1.
	 */
	public class ImageBlock extends Block {

		private int m_heightInLines;
		private boolean m_scaleInHeight;
		private boolean m_useExtraSpace;
		private int m_halign;
		private int m_valign;
		private String m_signatureId;
		private Image m_image;

		public ImageBlock(int x, float yPix, int width, int imageHeight,
				Image image, boolean scaleInHeight, boolean useExtraSpace,
				int halign, int valign, Style style, String signatureId) {
			super(x, yPix, width, style);
			if (style != null && (style.getExactPosData() != null)) {
				m_heightInLines = -1;
				m_useExtraSpace = false;
			} else {
				prefWidthPix = width * m_charWidth;
				m_heightInLines = imageHeight;
				m_useExtraSpace = useExtraSpace;
			}
			m_image = image;

			m_scaleInHeight = scaleInHeight;
			m_halign = halign;
			m_valign = valign;
			m_signatureId = signatureId;
		}

		protected void write(PdfCanvas cb, boolean layout,
				float ht, Color color) throws IOException {
			// A signature id adds an empty signature form field over the block on the document's
			// last page and adds it to the AcroForm, which getAcroForm creates when absent; the
			// base outline follows in debug mode.
			if (m_signatureId != null) {
				float myHeight = m_heightInLines * m_charHeight;
				if (m_heightInLines == -1) {
					myHeight = heightPix;
				}
				float w = widthPix;
				float x = xPix;
				float y = yPix;
				y -= myHeight;
				PdfFormField field = PdfFormField.createSignature(
						m_document.getPdfDocument(), new Rectangle(x, y, w,
								myHeight));

				field.setFieldName(m_signatureId);
				field.setVisibility(PdfFormField.VISIBLE);
				field.setBorderColor(ColorConstants.BLACK);
				field.setPage(m_document.getPdfDocument().getPageNumber(
						m_document.getPdfDocument().getLastPage()));

				PdfAcroForm.getAcroForm(m_document.getPdfDocument(), true)
						.addField(field,
								m_document.getPdfDocument().getLastPage());
				super.write(cb, layout, myHeight, ColorConstants.BLUE);
			}
			if (m_image != null) {
				// extraSpace shrinks the image area by 1 point at top and bottom by default,
				// enlarges it by 5 on each side when extra space is allowed, and is 0 for exact
				// positions. Example: 3 lines of 12 give 34 normally and 46 with extra space.
				Image img;
				float extraSpace = 1;
				if (m_useExtraSpace) {
					extraSpace = -5.0f;
				}
				if (m_heightInLines == -1) {
					extraSpace = 0.0f;
				}
				float myHeight = m_heightInLines * m_charHeight
						- 2.0f * extraSpace;
				if (m_heightInLines == -1) {
					myHeight = heightPix;
				}
				// The scale fits the height; unless height-only scaling is asked for it is also
				// capped by the width, so the aspect ratio is kept.
				float scale = myHeight / m_image.getImageHeight();
				if (!m_scaleInHeight) {
					scale = Math.min(scale, widthPix / m_image.getImageWidth());
				}
				float ly = m_image.getImageHeight() * scale;
				float lx = m_image.getImageWidth() * scale;
				img = m_image;

				float x = xPix;
				float y = yPix - ly - extraSpace;
				// Any halign other than left or centred counts as right; likewise any valign other
				// than top or centred counts as bottom.
				if (m_halign == TextCellLayout.LEFT) {
					x = xPix;
				} else if (m_halign == TextCellLayout.CENTERED) {
					x = xPix + 0.5F * (widthPix - lx);
				} else {
					x = xPix + widthPix - lx;
				}
				if (m_valign == TextCellLayout.TOP) {
					y = yPix - ly - extraSpace;
				} else if (m_valign == TextCellLayout.CENTERED) {
					y = yPix - ly - extraSpace - 0.5F * (myHeight - ly);
				} else {
					y = yPix - extraSpace - myHeight;
				}
				// Only a style that disables preserved ratio stretches the image to the full box,
				// and then the alignment offsets are ignored.
				if (style != null && !style.isPreserveRatio()) {
					img.scaleAbsolute(widthPix, myHeight);
					x = xPix;
					y = yPix - extraSpace - myHeight;
				} else { // scale img by scale
					img.scale(scale, scale);
				}
				img.setFixedPosition(x, y);
				Canvas canvas = new Canvas(cb, m_document.getPdfDocument(),
						new PageSize(m_pageWidth, m_pageHeight));
				canvas.add(img);
				canvas.close();
				super.write(cb, layout, myHeight, ColorConstants.BLUE);
			}
		}

	}

	/**
	 * Grid without character metrics: charWidth, charHeight and width stay -1, and fillStartPosX
	 * does nothing while no grid block raises m_width, which suits blocks placed by exact
	 * position. Justification is off.
	 */
	public Grid(Document document, float pageWidth, float pageHeight,
			float leftMargin, float rightMargin, Color lineColor, boolean bidi,
			boolean monospaced, boolean debug, float fontSize,
			float currentYPos) {
		m_document = document;
		m_width = -1;
		m_originalWidth = -1;
		m_charWidth = -1.0f;
		m_charHeight = -1.0f;
		m_pageWidth = pageWidth;
		m_pageHeight = pageHeight;
		m_leftMargin = leftMargin;
		m_rightMargin = rightMargin;
		m_lineColor = lineColor;

		m_bidi = bidi;
		m_debug = debug;
		m_dynamicCols = false;
		m_monospaced = monospaced;
		m_fontSize = fontSize;
		m_originalFontSize = fontSize;
		m_fontSizeFactor = -1.0F;
		m_justify = false;

		m_currentYPos = currentYPos;
	}

	/**
	 * Character-grid constructor. fontSize stays the base that justification scales from even when
	 * an override is used for drawing. Preset cell widths are copied, so resizing never touches
	 * the caller's array; their length then bounds the column count, and they mark that dynamic
	 * sizing starts from them instead of zero.
	 */
	public Grid(Document document, int width, float charWidth, float charHeight,
			float pageWidth, float leftMargin, float rightMargin,
			Color lineColor, boolean bidi, boolean dynamicCols,
			boolean monospaced, boolean debug, float[] cellWidths,
			float fontSize, float fontSizeOverride, float fontSizeFactor,
			boolean justify) {
		m_document = document;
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

		if (cellWidths != null) {
			m_cellWidths = cellWidths.clone();
			cellWidthsSet = true;
		}

		// A positive override font size takes precedence.
		if (fontSizeOverride > 0.0F) {
			m_fontSize = fontSizeOverride;
		} else {
			m_fontSize = fontSize;
		}
		m_originalFontSize = fontSize;
		m_fontSizeFactor = fontSizeFactor;
		m_justify = justify;
	}

	public void addTextBlock(TextBlock textBlock) {
		m_textBlocks.add(textBlock);
	}

	public void addLine(Line textBlock) {
		m_lines.add(textBlock);
	}

	public void addImage(ImageBlock imageBlock, boolean background) {
		// a background image is drawn first, under all other images
		m_images.add(background ? 0 : m_images.size(), imageBlock);
	}

	/**
	 * Widths only grow, so the widest requirement per column survives every block.
	 */
	private void setCellWidth(int column, float width) {
		if (m_cellWidths[column] < width) {
			m_cellWidths[column] = width;
		}
	}

	/**
	 * Widens the spanned columns until their sum reaches the preferred width. Columns already at
	 * least the even share keep their width; the rest of the preferred width is split evenly among
	 * the narrower ones. Example: widths 10, 40, 0 with preferred 90 give share 30; the 40 stays
	 * and the other two become (90 - 40) / 2 = 25, totalling 90.
	 */
	private void calcCellDimension(Block b) {
		float curWidth = 0;
		for (int i = 0; i < b.getWidth(); ++i) {
			curWidth += m_cellWidths[b.getX() + i];
		}
		float prefWidth = b.getPreferredWidth();
		if (prefWidth > curWidth) {
			float minWidth = (1.0F * prefWidth) / (1.0F * b.getWidth());
			float minTotal = 0;
			int maxno = 0;
			for (int i = 0; i < b.getWidth(); ++i) {
				if (m_cellWidths[b.getX() + i] >= minWidth) {
					minTotal += m_cellWidths[b.getX() + i];
				} else {
					++maxno;
				}
			}
			if (maxno > 0) { // rest of prefwidth must fit onto maxno
				float maxfactor = (1.0F * (prefWidth - minTotal))
						/ (1.0F * maxno);

				for (int i = 0; i < b.getWidth(); ++i) {
					if (m_cellWidths[b.getX() + i] < minWidth) {
						setCellWidth(b.getX() + i, maxfactor);
					}
				}
			}
		}
	}

	/**
	 * Dynamic columns with text: widths start at zero, or at the preset widths, and each text
	 * block widens its columns, narrowest span first. Images and lines never affect widths here.
	 * Otherwise every column is one character wide.
	 */
	private void calcCellDimensions(PdfCanvas cb) {
		if (m_dynamicCols && m_textBlocks.size() > 0) {
			Collections.sort(m_textBlocks);
			if (!cellWidthsSet) {
				for (int i = 0; i <= m_width; ++i) {
					m_cellWidths[i] = 0;
				}
			}
			int size = m_textBlocks.size();
			for (int i = 0; i < size; ++i) {
				TextBlock textBlock = m_textBlocks.get(i);
				calcCellDimension(textBlock);
			}
		} else { // set all column widths to one character width
			for (int i = 0; i < m_width; ++i) {
				m_cellWidths[i] = m_charWidth;
			}

			// The entry past the last column is zeroed so the extra start position equals the
			// right edge.
			m_cellWidths[m_width] = 0;
		}
	}

	/**
	 * factor is the usable page width over the total column width; within 0.001 of 1 it changes
	 * nothing. With justification below 1 all columns shrink and the font drops to base size times
	 * factor when smaller, applied to every text block's font; above 1 narrow columns are raised
	 * to a common minimum from getFraction. Example: page 600, margins 50 each, widths totalling
	 * 625: factor 0.8, size 10 becomes 8.
	 */
	private void fillStartPosX(PdfCanvas cb) {
		if (m_width == -1) {
			return;
		}
		float sumWidth = 0.0F;

		for (int i = 0; i < m_width; ++i) {
			sumWidth += m_cellWidths[i];
		}
		m_factor = (m_pageWidth - m_leftMargin - m_rightMargin) / sumWidth;
		if (m_justify && !(Math.abs(m_factor - 1.0F) < 0.001F)) {
			if (m_factor < 1.0F) {
				if (m_originalFontSize * m_factor < m_fontSize) {
					m_fontSize = m_originalFontSize * m_factor;
				}
				for (int i = 0; i < m_width; ++i) {
					m_cellWidths[i] *= m_factor;
				}
				for (int i = 0; i < m_textBlocks.size(); ++i) {
					TextBlock textBlock = m_textBlocks.get(i);
					textBlock.adjustFontSize(textBlock.pdfFont, m_fontSize);

				}
			} else {
				float minWidth = getFraction() * m_charWidth;
				for (int i = 0; i < m_width; ++i) {
					if (m_cellWidths[i] < minWidth) {
						m_cellWidths[i] = minWidth;
					}
				}
			}
		}
		// Positions accumulate from the left margin; index m_width receives the right edge of the
		// last column.
		float x = m_leftMargin;
		for (int i = 0; i <= m_width; ++i) {
			m_cellStartPosX[i] = x;
			x += m_cellWidths[i];
		}
	}

	/**
	 * Total width if every column were at least myFactor character widths wide.
	 */
	private float getWidth(float myFactor) {
		float sumWidth = 0.0F;
		float minWidth = myFactor * m_charWidth;

		for (int i = 0; i < m_width; ++i) {
			if (m_cellWidths[i] < minWidth) {
				sumWidth += minWidth;
			} else {
				sumWidth += m_cellWidths[i];
			}
		}
		return sumWidth;
	}

	/**
	 * Newton's method on excessWidth, starting at factor 1 with a slope measured over a 0.01 step,
	 * finds the minimum column width in character widths at which the columns fill the usable
	 * width to within one point. A flat slope or 19 steps without converging return 1. Example:
	 * usable 500, charWidth 10, widths 10, 10, 100: slope 20 jumps to factor 20 with excess 100,
	 * then slope 30 gives about 16.67, where three columns of about 166.7 fill 500.
	 */
	private float getFraction() {
		float curPos = 1.0F;
		float delta = excessWidth(curPos);
		int i = 1;
		float deltaf = 0.01F;
		while (Math.abs(delta) > 1.0F && i < 20) {
			if (i != 1) {
				delta = excessWidth(curPos);
			}

			float nextDelta = excessWidth(curPos + deltaf);
			float deriv = (nextDelta - delta) / deltaf;
			if (Math.abs(deriv) < 0.01) {
				i = 20;
				continue;
			}

			curPos = curPos - delta / deriv;
			++i;
		}
		if (i == 20) {
			curPos = 1.0F;
		}
		return curPos;
	}

	/**
	 * Positive when columns raised to that minimum would be wider than the usable page width.
	 */
	private float excessWidth(float factor) {
		return getWidth(factor) - m_pageWidth + m_leftMargin + m_rightMargin;
	}

	/**
	 * Computes widths ahead of drawing; a later write(cb, false) then keeps them.
	 */
	public void calculateCellDimensions(PdfCanvas cb) {
		calcCellDimensions(cb);
	}

	/**
	 * Widths are recomputed only when asked and some column exists, but positions are always
	 * rebuilt from the current widths. Drawing order puts images first, background images before
	 * others, then line and text fills, text, and lines, so lines sit over text and text over
	 * fills; debug overflow outlines come last.
	 */
	public void write(PdfCanvas cb, boolean reinitializeCellDimensions) {

		if (reinitializeCellDimensions && m_width > 0) {
			calcCellDimensions(cb);
		}
		fillStartPosX(cb);

		// Debug mode: a light grey guide at every column boundary over the vertical extent of grid
		// blocks, starting 5 above the top.
		if (m_debug && m_width > 0) {

			cb.setLineWidth(0);
			cb.setStrokeColor(new DeviceRgb(230, 230, 230));
			for (int i = 0; i <= m_width; ++i) {
				float x = m_cellStartPosX[i];
				cb.moveTo(x, m_startYPix - 5.0F);
				cb.lineTo(x, m_endYPix);
				cb.stroke();
			}
		}

		int size = m_textBlocks.size();

		for (int i = 0; i < m_images.size(); ++i) {
			write(cb, m_images.get(i), false, false);
		}
		for (int i = 0; i < m_lines.size(); ++i) {
			write(cb, m_lines.get(i), false, true);
		}

		for (int i = 0; i < size; ++i) {
			TextBlock textBlock = m_textBlocks.get(i);
			write(cb, textBlock, false, true);
		}
		for (int i = 0; i < size; ++i) {
			TextBlock textBlock = m_textBlocks.get(i);
			write(cb, textBlock, false, false);
		}

		for (int i = 0; i < m_lines.size(); ++i) {
			write(cb, m_lines.get(i), false, false);
		}

		if (m_debug) {
			for (int i = 0; i < size; ++i) {
				TextBlock textBlock = m_textBlocks.get(i);
				write(cb, textBlock, true, false);
			}
		}
	}

	/**
	 * Sets the block's pixel box before drawing: grid blocks take their left edge and span width
	 * from m_cellStartPosX, exact blocks their x from the style. Under bidi the box is mirrored
	 * across the page: page 600, xPix 100, width 50 becomes 450.
	 */
	private void write(PdfCanvas cb, Block block, boolean layout,
			boolean backgroundOnly) {
		float x;
		try {
			if (!(block.style != null && (block.style
					.getExactPosData() != null))) {
				block.xPix = m_cellStartPosX[block.getX()];
				x = block.xPix;
				if (block.getWidth() >= 0) {
					block.widthPix = m_cellStartPosX[block.getX()
							+ block.getWidth()]
							- x;
				}
			} else {
				// Exact-position blocks start again from their own position, so each pass mirrors once.
				block.xPix = block.style.getExactPosData().getXpos() + m_leftMargin;
			}
			if (m_bidi) {
				block.xPix = m_pageWidth - block.xPix
						- block.widthPix;
			}
			if (backgroundOnly) {
				block.writeBackground(cb, layout, block.heightPix,
						ColorConstants.CYAN);
			} else {
				block.write(cb, layout, block.heightPix, ColorConstants.CYAN);
			}

		} catch (IOException ex) {

		}
	}

	/**
	 * Returns the internal array itself, so changes by the caller alter this grid's layout.
	 */
	public float[] getCellWidths() {
		return m_cellWidths;
	}

	/**
	 * Reports the constructor's column count, not the count grown by added blocks.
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

	public void setCurrentYPos(float currentYPos) {
		m_currentYPos = currentYPos;
	}

	/**
	 * A font, or a font provider that picks fonts per run of text, paired with a size; fixed sizes
	 * are left alone by grid font scaling, and monospace selects the font families passed to the
	 * provider.
	 */
	public static class SizedFont {
		private PdfFont m_font;
		private FontProvider m_provider;
		private float m_size;
		private boolean m_fixed;
		private boolean m_monospace;
		private boolean m_bold = false;
		private boolean m_underline = false;
		private boolean m_italic = false;
		private Color m_color;

		/**
		 * Copies the font and provider only; bold, underline, italic and colour start at their
		 * defaults.
		 */
		public SizedFont(SizedFont font, float size, boolean fixed,
				boolean monospace) {
			m_font = font.m_font;
			m_provider = font.m_provider;
			m_size = size;
			m_fixed = fixed;
			m_monospace = monospace;
		}

		public SizedFont(PdfFont font, float size, boolean fixed,
				boolean monospace) {
			m_font = font;
			m_size = size;
			m_fixed = fixed;
			m_monospace = monospace;
		}

		public SizedFont(FontProvider fontProvider, float size, boolean fixed,
				boolean monospace) {
			m_provider = fontProvider;
			m_size = size;
			m_fixed = fixed;
			m_monospace = monospace;
		}

		public void setBold(boolean bold) {
			m_bold = bold;
		}

		public void setUnderline(boolean underline) {
			m_underline = underline;
		}

		public void setItalic(boolean italic) {
			m_italic = italic;
		}

		public void setColor(Color color) {
			m_color = color;
		}

		public Color getColor() {
			return m_color;
		}

		/**
		 * Without a provider the single font measures the whole text. With one, the selection
		 * strategy splits the text into runs that one font each serves, and the run widths are
		 * added; each run's glyph count is taken as the number of characters to cut from the
		 * remaining text.
		 */
		public float getWidth(String text) {
			float res = 0;
			if (getProvider() == null) {
				res = m_font.getWidth(text, m_size);
			} else {
				String restString = text;
				FontSelectorStrategy strategy = getProvider().getStrategy(
						restString, getFamilies());

				// the running sum is kept in whole units
				for (int glyphsLength = strategy.nextGlyphs().size(); glyphsLength > 0; glyphsLength = strategy
						.nextGlyphs().size()) {
					PdfFont font = strategy.getCurrentFont();
					res = (int) (res + font.getWidth(
							restString.substring(0, glyphsLength), m_size));
					restString = restString.substring(glyphsLength);
				}
			}
			return res;
		}

		public boolean isUnderline() {
			return m_underline;
		}

		public boolean isBold() {
			return m_bold;
		}

		public boolean isItalic() {
			return m_italic;
		}

		public boolean isMonospace() {
			return m_monospace;
		}

		public PdfFont getFont() {
			return m_font;
		}

		public FontProvider getProvider() {
			return m_provider;
		}

		public float getSize() {
			return m_size;
		}

		public ArrayList<String> getFamilies() {
			return m_monospace ? PDFTextWrap.MONO : PDFTextWrap.EMPTY;
		}
	}
}
