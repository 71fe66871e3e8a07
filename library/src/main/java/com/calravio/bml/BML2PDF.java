/*
 * Renders a BML report as a tagged PDF by overriding the write hooks of its HTML converter
 * superclass over two passes. Pass 1 counts lines per page and per layout and, with dynamic
 * columns, measures cell widths; pass 2 creates pages and draws. Text, border lines, images and
 * barcodes are queued as blocks on a Grid tied to the current line's y position, and writeGrid
 * puts that grid on the current page when the column count or the page changes and at report end.
 * Page size, margins, fonts and layout choices come from a lazily loaded PDF.properties whose keys
 * may carry a short report-id prefix, and the report element chooses between character columns and
 * millimetre-exact positioning. Static helpers start conversions and count how a text file wraps
 * in a given font and width.
 */
package com.calravio.bml;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfString;
import com.itextpdf.kernel.pdf.PdfViewerPreferences;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.WriterProperties;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Div;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.property.BaseDirection;
import com.itextpdf.licensekey.LicenseKey;
import com.itextpdf.svg.converter.SvgConverter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Inherits BML parsing and cell layout from BML2HTML and replaces its output hooks with PDF page
 * drawing.
 */
public class BML2PDF extends BML2HTML {
	/**
	 * Set before the keys are loaded, so later calls return at once whether or not loading
	 * succeeded; being static, it is shared by every instance in the JVM.
	 */
	private static boolean s_licenseLoaded = false;

	/**
	 * Loads both license keys into the PDF library once per JVM; any failure is printed and
	 * rethrown unchecked, which stops init.
	 */
	protected static void loadLicense() {
		if (s_licenseLoaded) {
			return;
		}
		s_licenseLoaded = true;

		try {
			String key = "ITEXT_LICENSE_KEY_1_PLACEHOLDER";
			loadLicense(key);

			String key2 = "ITEXT_LICENSE_KEY_2_PLACEHOLDER";
			loadLicense(key2);
		} catch (Exception e) {
			e.printStackTrace();

			throw new RuntimeException("Cannot load the license", e);
		}
	}

	/**
	 * Turns the key into ISO-8859-1 bytes, one byte per character, falls back to the platform
	 * charset if that encoding is rejected, and feeds the bytes to the license loader as if read
	 * from a file.
	 */
	private static void loadLicense(String a_key) throws UnsupportedEncodingException {
		byte[] bytes = null;

		try {
			bytes = a_key.getBytes("ISO-8859-1");
		} catch (Exception e) {
			bytes = a_key.getBytes();
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		LicenseKey.loadLicenseFile(bis);
	}
	
	/**
	 * Target path given to convert; the writer is created from it at the first report header.
	 */
	private String m_pdfFileName;

	/**
	 * Heap figures taken at the start of convert and shown only in the debug listing.
	 */
	private long m_free;

	private long m_total;

	private long m_max;

	/**
	 * Layout document around the PDF; null until writeReportHeader creates it, so the writer and
	 * document are made only once per conversion.
	 */
	private Document m_document;

	private PdfWriter m_pdfWriter;

	/**
	 * Base fonts keyed by absolute font file path; every sized font used for text wraps one of
	 * these entries.
	 */
	private HashMap<String, Grid.SizedFont> m_fonts;

	/**
	 * Vertical position of the current line in PDF points, measured up from the page bottom; it
	 * starts at page height minus top margin and falls as lines are written.
	 */
	private float m_currentYPos;

	/**
	 * Width of one text column in points: usable page width divided by the column count of the
	 * current line.
	 */
	private float m_charWidth;

	/**
	 * Line height in points for character-column layout.
	 */
	private float m_charHeight;

	private float m_leftMargin;

	private float m_rightMargin;

	private float m_topMargin;

	private float m_bottomMargin;

	/**
	 * Pass-1 count of lines since the last page header.
	 */
	private int m_linesPerPage;

	/**
	 * Largest pass-1 line count on any page; writeReportHeader divides the usable height by it
	 * and, when it takes over page breaking, replaces it with the number of lines that fit.
	 */
	private int m_linesPerPageMax;

	/**
	 * True when lines would become too flat for the measured lines per page, so
	 * writeStartOfNewLine inserts page headers itself.
	 */
	private boolean m_doPageBreaksMySelf;

	/**
	 * Line number on the current page in pass 2; writePageHeader resets it to 0.
	 */
	private int m_lineNr;

	/**
	 * Default font paths found by tryToFindArialFonts; each may be a single file or a directory.
	 */
	private String m_arialuniFont;

	private String m_arialFont;

	private String m_couriernewFont;

	private Color m_lineColor;

	private boolean m_debug;

	private boolean m_debugShowProps;

	/**
	 * Set once any right-aligned number ended in a non-digit; pass 2 detaches trailing signs only
	 * when it is set.
	 */
	private boolean m_negativeSignsArePresent;

	/**
	 * Short report id taken from the report element; it prefixes report-specific property keys.
	 */
	private String m_reportId;

	/**
	 * Picks the default font path: for monospaced text the monospaced font first, then the unicode
	 * proportional font, then the plain proportional one; null when tryToFindArialFonts found
	 * none.
	 */
	private String getDefaultFont(boolean a_monospaced) {
		String font = null;

		if (a_monospaced) {
			if (font == null && m_couriernewFont != null) {
				font = m_couriernewFont;
			}
		}

		if (font == null && m_arialuniFont != null) {
			font = m_arialuniFont;
		}

		if (font == null && m_arialFont != null) {
			font = m_arialFont;
		}

		return font;
	}

	/**
	 * Identity-H makes embedded fonts address glyphs by two-byte ids, so any glyph in the font can
	 * be written.
	 */
	private String getITextEncoding() {
		return "Identity-H";
	}

	/**
	 * Bidi reports use the ISO 8859-6 locale instead of the inherited one.
	 */
	public String getLocale() {
		if (isBidi()) {
			return "ISO88596";
		} else {
			return super.getLocale();
		}
	}

	public BML2PDF() {
	}

	/**
	 * Resets the per-conversion state after the superclass reset and loads the license; most
	 * values are defaults that writeReportHeader later replaces from properties.
	 */
	public void init() {
		super.init();

		loadLicense();
		
		m_fonts = new HashMap<String, Grid.SizedFont>();
		m_currentYPos = 0f;
		m_charWidth = 0f;
		m_charHeight = 0f;
		m_leftMargin = 0f;
		m_rightMargin = 0f;
		m_topMargin = 0f;
		m_bottomMargin = 0f;
		m_linesPerPage = 0;
		m_linesPerPageMax = 0;
		m_doPageBreaksMySelf = false;
		m_lineNr = -1;
		m_arialuniFont = null;
		m_arialFont = null;
		m_couriernewFont = null;
		m_lineColor = ColorConstants.LIGHT_GRAY;
		m_debug = false;
		m_debugShowProps = false;
		m_negativeSignsArePresent = false;
		m_reportId = null;
		m_fontSizeFactor = DEFAULT_FONT_SIZE_FACTOR;
		// Dynamic columns are used while the font size factor is at least this value; with the
		// defaults, 1.84 is at least 1.6, so dynamic columns are on.
		m_dynamicFactor = 1.6f;
		// Column count from which a portrait page is turned to landscape.
		m_landscape = 150;
		m_usePWidth = false;
		m_ignoreSpecificProperties = false;
		m_grid = null;
		m_cellWidths = new CellWidths();
		m_layoutStrategy = 1;
		m_properties = null;
		// Page size in centimetres, A4 portrait.
		m_pageWidth = 21f;
		m_pageHeight = 29.7f;
		m_pageSize = null;
		m_useExactPositioning = false;
		m_backgroundImage = "";
		m_backgroundImages = new HashMap<String, BackgroundImage>();
		m_numberOfLinesPerLayout = new HashMap<String, Count>();
		m_currentCount = null;
		m_currentPage = null;
		m_notoMapper = null;
		m_signaturePrinted = false;
		m_boundBarCodes = true;

		if (m_notoMapper != null) {
			m_notoMapper.reset();
		}

		// Drops barcode images cached by an earlier conversion on this instance.
		m_barcodeCache.clear();
	}

	/**
	 * Finds default font paths once per instance, in this order: the default-proportional-font and
	 * default-monospaced-font properties, a local notosans directory used for both, then font
	 * files in the operating system's font directory or in ttf-font-path.
	 */
	private void tryToFindArialFonts() {
		if (m_arialuniFont != null) {
			return;
		}

		String defaultProportionalFont = getProperty(getProperties(), "default-proportional-font", null);
		String defaultMonospacedFont = getProperty(getProperties(), "default-monospaced-font", null);

		// A configured proportional font also serves as the monospaced font unless a monospaced
		// font is configured too.
		if (defaultProportionalFont != null) {
			m_arialuniFont = defaultProportionalFont;

			if (defaultMonospacedFont == null) {
				defaultMonospacedFont = defaultProportionalFont;
			}
			
			m_couriernewFont = defaultMonospacedFont;
			
			return;
		}

		// A directory found here is stored as the font path; getBaseFont turns directories into
		// font providers.
		File file = getLocalFileNoException("c:/notosans/");

		if (file.exists()) {
			m_arialuniFont = file.getAbsolutePath();
			m_couriernewFont = file.getAbsolutePath();

			return;
		}

		String dir = "";

		// Picks the usual TrueType directory per OS: the Windows fonts folder, the X11 TrueType
		// folders on Solaris and Linux, else a share/fonts/default folder.
		String os = System.getProperty("os.name").toLowerCase();

		if (os.indexOf("windows") > -1) {
			String windir = System.getenv("windir");
			dir = windir + File.separator + "fonts" + File.separator;
		} else {
			if (os.indexOf("solaris") > -1) {
				dir = File.separator + "usr";
				dir += File.separator + "openwin";
				dir += File.separator + "lib";
				dir += File.separator + "X11";
				dir += File.separator + "fonts";
				dir += File.separator + "TrueType" + File.separator;
			} else {
				if (os.indexOf("linux") > -1) {
					dir = File.separator + "usr";
					dir += File.separator + "lib";
					dir += File.separator + "X11";
					dir += File.separator + "fonts";
					dir += File.separator + "TrueType" + File.separator;
				} else {
					dir = File.separator + "usr";
					dir += File.separator + "share";
					dir += File.separator + "fonts";
					dir += File.separator + "default";
					dir += File.separator + "TrueType" + File.separator;
				}
			}
		}

		{
			// ttf-font-path replaces the OS directory; a trailing separator is added so file names
			// can be appended.
			String fontPath = getFontPath();

			if (fontPath != null) {
				dir = fontPath;

				if (!dir.endsWith(File.separator)) {
					dir += File.separator;
				}
			}
		}

		{
			// Both lower- and upper-case file names are tried, because file systems may be case
			// sensitive.
			String uniFile = dir + "arialuni.ttf";

			File theFile = getLocalFileNoException(uniFile);

			if (theFile.exists()) {
				m_arialuniFont = uniFile;
			} else {
				uniFile = dir + "ARIALUNI.TTF";
				theFile = getLocalFileNoException(uniFile);

				if (theFile.exists()) {
					m_arialuniFont = uniFile;
				}
			}
		}

		// The plain proportional font is searched only when the unicode one is missing, so
		// getDefaultFont falls back to it only then.
		if (m_arialuniFont == null) {
			String arial = dir + "arial.ttf";
			File arialFile = getLocalFileNoException(arial);

			if (arialFile.exists()) {
				m_arialFont = arial;
			} else {
				arial = dir + "ARIAL.TTF";
				arialFile = getLocalFileNoException(arial);

				if (arialFile.exists()) {
					m_arialFont = arial;
				}
			}
		}

		{
			// The monospaced font is searched in the same directory whatever the proportional
			// search found.
			String couriernew = dir + "cour.ttf";
			File couriernewFile = getLocalFileNoException(couriernew);

			if (couriernewFile.exists()) {
				m_couriernewFont = couriernew;
			} else {
				couriernew = dir + "COUR.TTF";
				couriernewFile = getLocalFileNoException(couriernew);

				if (couriernewFile.exists()) {
					m_couriernewFont = couriernew;
				}
			}
		}
	}

	public int getPWidth() {
		return super.getPWidth();
	}

	/**
	 * Two passes: pass 1 measures lines and cell widths, pass 2 draws.
	 */
	public int getNumberOfPasses() {
		return 2;
	}

	public boolean getReencodeCharacters() {
		return false;
	}

	public boolean getReencodeCharacterApos() {
		return false;
	}

	/**
	 * Clamps the line's column count to between half of PWidth and PWidth, forces PWidth for fixed
	 * columns or when stretch-text is off outside exact positioning, then derives the column width
	 * and opens a grid. Example: with PWidth 120, 40 columns become 60 and 150 become 120.
	 */
	protected void setNumberOfCharactersForTheCurrentLine(int a_number, String a_font, boolean a_justify) {
		super.setNumberOfCharactersForTheCurrentLine(a_number, a_font, a_justify);

		if (a_number < .5 * getPWidth()) {
			a_number = (int) (.5 * getPWidth());
		}

		if (a_number > getPWidth()) {
			a_number = getPWidth();
		}

		if (!useDynamicCols() || (m_usePWidth && !m_useExactPositioning)) {
			a_number = getPWidth();
		}

		// The document exists only from the first report header on; before that the column width
		// keeps the value set there.
		if (m_document != null) {
			m_charWidth = (m_pageSize.getWidth() - m_leftMargin - m_rightMargin) / a_number;
		}

		// In pass 1 a grid is built only for dynamic columns, where it serves to measure cell
		// widths.
		if (getPass() == 2 || useDynamicCols()) {
			createGrid(a_number, a_justify);
		}
	}

	/**
	 * Keeps the current grid while the column count matches and, outside exact positioning, the
	 * justify flag matches; otherwise it writes out the old grid and builds a new one. Because &&
	 * binds tighter than ||, a justify change alone never replaces the grid in exact positioning.
	 */
	private void createGrid(int a_number, boolean a_justify) {
		boolean changedGrid = m_grid == null || a_number != m_grid.getWidth()
				|| (a_justify != m_grid.getJustify()) && !m_useExactPositioning;

		if (changedGrid) {
			writeGrid();

			float[] widths = null;
			float fontSize = -1f;

			if (m_layoutStrategy == 1) {

				if (getPass() == 1 || getPass() == 2) {
					// Saved widths are keyed by column count and justify flag, e.g. "80true";
					// strategy 1 loads widths saved in pass 1 in both passes, strategy 3 loads in
					// pass 2 what pass 2 saved so far, strategy 2 loads none.
					widths = m_cellWidths.load("" + a_number + a_justify);
					fontSize = m_cellWidths.getFontSize(a_number);
				}
			} else if (m_layoutStrategy == 3) {
				if (getPass() == 2) {
					widths = m_cellWidths.load("" + a_number + a_justify);
					fontSize = m_cellWidths.getFontSize(a_number);
				}
			}

			// The font factor is capped at 3.5 before it becomes a point size; with a column 4.82
			// pt wide and factor 1.84 the size is about 8.87 pt.
			float fs = getFontSize();

			if (fs > FONT_SIZE_FACTOR_MAX) {
				fs = FONT_SIZE_FACTOR_MAX;
			}

			float originalFontSize = fs * m_charWidth;
			
			// Exact positioning uses the absolute grid constructor with page size and current y;
			// column count and saved widths play no part there.
			if (m_useExactPositioning) {
				m_grid = new Grid(m_document, m_pageSize.getWidth(), m_pageSize.getHeight(),
						m_leftMargin, m_rightMargin, m_lineColor, isBidi(), isMonospaced(), m_debug, fontSize, m_currentYPos);
			} else {
				m_grid = new Grid(m_document, a_number, m_charWidth, m_charHeight, m_pageSize.getWidth(),
						m_leftMargin, m_rightMargin, m_lineColor, isBidi(), useDynamicCols(), isMonospaced(), m_debug, widths,
						originalFontSize, fontSize, m_fontSizeFactor, a_justify);
			}
		}
	}

	/**
	 * Exact positioning never uses dynamic columns; otherwise the choice follows the font size
	 * factor compared with dynamic-factor.
	 */
	public boolean useDynamicCols() {
		if (m_useExactPositioning) {
			return false;
		}

		return getFontSize() >= m_dynamicFactor;
	}

	/**
	 * Border lines are queued on the grid only in pass 2, at the current line's y.
	 */
	protected void writeBorderCell(int a_x, int a_width, int a_borderType, Style a_style) throws IOException {
		if (getPass() == 1) {
			return;
		}

		m_grid.addLine(m_grid.new Line(a_x, m_currentYPos, a_width, a_borderType, a_style));
	}

	/**
	 * Upper bound for the font size factor when it becomes a point size; larger settings still
	 * count uncapped in useDynamicCols.
	 */
	private static final float FONT_SIZE_FACTOR_MAX = 3.5f;

	private float m_fontSizeFactor;

	private float m_dynamicFactor;

	/**
	 * Column threshold from the landscape property; writeReportHeader sets -1, which disables
	 * turning, when the report gives its own page size without a landscape property.
	 */
	private int m_landscape;

	/**
	 * True when stretch-text is no: lines then always use PWidth columns, except in exact
	 * positioning.
	 */
	private boolean m_usePWidth = false;
	
	/**
	 * Set from the report attribute ignoreSpecificPDFproperties; property lookups then skip the
	 * report-id-prefixed keys.
	 */
	private boolean m_ignoreSpecificProperties = false;

	private Grid m_grid;

	private CellWidths m_cellWidths;

	// 1, 2 or 3: how the cell widths are calculated and reused between the passes
	private int m_layoutStrategy;

	/**
	 * Loaded once by getProperties and then changed by property elements in the BML.
	 */
	private Properties m_properties;

	/**
	 * Path given by a pdfprops= option; when null or empty the PDF.properties beside the code is
	 * used.
	 */
	private String m_pdfPropertiesLocation;

	private float m_pageWidth;

	private float m_pageHeight;

	private PageSize m_pageSize;

	/**
	 * True when the report element has no pwidth attribute: elements are then placed by millimetre
	 * coordinates instead of character columns.
	 */
	private boolean m_useExactPositioning;

	/**
	 * Default font size factor and fallback for font-size-factor; it is public, static and not
	 * final, so a change reaches every later converter.
	 */
	public static float DEFAULT_FONT_SIZE_FACTOR = 1.84f;
	
	public float getFontSize() {
		return m_fontSizeFactor;
	}

	/**
	 * Background image of one layout, with whether its aspect ratio is kept.
	 */
	private class BackgroundImage {
		public String m_backgroundImage;
		public boolean m_preserveRatio = true;
	}

	private String m_backgroundImage;

	private HashMap<String, BackgroundImage> m_backgroundImages;

	/**
	 * Pass-1 line counts per layout id, used in pass 2 to size a layout's background image.
	 */
	private HashMap<String, Count> m_numberOfLinesPerLayout;

	private class Count {
		public int m_count = 0;
	}

	private Count m_currentCount;

	/**
	 * Page that receives grid output; it is flushed when the next page is added.
	 */
	private PdfPage m_currentPage;

	private NotoMapper m_notoMapper;

	/**
	 * Only the first signature cell of a conversion is drawn.
	 */
	private boolean m_signaturePrinted;

	/**
	 * Localised labels for the document title and the alt texts of images and barcodes; created
	 * together with the document.
	 */
	private Labels m_labels;

	/**
	 * From bound.barcodes; when on, a barcode whose aspect is wider than its box is rebuilt
	 * taller.
	 */
	private boolean m_boundBarCodes = true;
	
	/**
	 * Queues text on the current grid in pass 2, or in pass 1 when dynamic columns need it for
	 * measuring. The font is monospaced when the report or the style asks for it, and the style's
	 * bold, italic, underline and horizontal alignment override the defaults.
	 */
	private void showTextAligned(int align, String txt, int pos, float y, float rotation, BaseDirection runDirection,
			int width, String fontString, Style a_style) {

		if (getPass() == 2 || useDynamicCols()) {
			Grid.SizedFont font = null;

			if (isMonospaced() || a_style != null && a_style.getMonospace() != null && a_style.getMonospace()) {
				// getFont builds a new sized font on every call, so the style changes below stay
				// with this text block.
				font = getFont(fontString, true, a_style == null ? null : a_style.getForegroundColor(), txt);
			} else {
				font = getFont(fontString, false, a_style == null ? null : a_style.getForegroundColor(), txt);
			}

			if (a_style != null && a_style.getBold() != null) {
				font.setBold(a_style.getBold());
			}

			if (a_style != null && a_style.getItalic() != null) {
				font.setItalic(a_style.getItalic());
			}

			if (a_style != null && a_style.getUnderline() != null) {
				font.setUnderline(a_style.getUnderline());
			}

			if (a_style != null && a_style.getHAlign() != null) {
				align = a_style.getHAlign();
			}

			m_grid.addTextBlock(m_grid.new TextBlock(align, txt, font, pos, y, rotation, runDirection, width, fontString, a_style));
		}
	}

	/**
	 * Colour strings are parsed by java.awt.Color.decode, which accepts forms such as #RRGGBB or
	 * 0xRRGGBB.
	 */
	private Grid.SizedFont getFont(String fontString, boolean monospace, String fgColor, String txt) {
		Grid.SizedFont font = getFont(monospace, fontString, txt);

		if (fgColor != null) {
			font.setColor(new DeviceRgb(java.awt.Color.decode(fgColor)));
		}
		return font;
	}

	/**
	 * Draws one cell's text at the current y. For right-aligned proportional text split into
	 * spans, a trailing non-digit such as a minus sign goes into its own one-column slot right of
	 * the cell, so numbers line up whether they carry a sign or not.
	 */
	protected void writeTextCell(String a_text, int a_x, int a_width, int align, boolean a_splitUpTheTextInSpans,
			String a_font, Style a_style) throws IOException {

		if (a_text == null) {
			return;
		}

		// The HTML non-breaking space entity becomes a plain space.
		if (a_text.equals("&nbsp;")) {
			a_text = " ";
		}

		float y = m_currentYPos;

		boolean writeNegativeSignOnNumbersOnTheRight = false;

		boolean monospace = isMonospaced() || a_style != null && a_style.getMonospace() != null && a_style.getMonospace();

		if (a_splitUpTheTextInSpans && !monospace && align == TextCellLayout.RIGHT) {
			// In pass 2, when pass 1 found no signs, the split is skipped and every number keeps
			// its full width.
			if (getPass() == 2 && !m_negativeSignsArePresent) {
				writeNegativeSignOnNumbersOnTheRight = false;
			} else {
				String text = null;
				boolean signIsNotVisible = true;

				if (a_text.length() == 0) {
					text = a_text;
				} else {
					// Example: "123-" becomes "123" in a_width - 1 columns, with "-" drawn at
					// column a_x + a_width.
					char lastChar = a_text.charAt(a_text.length() - 1);
					signIsNotVisible = Character.isDigit(lastChar);

					if (signIsNotVisible) {
						text = a_text;
					} else {
						text = a_text.substring(0, a_text.length() - 1);
						m_negativeSignOnNumbersOnTheRight = "" + lastChar;
					}
				}

				a_text = text;
				// The width shrinks by one for every number, signed or not, so all numbers in the
				// column end at the same place.
				a_width--;

				if (!signIsNotVisible) {
					writeNegativeSignOnNumbersOnTheRight = true;
					m_negativeSignsArePresent = true;
				}
			}
		}

		BaseDirection runDirection = BaseDirection.LEFT_TO_RIGHT;

		// Bidi text swaps left and right alignment and runs right to left; centre stays. Both the
		// left and right branches below draw a detached sign, so it survives the swap.
		boolean bidiText = isBidi() || isRtlText(a_text) && isFirstTextOfCurrentLineRtl();

		if (bidiText) {
			if (align == TextCellLayout.LEFT) {
				align = TextCellLayout.RIGHT;
			} else if (align == TextCellLayout.RIGHT) {
				align = TextCellLayout.LEFT;
			}

			runDirection = BaseDirection.RIGHT_TO_LEFT;
		}

		if (align == TextCellLayout.LEFT) {
			showTextAligned(TextCellLayout.LEFT, a_text, a_x, y, 0, runDirection, a_width, a_font, a_style);

			if (writeNegativeSignOnNumbersOnTheRight) {
				showTextAligned(TextCellLayout.LEFT, m_negativeSignOnNumbersOnTheRight, a_x + a_width, y, 0,
						runDirection, 1, a_font, a_style);
			}
		} else if (align == TextCellLayout.CENTERED) {
			showTextAligned(TextCellLayout.CENTERED, a_text, a_x, y, 0, runDirection, a_width, a_font, a_style);
		} else if (align == TextCellLayout.RIGHT) {
			showTextAligned(TextCellLayout.RIGHT, a_text, a_x, y, 0, runDirection, a_width, a_font, a_style);

			if (writeNegativeSignOnNumbersOnTheRight) {
				showTextAligned(TextCellLayout.LEFT, m_negativeSignOnNumbersOnTheRight, a_x + a_width, y, 0,
						runDirection, 1, a_font, a_style);
			}
		}
	}
	 
	/**
	 * Resolves a font name to a file: a property named like the font wins if its file exists, then
	 * the default font; with no default, a file that does not exist is returned, which getBaseFont
	 * turns into a built-in font. The two missing names differ, so monospaced and proportional
	 * built-ins get separate cache entries.
	 */
	private File getFontFile(boolean a_monospace, String fontName, String a_txt) {
		String path = getProperty(getProperties(), fontName, null);
		
		if (path != null) {
			File file = getLocalFileNoException(path);
			
			if (file.exists()) {
				return file;
			}
		}
		
		path = getDefaultFont(a_monospace);
		
		if (path == null) {
			if (a_monospace) {
				return new File("some_non_existing_monospace_font_file");
			}
			
			return new File("some_non_existing_font_file");
		}
		
		File file = getLocalFileNoException(path);
		
		return file;
	}
	
	/**
	 * Returns the cached or newly built 12 pt base font for a font name: a missing file gives a
	 * built-in standard font, a directory gives a font provider, the default proportional file is
	 * used alone, and any other file is wrapped in a FallbackFontProvider with the default font's
	 * provider.
	 */
	private Grid.SizedFont getBaseFont(boolean a_monospace, String a_prop, String a_txt) {
		String fontName = getFontName(a_prop);
		
		File fontFile = getFontFile(a_monospace, fontName, a_txt);
		
		Grid.SizedFont baseFont = m_fonts.get(fontFile.getAbsolutePath());
		
		if (baseFont == null) {
			try {
				if (!fontFile.exists()) {
					PdfFont font;
				
					if (a_monospace) {
						font = PdfFontFactory.createFont("Courier");
					} else {
						font = PdfFontFactory.createFont("Helvetica");
					}
					
					baseFont = new Grid.SizedFont(font, 12f, false, a_monospace);
				} else  if (fontFile.isDirectory()) {
					FontProvider provider = null;
					// A directory holding NotoSans-Regular.ttf is served by one NotoMapper shared
					// for the conversion; other directories get a provider loaded with every font
					// they contain.
					File notoCheck = getLocalFileNoException(new File(fontFile, "NotoSans-Regular.ttf").getAbsolutePath());
					
					if (notoCheck.exists()) {
						if (m_notoMapper == null) {
							m_notoMapper = new NotoMapper(fontFile, m_debug);
						}
						
						provider = m_notoMapper;
					} else {
						provider = new FontProvider();
						provider.addDirectory(fontFile.getAbsolutePath());
					}
		
					
					baseFont = new Grid.SizedFont(provider, 12f, false, a_monospace);
				} else {
					PdfFont font = createFont(fontFile);
					
					File defaultFont = getLocalFileNoException(getDefaultFont(false));
					
					if (fontFile.getAbsolutePath().equals(defaultFont.getAbsolutePath())) {
						baseFont = new Grid.SizedFont(font, 12f, false, a_monospace);
					} else {
						// Recurses with a proportional lookup of "default.please"; unless a
						// property of that name exists, this resolves to the default font, takes
						// the branch above and ends the recursion.
						Grid.SizedFont defaultSizedFont = getBaseFont(false, "default.please", null);
						
						FontProvider provider = defaultSizedFont.getProvider();
						
						// A default font built from a single file has no provider, so it is
						// wrapped in one.
						if (provider == null) {
							provider = new SimpleFontProvider(defaultSizedFont.getFont());
						}
						
						
						FallbackFontProvider fallbackProvider = new FallbackFontProvider(font, provider);
					
						baseFont = new Grid.SizedFont(fallbackProvider, 12f, false, a_monospace);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException("Cannot create the font: " + fontFile.getAbsolutePath(), e);
			}
			
			// Cached under the file path, which includes the paths of the missing files.
			m_fonts.put(fontFile.getAbsolutePath(), baseFont);
		}
		
		return baseFont;		
	}

	
	/**
	 * Embeds the font (third argument true) with Identity-H encoding.
	 */
	private PdfFont createFont(File fontFile) throws IOException {
		PdfFont font = PdfFontFactory.createFont(fontFile.getAbsolutePath(), getITextEncoding(), true);
		
		return font;
	}

	/**
	 * Takes the point size out of the font string and the spaces out of its name, then sizes the
	 * base font: an explicit size such as "(10 pt)" is used as is and marked fixed, otherwise the
	 * size follows the column width.
	 */
	private Grid.SizedFont getFont(boolean a_monospace, String a_font, String a_txt) {
	
		String fontName = getFontName(a_font);
		float fontSizeInPt = getFontSizeInPt(a_font);
		
		a_font = fontName.replaceAll(" ", "");
		
		Grid.SizedFont baseFont = getBaseFont(a_monospace, a_font, a_txt);
		
		if (fontSizeInPt < 0) {
			float fontSize = getFontSize();

			if (fontSize > FONT_SIZE_FACTOR_MAX) {
				fontSize = FONT_SIZE_FACTOR_MAX;
			}

			// Example: a factor of 5 is capped to 3.5, which with a 4 pt column gives 14 pt.
			fontSizeInPt = fontSize * m_charWidth;
		
			Grid.SizedFont font = new Grid.SizedFont(baseFont, fontSizeInPt, false, a_monospace);
		
			return font;
		}
		
		{
			Grid.SizedFont font = new Grid.SizedFont(baseFont, fontSizeInPt, true, a_monospace);
			
			return font;
		}
	}

	/**
	 * Drops the size part: in "debug (10 pt)" the '(' is at index 6 and the name is the first five
	 * characters, "debug"; the character just before '(' is cut off along with the size.
	 */
	private String getFontName(String a_font) {
		if (getFontSizeInPt(a_font) < 0) {
			return a_font;
		}
		
		int index = a_font.indexOf('(');
		
		return a_font.substring(0, index - 1).trim();
	}

	/**
	 * Reads a size written as "(<number> pt)", with one space and the unit pt in any case; any
	 * other form, a missing bracket or an unparsable number gives -1, meaning no explicit size.
	 */
	private float getFontSizeInPt(String a_font) {
		int index = a_font.indexOf('(');
		
		if (index == -1) {
			return -1;
		}
		
		a_font = a_font.substring(index + 1);
		index = a_font.indexOf(')');

		if (index == -1) {
			return -1;
		}
		
		a_font = a_font.substring(0, index);
		
		String[] size = a_font.split(" ");
	
		if (size.length != 2) {
			return -1;
		}
		
		if (!size[1].toLowerCase().equals("pt")) {
			return -1;
		}
		
		try {
			return Float.parseFloat(size[0]);
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Barcodes are drawn only in pass 2; their size comes from the barcode, not from a_width.
	 */
	protected void writeBarcode(int a_x, int a_width, BarCode a_barcode, String a_font, Style a_style) throws IOException {
		if (getPass() < 2) {
			return;
		}

		writeBarcodeJ4L(a_x, a_barcode, a_font, a_style);
	}

	/**
	 * Queues an image block in pass 2 only: the first signature cell gets a block with no image
	 * that carries its id, SVG markup is converted in memory, and a file path is loaded once,
	 * cached by its path string and given alt text of a label plus the file name. Any failure is
	 * rethrown unchecked.
	 */
	protected void writeImage(int a_x, int a_width, int a_height, String a_filePathOrSvg, int a_align, int a_valign,
			Style a_style, String a_signatureId, boolean a_isSvg, boolean a_isBackgroundImage) {

		if (getPass() < 2) {
			return;
		}

		try {
			if (a_signatureId != null && !m_signaturePrinted) {
				m_signaturePrinted = true;
				
				m_grid.addImage(m_grid.new ImageBlock(a_x, m_currentYPos, a_width, a_height, null, false, false, a_align, a_valign, a_style, a_signatureId), a_isBackgroundImage);
			
				return;
			}
			
			if (a_isSvg) {
				ByteArrayInputStream bis = new ByteArrayInputStream(a_filePathOrSvg.getBytes("UTF-8"));
			    Image image = SvgConverter.convertToImage(bis, m_document.getPdfDocument());
			    
				m_grid.addImage(m_grid.new ImageBlock(a_x, m_currentYPos, a_width, a_height, image, false, false, a_align, a_valign, a_style, null), a_isBackgroundImage);
			
				return;					
			}

			// A blank path draws nothing.
			if (!a_filePathOrSvg.trim().isEmpty()) {
				Image image = m_imageCache.get(a_filePathOrSvg);
				
				if (image == null) {
					File file = getLocalFile(a_filePathOrSvg);
					
					ImageData data = ImageDataFactory.create(file.getAbsolutePath());
					
					image = new Image(data);
					
					String label = m_labels.getLabel("image.filename");
				    
					image.getAccessibilityProperties().setAlternateDescription(label + " " + file.getName());
					
					m_imageCache.put(a_filePathOrSvg, image);
				}
				
				m_grid.addImage(m_grid.new ImageBlock(a_x, m_currentYPos, a_width, a_height, image, false, false, a_align, a_valign, a_style, a_signatureId), a_isBackgroundImage);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Images keyed by the exact path string from the BML.
	 */
	private HashMap<String, Image> m_imageCache = new HashMap< String, Image>();

	/**
	 * pagewidth and pageheight attributes of the report element; writeReportHeader applies them
	 * over the page-size properties.
	 */
	private String m_pageWidthAsReportAttribute;

	private String m_pageHeightAsReportAttribute;

	private BarcodeImage.Cache m_barcodeCache = new BarcodeImage.Cache();
	
	private static final Logger logger = Logger.getLogger(BML2PDF.class.getName());
	
	/**
	 * Renders a barcode to a raster image and queues it at the current y with alt text; the image
	 * fills the cell height unless the generator rotated it, and the extend-barcodes=yes setting
	 * is passed to the block. A type with no mapping writes a text note instead.
	 */
	protected void writeBarcodeJ4L(int a_x, BarCode a_barcode, String a_font, Style a_style) throws IOException {
		if (a_barcode == null) {
			return;
		}

		if (a_barcode.getValue() == null || a_barcode.getValue().isEmpty()) {
			return;
		}

		float y = m_currentYPos;
		
		String barCodeType = getBarcodeType(a_barcode);
		
		if (barCodeType != null) {
			Properties props = getProperties();
			
			BufferedImage bi = getBufferedImage(a_barcode, barCodeType);
			
			if (bi != null) {
				ImageData data = ImageDataFactory.create(bi, null);
				
				Image image = new Image(data);
				
				String label = m_labels.getLabel("barcode.value");
				
				image.getAccessibilityProperties().setAlternateDescription(label + " " + a_barcode.getValue());
				
				boolean fillHeight = !a_barcode.isRotated();
				
				Grid.ImageBlock imageBlock = m_grid.new ImageBlock(a_x, y, a_barcode.getWidth(),
						a_barcode.getHeight(), image, fillHeight,
						"yes".equals(getProperty(props, "extend-barcodes", "no")),
						0, 0, a_style, null);

				m_grid.addImage(imageBlock, false);
			}
		} else {
			// Unsupported types show a 30-column text cell naming the numeric type.
			writeTextCell("Unsupported bar code: " + a_barcode.getType(), a_x, 30, 0, false, "", null);
		}
	}

	/**
	 * Maps the numeric BML barcode type to a generator type name; an explicit J4L type wins. Types
	 * 9 and 14 both map to BAR39 and 29 to 31 to POSTNET; null marks an unsupported type.
	 */
	private String getBarcodeType(BarCode a_barcode) {
		String barCodeType = null;
		
		if (a_barcode.getJ4LType() != null) {
			barCodeType = a_barcode.getJ4LType();
		} else	if (a_barcode.getType() == 1) {
			barCodeType = "EAN13";
		} else if (a_barcode.getType() == 2) {
			barCodeType = "EAN8";
		} else if (a_barcode.getType() == 5) {
			barCodeType = "UPCA";
		} else if (a_barcode.getType() == 6) {
			barCodeType = "UPCE";
		} else if (a_barcode.getType() == 7) {
			barCodeType = "INTERLEAVED25";
		} else if (a_barcode.getType() == 9) {
			barCodeType = "BAR39";
		} else if (a_barcode.getType() == 10) {
			barCodeType = "CODE128";
		} else if (a_barcode.getType() == 11) {
			barCodeType = "EAN128"; 
		} else if (a_barcode.getType() == 14) {
			barCodeType = "BAR39";
		} else if (a_barcode.getType() == 16) {
			barCodeType = "CODE11";
		} else if (a_barcode.getType() == 17) {
			barCodeType = "CODABAR";
		} else if (a_barcode.getType() == 19) {
			barCodeType = "BAR39EXT";
		} else if (a_barcode.getType() == 29
				|| a_barcode.getType() == 30
				|| a_barcode.getType() == 31) {
			barCodeType = "POSTNET";
		} else if (a_barcode.getType() == 37) {
			barCodeType = "CODE93";
		} else if (a_barcode.getType() == 38) {
			barCodeType = "CODE93EXT";
		} else if (a_barcode.getType() == 1003) {
			barCodeType = "PDF417";
		} else if (a_barcode.getType() == 1004) {
			barCodeType = "AZTECCODE";
		} else if (a_barcode.getType() == 1005) {
			barCodeType = "DATAMATRIX";
		} else if (a_barcode.getType() == 1010) {
			barCodeType = "QRCODE";
		}
		// all other types are not supported
		return barCodeType;
	}

	/**
	 * Finishes the current grid and drops it. With dynamic columns, pass 1 only measures, storing
	 * widths and font size under strategy 1, while pass 2 measures as the strategy says and then
	 * draws; fixed columns draw at once in pass 2. In pass 1 without dynamic columns nothing
	 * happens and the grid is kept.
	 */
	private void writeGrid() {
		if (getPass() == 2 || useDynamicCols()) {

			if (m_grid != null) {
				if (useDynamicCols()) {
					if (getPass() == 1) {
						if (m_layoutStrategy == 1) {
							m_grid.calculateCellDimensions(null);
							m_cellWidths.save("" + m_grid.getWidth() + m_grid.getJustify(), m_grid.getCellWidths());
							m_cellWidths.setFontSize("" + m_grid.getWidth() + m_grid.getJustify(), m_grid.getFontSize());
						}
					} else { // pass = 2
						if (m_layoutStrategy == 2) {
							m_grid.calculateCellDimensions(null);
						} else if (m_layoutStrategy == 3) {
							m_grid.calculateCellDimensions(null);
							m_cellWidths.save("" + m_grid.getWidth() + m_grid.getJustify(), m_grid.getCellWidths());
							m_cellWidths.setFontSize("" + m_grid.getWidth() + m_grid.getJustify(), m_grid.getFontSize());
						}

						PdfCanvas canvas = new PdfCanvas(m_currentPage);
						
						m_grid.write(canvas, false);
					}
				} else {
					PdfCanvas canvas = new PdfCanvas(m_currentPage);
					
					m_grid.write(canvas, true);
				}
			}

			m_grid = null;
		}
	}

	/**
	 * Turns a portrait page to landscape when the report is at least m_landscape columns wide,
	 * e.g. 21 x 29.7 cm with 150 columns becomes 29.7 x 21; a threshold of 0 or less never turns
	 * it.
	 */
	protected void checkPageSize() {
		if (m_landscape > 0 && getPWidth() >= m_landscape && m_pageWidth < m_pageHeight) {
			float w = m_pageWidth;
			float h = m_pageHeight;

			m_pageWidth = h;
			m_pageHeight = w;
		}
	}

	/**
	 * Page size in points from centimetres: 21 cm gives 595.28 pt and 29.7 cm gives 841.89 pt.
	 */
	protected void createPageSize() {
		float w = convertCmToDocPix(m_pageWidth);
		float h = convertCmToDocPix(m_pageHeight);

		Rectangle rect = new Rectangle(w, h);

		PageSize pageSize = new PageSize(rect);

		m_pageSize = pageSize;
	}

	/**
	 * Starts a page; the pending grid is written first so its content lands on the old page. Pass
	 * 1 only resets the line counters; pass 2 flushes the previous page, adds a new one, resets y
	 * and draws the report background image over the area inside the margins.
	 */
	protected void writePageHeader() throws IOException {
		writeGrid();

		if (getPass() == 1) {
			m_linesPerPage = 0;
			m_doPageBreaksMySelf = false;

			return;
		}

		m_lineNr = 0;

		// Flushing writes out the finished page and frees its content; it cannot be changed
		// afterwards.
		if (m_currentPage != null) {
			m_currentPage.flush(true);
		}

		m_currentPage = m_document.getPdfDocument().addNewPage(m_pageSize);

		startYPos();

		if (getPass() == 2 && !m_backgroundImage.isEmpty()) {
			// A full-width grid is opened so the background image has a grid to be queued on.
			createGrid(getPWidth(), true);

			m_grid.setCurrentYPos(m_currentYPos);

			Style style = new Style();

			ExactPosData data = new ExactPosData(0, 0, convertCmToDocPix(m_pageWidth) - m_leftMargin - m_rightMargin,
					convertCmToDocPix(m_pageHeight) - m_topMargin - m_bottomMargin, -1, 1, 0);

			style.setExactPosData(data);
			style.setPreserveRatio(
					parseBoolean(getProperty(getProperties(), "backgroundImagePreserveRatio", "true"), true));

			writeImage(-1, -1, -1, m_backgroundImage, 1, 1, style, null, false, true);
		}
	}

	/**
	 * Builds the PDF document and the layout document at the configured page size and records the
	 * converter version; both positioning modes compute the same size.
	 */
	protected Document createDocument(PdfWriter a_writer) {
		float w;
		float h;

		if (m_useExactPositioning) {
			w = convertCmToDocPix(m_pageWidth);
			h = convertCmToDocPix(m_pageHeight);
		} else {
			w = convertCmToDocPix(m_pageWidth);
			h = convertCmToDocPix(m_pageHeight);
		}

		Rectangle rect = new Rectangle(w, h);

		PdfDocument pdfdoc = new PdfDocument(a_writer);

		setMoreInfo(pdfdoc);

		return new Document(pdfdoc, new PageSize(rect));
	}

	/**
	 * Stores the converter version as a custom document info entry named Converter-Version.
	 */
	private void setMoreInfo(PdfDocument document) {
		Map<String, String> version = new HashMap<String, String>();

		version.put("Converter-Version", getConverterVersion());

		document.getDocumentInfo().setMoreInfo(version);
	}

	/**
	 * Returns the value of version from /bml.version.properties on the classpath.
	 */
	private String getConverterVersion() {
		Map<String, String> properties = new HashMap<String, String>();

		IOUtils.read(getClass().getResourceAsStream("/bml.version.properties"), properties);

		return properties.get("version");
	}

	/**
	 * Float variant: a missing, blank or unparsable value gives the default.
	 */
	private float getProperty(Properties a_props, String a_prop, float a_value) {
		try {
			String v = getProperty(a_props, a_prop, "" + a_value);

			if (v == null || v.equals("")) {
				return a_value;
			}

			return Float.parseFloat(v);
		} catch (Exception x) {
			return a_value;
		}
	}

	/**
	 * Looks up "<reportId>.<prop>" first unless specific properties are ignored, then the plain
	 * key; the value is trimmed and blank means the default. Example: id ab1234 with left-margin
	 * tries ab1234.left-margin, then left-margin. Any exception, such as null properties, also
	 * gives the default.
	 */
	private String getProperty(Properties a_props, String a_prop, String a_value) {
		try {
			String v = null;
			
			if (!m_ignoreSpecificProperties) {
				v = a_props.getProperty(m_reportId + "." + a_prop);
			}
			
			if (v == null) {
				v = a_props.getProperty(a_prop);
			}
			
			if (v != null) {
				v = v.trim();
			}

			if (v == null || v.equals("")) {
				return a_value;
			}

			return v;
		} catch (Exception x) {
			return a_value;
		}
	}

	/**
	 * ttf-font-path, or null when unset, blank or unreadable.
	 */
	private String getFontPath() {
		try {
			Properties props = getProperties();

			if (props == null) {
				return null;
			}

			String fontPath = getProperty(props, "ttf-font-path", "");

			if ("".equals(fontPath)) {
				return null;
			}

			return fontPath;
		} catch (Exception x) {
			return null;
		}
	}

	/**
	 * Loads the properties once and caches them: from the pdfprops location, which must exist, or
	 * else from PDF.properties beside the code source. Load errors are rethrown unchecked.
	 */
	public Properties getProperties() {
		try {
			if (m_properties == null) {
				if (m_pdfPropertiesLocation != null && !m_pdfPropertiesLocation.isEmpty()) {
					File file = getLocalFile(m_pdfPropertiesLocation);

					if (!file.exists()) {
						throw new RuntimeException("Cannot load PDF.properties: " + m_pdfPropertiesLocation);
					}

					Properties props = getPropertiesForFile(file);

					m_properties = props;

					return props;
				} else {
					Properties props = getPDFProperties();

					m_properties = props;

					return props;
				}

			} else {
				return m_properties;
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot load PDF.properties", e);
		}
	}

	/**
	 * Resolves PDF.properties relative to the code source location, a jar or class directory; any
	 * failure gives empty properties.
	 */
	private Properties getPDFProperties() throws IOException {
		CodeSource src = BML2PDF.class.getProtectionDomain().getCodeSource();

		if (src != null) {
			try {
				URL url = new URL(src.getLocation(), "PDF.properties");

				File file = getLocalFile(url.toURI().getPath());

				return getPropertiesForFile(file);
			} catch (Exception e) {
			}
		}

		return new Properties();
	}

	/**
	 * Renders one barcode outside a conversion; the properties location is stored first so that
	 * getProperties can read it. Unsupported types give null.
	 */
	public BufferedImage getBarcodeImage(BarCode a_barcode, String a_pdfPropertiesLocation) {
		m_pdfPropertiesLocation = a_pdfPropertiesLocation;

		BufferedImage bi = null;
		
		String barCodeType = getBarcodeType(a_barcode);

		if (barCodeType != null) {
			bi = getBufferedImage(a_barcode, barCodeType);
		}

		return bi;
	}

	/**
	 * Builds the barcode image with options from four levels: the BARCODE property, the property
	 * named after the type, the report-specific type property, and the barcode's own options.
	 */
	private BufferedImage getBufferedImage(BarCode a_barcode, String barCodeType) {
		BufferedImage bi = null;
		
		Properties props = getProperties();

		String parameters1 = getProperty(props, "BARCODE", "");
		
		String reportId = m_reportId;
		
		// The report id is cleared so the type lookup does not pick up the report-specific key
		// first; that key becomes the separate third level, and the id is restored afterwards.
		m_reportId = null;
		
		String parameters2 = getProperty(props, barCodeType, "");

		String parameters3 = null;
		
		if (reportId != null) { 
			String prop = reportId + "." + barCodeType;
			
			if (props != null && props.containsKey(prop)) {
				parameters3 = getProperty(props, prop, "");
			}
		}
		
		m_reportId = reportId;
		
		String parameters4 = a_barcode.getOptions();

		BarcodeImage barcodeImage = new BarcodeImage(barCodeType, a_barcode.getValue(), parameters1, parameters2, parameters3,
				parameters4);
		
		barcodeImage.setCache(m_barcodeCache);
		
		int height = a_barcode.getHeight();
		int width = a_barcode.getWidth();

		// In exact mode the size in millimetres becomes units of a fixed 3 x 8 pt cell: 30 mm is
		// 85.04 pt, giving width 28.
		if (useExactPosition()) {
			// fixed character size for exact positioning
			float charWidth = 3;
			float charHeight = 8;
		
			height = (int) (convertMmToDocPix(height) / charHeight);
			width = (int) (convertMmToDocPix(width) / charWidth);
		}

		bi = barcodeImage == null ? null : barcodeImage.getBarcodeImage(width, height, 1.0);

		if (barcodeImage != null && bi != null) {
			a_barcode.setRotated(barcodeImage.isRotated());

			if (!a_barcode.isRotated()) {
				double charWidth = 1.0;
				double charHeight = 2.8;
				
				// ratio1 is the box's aspect ratio, counting a row as 2.8 times as high as a
				// column outside exact mode; ratio2 is the image's.
				double ratio1 = useExactPosition() ? (double) a_barcode.getWidth() / a_barcode.getHeight()
						: a_barcode.getWidth() * charWidth / (charHeight * a_barcode.getHeight());

				double ratio2 = bi.getWidth() / (1.0 * bi.getHeight());

				// An image wider in aspect than its box is rebuilt taller by ratio2 / ratio1: a 20
				// x 2 box has ratio 3.57, so an image with ratio 5 gives factor 1.4 and height
				// round(2.8) = 3.
				if (ratio2 > ratio1 && m_boundBarCodes) {
					double factor = ratio2 / ratio1;

					height = (int) Math.round(height * factor);

					bi = barcodeImage.getBarcodeImage(width, height, factor);
				}
			}
		}
		
		return bi;
	}

	/**
	 * Reads a properties file; a missing file gives empty properties and a read error is rethrown
	 * unchecked.
	 */
	private static Properties getPropertiesForFile(File file) {
		try {
			if (file.exists()) {
				try (FileInputStream fis = new FileInputStream(file)) {
					Properties props = new Properties();

					props.load(fis);

					return props;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot load PDF.properties", e);
		}

		return new Properties();
	}

	/**
	 * Accepts yes/no and true/false in any case; anything else, or null, gives the default.
	 */
	private boolean parseBoolean(String b, boolean def) {
		if (b == null) {
			return def;
		}

		if (b.equalsIgnoreCase("no")) {
			return false;
		} else if (b.equalsIgnoreCase("false")) {
			return false;
		} else if (b.equalsIgnoreCase("yes")) {
			return true;
		} else if (b.equalsIgnoreCase("true")) {
			return true;
		}

		return def;
	}

	/**
	 * The BML read here names no report language, so the default one applies.
	 */
	protected void writeReportHeader(String a_reportTitle) throws IOException {
		writeReportHeader(a_reportTitle, null);
	}

	/**
	 * Runs at the start of each pass: finds the fonts, creates the tagged PDF once with language,
	 * title and display-title preference, then reads page size, margins, line colour and layout
	 * settings and derives column width and line height.
	 */
	protected void writeReportHeader(String a_reportTitle, String a_reportLanguage) throws IOException {
		
		tryToFindArialFonts();
		
		try {
			if (m_document == null) {
				m_labels = new Labels(LanguageToLCConverter.getLocale(a_reportLanguage));
				
				if (a_reportTitle == null) {
					a_reportTitle = m_labels.getLabel("report.title");
				}
				
				// PDF/UA metadata on the writer, together with tagging, the document language and
				// the displayed title below, makes the output an accessible PDF.
				m_pdfWriter = new PdfWriter(m_pdfFileName, new WriterProperties().addUAXmpMetadata());
				
				m_document = createDocument(m_pdfWriter);

				m_document.getPdfDocument().setTagged();
				m_document.getPdfDocument().getCatalog().setLang(new PdfString(LanguageToLCConverter.getLC(a_reportLanguage)));
				m_document.getPdfDocument().getCatalog().setViewerPreferences(new PdfViewerPreferences().setDisplayDocTitle(true));
				
				m_document.getPdfDocument().getDocumentInfo().setTitle(a_reportTitle);
			}

			if (m_notoMapper != null) {
				m_notoMapper.setReportLanguage(a_reportLanguage);
			}
			
			String pw = m_pageWidthAsReportAttribute;
			String ph = m_pageHeightAsReportAttribute;

			Properties props = getProperties();

			m_pageWidth = getProperty(props, "page-width", 21f);
			m_pageHeight = getProperty(props, "page-height", 29.7f);
			m_landscape = (int) getProperty(props, "landscape", 150f);
			
			m_usePWidth = "no".equalsIgnoreCase(getProperty(props, "stretch-text", "yes"));
			
			// Report attributes override the page-size properties, and a report size without a
			// landscape property disables turning to landscape. In exact mode the attributes are
			// millimetres and are scaled to centimetres.
			if (pw != null && !pw.isEmpty()) {
				m_pageWidth = Float.parseFloat(pw);
				m_pageHeight = Float.parseFloat(ph);

				if (props.getProperty("landscape") == null) {
					m_landscape = -1;
				}

				if (m_useExactPositioning) {
					m_pageWidth *= .1f;
					m_pageHeight *= .1f;
				}
			}

			// Cleared so the size is rebuilt from the width and height, which may have been
			// turned.
			m_pageSize = null;

			checkPageSize();

			createPageSize();

			if (getPass() == 1) {
				m_linesPerPage = 0;
				m_doPageBreaksMySelf = false;
			}

			float left = 2;
			float right = 2;
			float top = 1.5f;
			float bottom = 1.5f;
			int r = 192;
			int g = 192;
			int b = 192;

			// In exact mode margin defaults and properties are in millimetres: the defaults are
			// scaled up before the lookup and the results back to centimetres.
			if (m_useExactPositioning) {
				left = 10 * left;
				right = 10 * right;
				top = 10 * top;
				bottom = 10 * bottom;
			}

			left = getProperty(props, "left-margin", left);
			right = getProperty(props, "right-margin", right);
			top = getProperty(props, "top-margin", top);
			bottom = getProperty(props, "bottom-margin", bottom);

			if (m_useExactPositioning) {
				left = .1f * left;
				right = .1f * right;
				top = .1f * top;
				bottom = .1f * bottom;
			}

			r = (int) getProperty(props, "line-color-r", r);
			g = (int) getProperty(props, "line-color-g", g);
			b = (int) getProperty(props, "line-color-b", b);

			m_debug = "yes".equalsIgnoreCase(getProperty(props, "debug", "no"));
			m_debugShowProps = "yes".equalsIgnoreCase(getProperty(props, "debug.show.properties", "no"));

			m_fontSizeFactor = getProperty(props, "font-size-factor", DEFAULT_FONT_SIZE_FACTOR);
			m_dynamicFactor = getProperty(props, "dynamic-factor", 1.6f);
			// Strategies outside 1 to 3, including a value that parsed to 0, fall back to 1.
			m_layoutStrategy = (int) getProperty(props, "layout-strategy", 1f);
			
			if (m_layoutStrategy < 1 || m_layoutStrategy > 3) {
				m_layoutStrategy = 1;
			}

			m_backgroundImage = getProperty(props, "backgroundImage", "");
			
			m_boundBarCodes = "yes".equalsIgnoreCase(getProperty(props, "bound.barcodes", "yes"));
			
			m_lineColor = new DeviceRgb(r, g, b);
			// Margins in points, scaled by page points per centimetre: 2 cm on a 21 cm page gives
			// 595.28 * 2 / 21 = 56.69 pt.
			m_leftMargin = m_pageSize.getWidth() * left / m_pageWidth;
			m_rightMargin = m_pageSize.getWidth() * right / m_pageWidth;
			m_topMargin = m_pageSize.getHeight() * top / m_pageHeight;
			m_bottomMargin = m_pageSize.getHeight() * bottom / m_pageHeight;

			m_charWidth = (m_pageSize.getWidth() - m_leftMargin - m_rightMargin) / getPWidth();

			// In pass 1 no page has been counted yet, so the max is 0 and the float division gives
			// infinity, meaning no cap; in pass 2 it caps the line height so the tallest page
			// fits.
			float min = (m_pageSize.getHeight() - m_topMargin - m_bottomMargin) / m_linesPerPageMax;

			// Example: 481.9 pt of usable width over 100 columns gives 4.82 pt columns and 14.46
			// pt lines; 60 lines on 756.85 pt of usable height cap that at 12.61 pt.
			m_charHeight = 3f * m_charWidth;

			if (m_charHeight > min) {
				m_charHeight = min;
			}

			// Lines flatter than 1.5 columns are raised to 2 columns high, and the converter then
			// breaks pages itself at the number of such lines that fit, less 2.
			if (m_charHeight < 1.5f * m_charWidth) {
				m_charHeight = 2f * m_charWidth;
				m_linesPerPageMax = (int) ((m_pageSize.getHeight() - m_topMargin - m_bottomMargin) / m_charHeight) - 2;
				m_doPageBreaksMySelf = true;
			}

			startYPos();

			// With debug and debug.show.properties on, pass 1 writes a diagnostic listing into the
			// document: properties, settings, font paths, sample text, memory and JVM arguments.
			if (m_debug && getPass() == 1 && m_debugShowProps) {
				writeDebugText("Contents of PDF.properties:", true);
				writeDebugText("");

				if (props != null) {
					for (String name : props.stringPropertyNames()) {
						String value = props.getProperty(name);

						value = value.replaceAll(" ", "_");

						String s = name + ": " + value;

						writeDebugText(s);
					}
				} else {
					writeDebugText("None");
				}

				writeDebugText("");

				writeDebugText("Other properties:", true);
				writeDebugText("");
				writeDebugText("Font size factor: " + getFontSize());
				writeDebugText("Font size factor max: " + FONT_SIZE_FACTOR_MAX);
				writeDebugText("");
				writeDebugText("Converter version: " + getConverterVersion());
				writeDebugText("");
				writeDebugText("Location of PDF.properties:", true);
				writeDebugText("");

				if (m_pdfPropertiesLocation != null) {
					writeDebugText(m_pdfPropertiesLocation);
				} else {
					CodeSource src = BML2PDF.class.getProtectionDomain().getCodeSource();

					if (src != null) {
						URL url = new URL(src.getLocation(), "PDF.properties");

						writeDebugText(url.getFile());
					}
				}

				writeDebugText("");
				writeDebugText("Font paths:", true);
				writeDebugText("");
				writeDebugText("Default proportional font: " + m_arialuniFont);
				writeDebugText("Default fixed font: " + m_couriernewFont);
				writeDebugText("");
				writeDebugText("Chinese sample text:", true);
				writeDebugText("");
				writeDebugText("These are the protagonists in 'Hero', a movie by Zhang Yimou:");
				writeDebugText("      \u7121\u540d (Nameless), \u6b98\u528d (Broken Sword), ");
				writeDebugText("      \u98db\u96ea (Flying Snow), \u5982\u6708 (Moon), ");
				writeDebugText("      \u79e6\u738b (the King) and \u9577\u7a7a (Sky).");
				writeDebugText("");
				writeDebugText("Some Java properties:", true);
				writeDebugText("");
				writeDebugText("free memory (inital): " + (m_free / (1024 * 1024)) + "m");
				writeDebugText("total memory (initial): " + (m_total / (1024 * 1024)) + "m");
				writeDebugText("max memory (initial): " + (m_max / (1024 * 1024)) + "m");
				writeDebugText("free memory: " + (Runtime.getRuntime().freeMemory() / (1024 * 1024)) + "m");
				writeDebugText("total memory: " + (Runtime.getRuntime().totalMemory() / (1024 * 1024)) + "m");
				writeDebugText("max memory: " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "m");
				
				if (m_notoMapper != null) {
					for (int i = 0; i < m_notoMapper.getDebugLines().size(); i++) {
						writeDebugText(m_notoMapper.getDebugLines().get(i));
					}
				}
				
				List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();

				for (int i = 0; i < args.size(); i++) {
					writeDebugText("vm arg " + i + ": " + args.get(i));
				}
			}

		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	private void writeDebugText(String txt) throws IOException {
		writeDebugText(txt, false);
	}

	/**
	 * Writes one debug paragraph in a 10 pt font named debug; a value naming an existing path is
	 * shortened to its file name, an empty line gets a 15 pt top margin, and headers are bold and
	 * underlined.
	 */
	private void writeDebugText(String txt, boolean header) throws IOException {
		int index = txt.indexOf(": ");

		String name = index == -1 ? "" : txt.substring(0, index);
		// The value keeps its leading space, so the rebuilt line still reads "name: value".
		String value = index == -1 ? txt : txt.substring(index + 1, txt.length());

		File file = new File(value.trim());

		if (file.exists()) {
			value = " <some path>/" + file.getName();
		}

		if (index == -1) {
			txt = value;
		} else {
			txt = name + ":" + value;
		}

		int margin = 0;

		if (txt == null || txt.contentEquals("")) {
			margin = 15;
		}

		Grid.SizedFont font = getFont(false, "debug (10 pt)", txt);

		if (header) {
			font.setBold(true);
			font.setUnderline(true);
		}

		PDFTextWrap.TabStopParagraph p = new PDFTextWrap.TabStopParagraph(txt, font);
		p.setMarginTop(margin);
		p.setMarginBottom(0);

		m_document.add(p);
	}

	/**
	 * Pass 1 counts the line for its page; pass 2 numbers it, starts a page when the converter
	 * breaks pages itself and the page is full, and moves y to a fixed row offset, in millimetres
	 * from the page top, when one is set.
	 */
	protected void writeStartOfNewLine() throws IOException {
		if (getPass() == 1) {
			m_linesPerPage++;
			return;
		}

		m_lineNr++;

		if (!m_useExactPositioning && m_doPageBreaksMySelf && (m_lineNr >= m_linesPerPageMax)) {
			writePageHeader();
		}

		if (getRowFixedOffset() >= 0f) {
			m_currentYPos = m_pageSize.getHeight() - convertMmToDocPix(getRowFixedOffset());
			
			if (m_grid != null) {
				m_grid.setCurrentYPos(m_currentYPos);
			}
		}
	}

	/**
	 * An empty line is counted in pass 1 and moves y down one line in pass 2.
	 */
	protected void writeEmptyLine() throws IOException {
		if (getPass() == 1) {
			m_linesPerPage++;
			return;
		}

		m_lineNr++;

		if (!m_useExactPositioning && m_doPageBreaksMySelf && (m_lineNr >= m_linesPerPageMax)) {

		}

		calcYPos();
	}

	/**
	 * In pass 1 records the tallest page so far; pass 2 does nothing here.
	 */
	protected void writePageBreakIfNeeded() throws IOException {
		if (getPass() == 1) {
			if (m_linesPerPage > m_linesPerPageMax) {
				m_linesPerPageMax = m_linesPerPage;
			}

			return;
		}
	}

	/**
	 * Records the last page's line count and writes the final grid.
	 */
	protected void writeReportEnd() throws IOException {
		if (getPass() == 1) {
			if (m_linesPerPage > m_linesPerPageMax) {
				m_linesPerPageMax = m_linesPerPage;
			}
		}

		writeGrid();
	}

	/**
	 * Moves to the next line only in pass 2; pass 1 does not track y.
	 */
	protected void writeEndOfLine() throws IOException {
		if (getPass() == 1) {
			return;
		}

		calcYPos();
	}

	/**
	 * Exact mode steps down by the row height in millimetres, character mode by the line height;
	 * the grid follows so that blocks queued next use the new y.
	 */
	private void calcYPos() {
		if (m_useExactPositioning) {
			float rowHeight = getRowHeight();
			float rowHeightInDocPix = convertMmToDocPix(rowHeight);

			m_currentYPos -= rowHeightInDocPix;
		} else {
			m_currentYPos -= m_charHeight;
		}

		if (m_grid != null) {
			m_grid.setCurrentYPos(m_currentYPos);
		}
	}

	/**
	 * Top of the writable area: 841.89 - 42.52 = 799.37 pt on A4 with a 1.5 cm top margin.
	 */
	private void startYPos() {
		m_currentYPos = m_pageSize.getHeight() - m_topMargin;

		if (m_grid != null) {
			m_grid.setCurrentYPos(m_currentYPos);
		}
	}

	/**
	 * 72 points per inch of 25.4 mm, so 25.4 mm gives 72.
	 */
	public static float convertMmToDocPix(float a_mm) {
		float pixel = 72 * a_mm / 25.4f;

		return pixel;
	}

	public static float convertDocPixToMm(float a_px) {
		float mm = 25.4f * a_px / 72;

		return mm;
	}

	public static float convertCmToDocPix(float a_cm) {
		float pixel = 72 * a_cm / 2.54f;

		return pixel;
	}

	/**
	 * Goes through centimetres at 0.035277 cm per point, so the result is nearly the input: 10 pt
	 * gives about 10.0.
	 */
	public static float convertPtToDocPix(float a_pt) {
		float cm = a_pt * 0.035277f;

		return convertCmToDocPix(cm);
	}

	/**
	 * Records heap figures for the debug listing, runs the superclass conversion and then, even on
	 * failure, marks the file cache ready and closes the document, which finishes the PDF.
	 */
	public void convert(String a_bmlFile, String a_file) throws SAXException, IOException {
		m_pdfFileName = a_file;

		m_free = Runtime.getRuntime().freeMemory();
		m_total = Runtime.getRuntime().totalMemory();
		m_max = Runtime.getRuntime().maxMemory();

		try {
			super.convert(a_bmlFile, a_file);
		} finally {
			FileCache.getInstance().ready();
			
			if (m_document != null) {
				m_document.close();
			}
		}
	}

	/**
	 * Reads report-level settings before the superclass handles the element, then applies property
	 * overrides, exact-position data, layout line counts and layout background images.
	 */
	public void startElement(String a_not_used_1, String a_not_used_2, String a_name, Attributes a_attributes)
			throws SAXException {

		if (a_name.equals("report")) {
			String id = a_attributes.getValue("id");

			if (id == null) {
				id = "<unknown>";
			}

			// Long ids are shortened to characters 1 and 2 plus everything from index 13 on, so a
			// 17-character id gives a 6-character report id.
			if (id.length() > 15) {
				try {
					String reportId = id.substring(1, 3) + id.substring(13, id.length());
					m_reportId = reportId;
				} catch (Exception ex) {
					m_reportId = id;
				}
			}

			String pw = a_attributes.getValue("pagewidth");
			String ph = a_attributes.getValue("pageheight");

			m_pageWidthAsReportAttribute = pw;
			m_pageHeightAsReportAttribute = ph;

			m_ignoreSpecificProperties = "yes".equalsIgnoreCase(a_attributes.getValue("ignoreSpecificPDFproperties"));
			
			m_useExactPositioning = a_attributes.getValue("pwidth") == null;
		}

		super.startElement(a_not_used_1, a_not_used_2, a_name, a_attributes);

		if (a_name.equals("property")) {
			String name = a_attributes.getValue("name");
			String val = a_attributes.getValue("value");
			
			// Spaces are removed from the name, and the value goes into the cached properties, so
			// every later lookup sees it.
			name = name.replaceAll(" ", "");

			getProperties().setProperty(name, val);
		} else if (   a_name.equals("special")
				   || a_name.equals("field")
				   || a_name.equals("bgitem")
				   || a_name.equals("image")
				   || a_name.equals("barcode")
				   || a_name.equals("text")
				   || a_name.equals("signature")
				   || a_name.equals("svg")) {

			// Coordinates are millimetres turned into points, with y negated because it counts
			// down from the top; missing values use -1 before conversion, line height 1 and one
			// line.
			if (m_useExactPositioning) {
				float xpos = convertMmToDocPix((float) parseDouble(a_attributes.getValue("xpos"), -1));
				float ypos = -convertMmToDocPix((float) parseDouble(a_attributes.getValue("ypos"), -1));
				float width = convertMmToDocPix((float) parseDouble(a_attributes.getValue("width"), -1));
				float height = convertMmToDocPix((float) parseDouble(a_attributes.getValue("height"), -1));
				float leading = (float) parseDouble(a_attributes.getValue("lineheight"), 1);
				int maxlines = parseInt(a_attributes.getValue("multiline"), 1);
				int valign = getAlign(a_attributes.getValue("valign"));

				ExactPosData data = new ExactPosData(xpos, ypos, width, height, leading, maxlines, valign);

				// Attaches the data to the cell the superclass just added for this element, which
				// is why this step follows super.startElement.
				getLastAddedCell().getStyle().setExactPosData(data);
			}
		} else if (a_name.equals("layout")) {
			// Pass 1 starts a line count for the layout that each lline raises, beginning at 0 in
			// character mode and at 1 in exact mode.
			if (getPass() == 1) {
				m_currentCount = new Count();

				if (m_useExactPositioning) {
					m_currentCount.m_count = 1;

					m_numberOfLinesPerLayout.put(a_attributes.getValue("id"), m_currentCount);
				} else {
					m_currentCount.m_count = 0;
					m_numberOfLinesPerLayout.put(a_attributes.getValue("id"), m_currentCount);
				}
			} else if (getPass() == 2) {
				String id = a_attributes.getValue("id");
				String bgi = a_attributes.getValue("backgroundImage");
				String bgipr = a_attributes.getValue("backgroundImagePreserveRatio");

				if (!m_useExactPositioning) {
					// Character-mode ids get a ".1" suffix so they match the row layout attribute
					// looked up below, whose last two characters are stripped again to find the
					// line count.
					id += ".1";
				}

				if (bgi != null) {
					BackgroundImage image = new BackgroundImage();

					image.m_backgroundImage = bgi;
					image.m_preserveRatio = parseBoolean(bgipr, true);

					m_backgroundImages.put(id, image);
				}
			}
		} else if (a_name.equals("lline")) {
			if (getPass() == 1) {
				m_currentCount.m_count++;
			}
		} else if (a_name.equals("row") || a_name.equals("emptyline")) {
			if (getPass() == 2) {
				String layout = a_attributes.getValue("layout");

				BackgroundImage image = m_backgroundImages.get(layout);

				if (image != null) {
					if (m_useExactPositioning) {
						float rowHeight = getRowHeight();
						
						ExactPosData data = new ExactPosData(0, 0,
								convertCmToDocPix(m_pageWidth) - m_leftMargin - m_rightMargin,
								convertMmToDocPix(rowHeight), -1, 1, 0);

						Style style = new Style();

						style.setExactPosData(data);
						style.setPreserveRatio(image.m_preserveRatio);

						writeImage(-1, -1, -1, image.m_backgroundImage, 1, 1, style, null, false, true);
					} else {
						int nLines = 1;

						try {
							// Drops the two-character suffix to find the pass-1 count, e.g. L5.1
							// becomes L5; on any failure the image covers one line.
							nLines = m_numberOfLinesPerLayout.get(layout.substring(0, layout.length() - 2)).m_count;
						} catch (Exception e) {
						}

						float height = nLines * m_charHeight;

						ExactPosData data = new ExactPosData(0, 0,
								convertCmToDocPix(m_pageWidth) - m_leftMargin - m_rightMargin, height, -1, 1,
								0);

						Style style = new Style();

						style.setExactPosData(data);
						style.setPreserveRatio(image.m_preserveRatio);

						writeImage(-1, -1, -1, image.m_backgroundImage, 1, 1, style, null, false, true);
					}
				}
			}
		}
	}

	/**
	 * Font size for a column count: factor 1.84 times 481.9 pt over 100 columns gives 8.87.
	 */
	protected double getFontSizeInPt(int a_number) {
		double w = m_pageSize.getWidth() - m_leftMargin - m_rightMargin;

		return m_fontSizeFactor * w / a_number;
	}

	/**
	 * Converts with a new converter and returns the short report id; any failure becomes one
	 * unchecked exception.
	 */
	public static String convertBML(String a_bmlFile, String a_file) {
		try {
			BML2PDF b2pdf = new BML2PDF();
			b2pdf.convert(a_bmlFile, a_file);
			return b2pdf.getReportId();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create the PDF file", e);
		}
	}
	
	/**
	 * Handles one name=value option: pdfprops= sets the properties location and fileservice=
	 * selects a file cache for the conversion; other values are ignored.
	 */
	protected void handleNameValue(String a_nameValue) {
		if (a_nameValue == null) {
			return;
		}
		
		if (a_nameValue != null && a_nameValue.startsWith("pdfprops=")) {
			int pos = a_nameValue.indexOf("=");

			m_pdfPropertiesLocation = a_nameValue.substring(pos + 1);
		} else if (a_nameValue != null && a_nameValue.startsWith("fileservice=")) {
			int pos = a_nameValue.indexOf("=");

			String fileService = a_nameValue.substring(pos + 1);

			FileCache fileCache = FileCache.getInstance(fileService);
			
			setFileCache(fileCache);
		}
		
	}
	
	public static String convertBML(String a_bmlFile, String a_file, String a_nameValue1, String a_nameValue2) {

		BML2PDF b2pdf = new BML2PDF();
		
		b2pdf.convert(a_bmlFile, a_file, a_nameValue1, a_nameValue2);
		return b2pdf.getReportId();
	}

	public static String convertBML(String a_bmlFile, String a_file, String a_nameValue) {
		return convertBML(a_bmlFile, a_file, a_nameValue, null);
	}

	/**
	 * Options are applied first so the properties location and file cache are in place when the
	 * report starts.
	 */
	protected void convert(String a_bmlFile, String a_file, String a_nameValue1, String a_nameValue2) {
		try {
			handleNameValue(a_nameValue1);
			handleNameValue(a_nameValue2);

			convert(a_bmlFile, a_file);
		} catch (Exception e) {
			throw new RuntimeException("Cannot create the PDF file", e);
		}
	}

	protected void convert(String a_bmlFile, String a_file, String a_nameValue) {
		convert(a_bmlFile, a_file, a_nameValue, null);
	}

	/**
	 * Converts with the bidi flag set before the conversion starts.
	 */
	public static void convertBML2PDF(String a_bmlFile, String a_file, boolean a_showCompanyLogo,
			boolean a_showNavigation, String a_font, String a_monospacedFont, boolean a_bidi) {
		try {
			BML2PDF b2pdf = new BML2PDF();
			b2pdf.setBidi(a_bidi);
			b2pdf.convert(a_bmlFile, a_file);
		} catch (Exception e) {
			throw new RuntimeException("Cannot create the PDF file", e);
		}
	}
	
	/**
	 * Creates a converter only to read the version resource.
	 */
	public static String getVersion() {
		BML2PDF instance = new BML2PDF();
		
		return instance.getConverterVersion();
	}

	public static String convertToPDF(String a_bmlFile, String a_file, boolean a_showCompanyLogo,
			boolean a_showNavigation, String a_font, String a_monospacedFont, boolean a_bidi) {
		convertBML2PDF(a_bmlFile, a_file, a_showCompanyLogo, a_showNavigation, a_font, a_monospacedFont, a_bidi);

		return "PDF";
	}

	public String getReportId() {
		return m_reportId;
	}

	public boolean useExactPosition() {
		return m_useExactPositioning;
	}
	
	/**
	 * spaces-per-tab from the properties, or the inherited value when it is absent or not an
	 * integer.
	 */
	public int getSpacesPerTab() {
		try {
			String spaces = getProperties().getProperty("spaces-per-tab");
						
			return Integer.parseInt(spaces);
		} catch (Exception e) {
			return super.getSpacesPerTab();
		}
	}
	
	/**
	 * Counts the wrapped lines of a text file without writing them out.
	 */
	public static int getNumberOfLines(String filePathIn, String fontPath, double fontSize, double width) {
		return saveLines(filePathIn, null, fontPath, fontSize, width);
	}
	
	public static int saveLines(String a_filePathIn, String a_filePathOut, String a_fontPath, double a_fontSize, double a_width) {
		return saveLines(null, a_filePathIn, a_filePathOut, a_fontPath, a_fontSize, a_width);
	}
	
	/**
	 * Measures how a UTF-8 text file wraps in a given font, size and width: the text is laid out
	 * in a fixed-width box on a temporary A4 PDF, the lines taken from the laid-out paragraph are
	 * optionally written to a file, and their count is returned. Without a font path the default
	 * proportional font is found as in a conversion.
	 */
	public static int saveLinesOrThrows(String a_fileService, String a_filePathIn, String a_filePathOut, String a_fontPath, double a_fontSize, double a_width) throws Exception {
		loadLicense();
		
		FileCache fileCache = null;
		
		if (a_fileService != null) {
			fileCache = FileCache.getInstance(a_fileService);
			
			// With a file service, the input and font paths are replaced by local copies from the
			// file cache.
			a_filePathIn = fileCache.getLocalFileName(a_filePathIn);
	
			if (a_fontPath != null && !a_fontPath.isEmpty()) {
				a_fontPath = fileCache.getLocalFileName(a_fontPath);
			}
		}

	
		if (a_fontPath == null || a_fontPath.isEmpty()) {
			BML2PDF b2p = new BML2PDF();
			
			b2p.setFileCache(fileCache);
			
			b2p.tryToFindArialFonts();
			
			a_fontPath = b2p.getDefaultFont(false);
		}
		
		File tmpFile = java.io.File.createTempFile("pdf", ".pdf");

		PdfDocument pdfdoc = new PdfDocument(new PdfWriter(tmpFile));
		
		Document document = new Document(pdfdoc, PageSize.A4);
		
		StringBuffer s = new StringBuffer();
		
		FileInputStream fis = new FileInputStream(a_filePathIn);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		char[] chars = new char[16];
		boolean go = true;
		
		while(go) {
			int n = isr.read(chars);
			
			if (n == -1) {
				go =false;
			} else {
				s.append(chars, 0, n);
			}
		}
		
		isr.close();
		fis.close();
		
		String text = s.toString();
		
		// The width is given in millimetres and turned into points for the box.
		a_width = convertMmToDocPix((float) a_width);
		
		PdfFont font = PdfFontFactory.createFont(a_fontPath, "Identity-H", true);
		
		Grid.SizedFont f = new Grid.SizedFont(font, (float) a_fontSize, false, false);
		
		PDFTextWrap.TabStopParagraph tsp = new PDFTextWrap.TabStopParagraph(text, f);

		Div div = new Div();
		
		div.setBorder(new SolidBorder(1));
		// Box on page 1 at left 0 and bottom 600 with the given width; the paragraph breaks its
		// lines to fit that width.
		div.setFixedPosition(1, 0, 600, (float) a_width);
		div.add(tsp);
		
		document.add(div);
		
		// Read after document.add has laid the paragraph out.
		String lines = tsp.toString();
		
		document.close();

		// The temporary PDF only serves for layout and is deleted.
		tmpFile.delete();
		
		if (fileCache != null) {
			fileCache.ready();
		}

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		
		if (a_filePathOut != null) {
			fos = new FileOutputStream(new File(a_filePathOut));
			osw = new OutputStreamWriter(fos, "UTF-8");
		
			osw.write(lines);
			osw.flush();
			fos.flush();
			osw.close();
			fis.close();
		}
		
		// The count is the number of newline-separated parts; split drops trailing empty parts.
		String[] allLines = lines.split("\n");
		
		return allLines.length;
	}
	
	/**
	 * Same as saveLinesOrThrows but logs any failure and returns -1.
	 */
	public static int saveLines(String a_fileService, String a_filePathIn, String a_filePathOut, String a_fontPath, double a_fontSize, double a_width) {
		try {
			return saveLinesOrThrows(a_fileService, a_filePathIn, a_filePathOut, a_fontPath, a_fontSize, a_width);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot save the lines", e);
			
			return -1;
		}
	}
}
