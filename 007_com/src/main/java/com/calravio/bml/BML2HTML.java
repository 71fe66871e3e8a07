/*
 * Converts a BML report, read as a stream of SAX events, into an HTML page in which each report
 * line becomes a table row of cells. Layout elements (layout, lline and their field, special,
 * text, image, bgitem and barcode children) build RowLayout objects keyed by id; row and emptyline
 * elements then pick a layout, fill its cells in order from e element text, and
 * RowLayout.writeHTML emits td cells through writeTextCell and writeBorderCell. Page breaks are
 * deferred: a pagebreak only sets a flag, and the page header with its navigation links is written
 * when the next row or emptyline arrives. Page counters and PageNoTextCellLayout objects are
 * created in pass 1 and reset and reused by position in later passes. The static entry points set
 * display options, and convertToHTML first counts pagebreaks to choose between HTML and PDF
 * output.
 */
package com.calravio.bml;

import com.lowagie.text.pdf.codec.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BML2HTML extends BMLConverter {
	// variables for layouts
	private Hashtable<String, RowLayout> m_rowLayouts; // <String, RowLayout>
	/**
	 * Layout being built while inside lline, or being filled and written while inside row; the
	 * cell-defining elements use it directly, so they rely on a preceding lline, layout or row
	 * having set it.
	 */
	private RowLayout m_currentRow; // RowLayout
	/**
	 * Cells taller than one line that must still be copied into the following lline layouts; the
	 * counter is an int[] so it can be decremented in place inside the Vector.
	 */
	private Vector<Object[]> m_fieldsWithHeightHigherThanOne=null; // [Object0 contains CellLayout, Object1 contains int[] with height-1]
	/**
	 * Copies of text cells with a skip count that writeRow adds to every written row until their
	 * wait runs out; writeHTML adds and removes entries.
	 */
	private ArrayList<TextCellLayout> m_waitingFields = new ArrayList<TextCellLayout>();

	// variables for pages
	private int m_countPages=0;
	
	// variables for report
	private int m_pwidth=0;
	/**
	 * Set from the report monospace attribute; when true every text cell is written with the mono
	 * class and the body uses the monospaced font.
	 */
	private boolean m_monospace=false;
	/**
	 * Page number substituted for %pageno; when no page-number layout supplies text; starts at 1
	 * and grows by one per pagebreak.
	 */
	private int m_pageNoPageBreak=0;
	/**
	 * Page-number cells created in pass 1 in document order; later passes fetch the same objects
	 * by position through m_pageNoTextCellLayoutIndex.
	 */
	private ArrayList<PageNoTextCellLayout> m_pageNoTextCellLayouts = new ArrayList<PageNoTextCellLayout>();
	private int m_pageNoTextCellLayoutIndex=0; // used during pass 2
	private boolean m_testMode=false;
	private boolean m_showNavigation=true;
	private boolean m_showCompanyLogo=true;
	/**
	 * Sign written after right-aligned numbers; replaced by the trailing non-digit of the latest
	 * signed number and reused, hidden, after numbers that end in a digit.
	 */
	protected String m_negativeSignOnNumbersOnTheRight="-";
	/**
	 * When true each page is written as its own table, opened in writePageHeader and closed on
	 * every pagebreak.
	 */
	private boolean m_largeReport=false;
	/**
	 * Compared in convert with the BML file size in whole kilobytes.
	 */
	private static final int LARGE_REPORT=500; // kb ; > 500kb html == large report, needs special treatment!
	private String m_font="font-family:verdana;font-size:x-small";
	private String m_monospacedFont="font-family:courier new;font-size:x-small"; // Courier New
	/**
	 * Set by pagebreak and consumed by writePageHeaderIfNeeded, so the header of a page is written
	 * only once something follows the break.
	 */
	private boolean m_pendingPagebreak=false;
	private String m_locale="ISO88591";
	private boolean m_bidi=false;
	private int m_numberOfCharactersForTheCurrentLine;
	private String m_layoutFont;
	private String m_reportFont;
	/**
	 * Widest line width seen for each font string, used by getFont to derive a point size for
	 * fonts given without one.
	 */
	private Hashtable<String, Integer> m_numberOfCharactersOnLinePerFont;
	/**
	 * Text of the enclosing e collected before an inline barcode, restored after the barcode ends
	 * so the cell text continues around it.
	 */
	private String m_currentCharactersBeforeBarcode=null;
	private int m_numberOfSpacesForTab;
	/**
	 * Separates a barcode inside body, which sits inline in e text, from a barcode inside a
	 * layout, which is a cell of its own.
	 */
	private boolean m_inBody=false;
	// variables for barcodes
	private BarcodeCellLayout m_currentBarcodeCellLayout=null;
	private String m_currentOptionName=null;
	/**
	 * Null when the report has no justify attribute, which lets RowLayout.getRowJustify fall back
	 * to true.
	 */
	private Boolean m_justify;
	private Boolean m_layoutJustify;
	/**
	 * Offset of the current row, -1 when the row element had none; reset by checkFixedOffset for
	 * each row and emptyline.
	 */
	private float m_rowFixedOffset = -1;
	private String m_reportTitle;

		
	/**
	 * Resets layout, page and font state so one instance can convert again; the page-number layout
	 * list is emptied so pass-1 creation starts from scratch.
	 */
	protected void init() {
		super.init();
		// variables for layouts
		m_rowLayouts = new Hashtable<String, RowLayout>();
		m_currentRow = null;
		m_fieldsWithHeightHigherThanOne = new Vector<Object[]>();

		// variables for pages
		m_countPages=0;
		
		// variables for report
		// pagebreaks are counted on 1 for elements using %pageno; variable
		m_pageNoTextCellLayouts.clear();
		// Every pagebreak increments this, so the first page is 1 and after two pagebreaks it is
		// 3.
		m_pageNoPageBreak=1;
		m_pageNoTextCellLayoutIndex=0;
		m_pendingPagebreak=false;
		m_negativeSignOnNumbersOnTheRight="-";
		m_monospace=false;
		
		// numberOfCharacters per line
		m_numberOfCharactersOnLinePerFont=new Hashtable<String, Integer>();
		// numberOfSpaces tabs
		m_numberOfSpacesForTab=8;
		try {
			// A missing property makes parseInt fail on null and any failure is swallowed, so the
			// tab width stays 8.
			m_numberOfSpacesForTab=Integer.parseInt(BML2PDF.getPDFProperties().getProperty("spaces-per-tab"));
		} catch (Exception e) {
			
		}
	}

	public boolean isBidi(){
		return m_bidi;
	}

	public void setBidi(boolean bidi) {
		m_bidi = bidi;
	}

	public String getLocale(){
		return m_locale;
	}
	
	public int getPWidth(){
		return m_pwidth;
	}
	
	public boolean getReencodeCharacters() {
		return true;
	}

	public boolean getReencodeCharacterApos() {
		return false;
	}

	/**
	 * Only the character count is stored; the font and justify arguments are not used here.
	 */
	protected void setNumberOfCharactersForTheCurrentLine(int numberOfCharactersForTheCurrentLine, String rowFont, boolean rowJustify) {
		m_numberOfCharactersForTheCurrentLine = numberOfCharactersForTheCurrentLine;
	}

	protected int getNumberOfCharactersForTheCurrentLine(){
		return m_numberOfCharactersForTheCurrentLine;
	}
	
	// Implementation for Abstract Methods ////////////////////////////////////////////////////////////////////////////////////
	protected void writeBorderCell(int col, int width, int borderType, Style style) throws IOException {
		// adds a border type cell
		if (width!=1) {
			write("<td colspan=\""+width+"\" ");
		} else {
			write("<td ");
		}
		write("class=\"b"+borderType+"\">&nbsp&nbsp</td>");
	}
	
	/**
	 * Builds one td whose class lists alignment (al, ac or ar), bold and mono; in test mode the
	 * same alignment and weight are also written as attributes. Column, font, italic and style are
	 * not used in this output.
	 */
	protected void writeTextCell(String text, int col, int width, int align, boolean bold, boolean addMinusCell, boolean monospace, String font, boolean underline, boolean italic, Style style) throws IOException {
		// adds a cell containing text
		write("<td ");
		if (width!=1) {
			write("colspan=\""+width+"\" ");
		}
		write("class=\"");
		if (align==TextCellLayout.LEFT) {
			write("al ");
		} else if (align==TextCellLayout.CENTERED) {
			write("ac ");
		} else if (align==TextCellLayout.RIGHT) {
			write("ar ");
		}
		if (bold) {
			write("bold ");
		}
		if (monospace) {
			write("mono ");
		}
		// Blank text becomes a non-breaking space, which also guarantees the text is non-empty for
		// the charAt below.
		if (text.trim().equals("")) {
			text="&nbsp;";
		}
		write("\" ");
		if (m_testMode) {
			if (align==TextCellLayout.LEFT) {
				write("align=left ");
			} else if (align==TextCellLayout.CENTERED) {
				write("align=center ");
			} else if (align==TextCellLayout.RIGHT) {
				write("align=right ");
			}
			if (bold) {
				write("style='font-weight:bold' ");
			}
		}
		write(" >");
		if (underline) {
			write("<u>");
		}
		// Splits a signed number into the number and a sign span so digits line up in a column.
		// Example: "12.50-" writes <span>12.50</span><span >-</span> and stores "-"; a later
		// "8.00" writes its span followed by the stored "-" hidden, taking the same width.
		if (addMinusCell && !monospace) {
			char lastChar = text.charAt(text.length()-1);
			final boolean isDigit= Character.isDigit(lastChar);
			final String withoutTrailing= (isDigit) ? text : text.substring(0, text.length()-1);
			if (!isDigit) {
				m_negativeSignOnNumbersOnTheRight=lastChar+"";
			}
			write("<span>"+withoutTrailing+"</span><span");
			if (isDigit) {
				write(" style='visibility:hidden'");
			}
			write(" >"+m_negativeSignOnNumbersOnTheRight+"</span>");
		} else {
			if (monospace) {
				// Monospaced text keeps every space as a non-breaking space so runs of spaces keep
				// their width instead of collapsing.
				text=text.replaceAll(" ", "&nbsp;");
			}
			write(text);
		}
		if (underline) {
			write("</u>");
		}
		write("</td>");
	}

	protected void writeBarcode(int col, int width, BarCode barCode, boolean monospace, String font, Style style) {
	}

	protected void writeImage(int col, int width, int height, String text, int align, int valign, Style style, String signatureId) {	
		
	}
	
	// Implementation for general methods ////////////////////////////////////////////////////////////////////////////////////
	private void writeRulerIfNeeded() throws IOException {
		if (m_testMode) {
		}
	}

	/**
	 * Opens the main table on page 1, or on every page of a large report, then writes a full-width
	 * row holding a div whose id is the page number; gotoPage in writeReportEnd scrolls to that
	 * id. The span of m_pwidth+2 columns covers the report width plus the lc and rc margin cells
	 * written by writeStartOfNewLine and writeEndOfLine.
	 */
	protected void writePageHeader() throws IOException {
		final int previousPage=m_countPages-1;
		final int nextPage=m_countPages+1;
		// Previous and next links are computed from the current count, so page 3 links to pages 2
		// and 4.
		if (m_countPages==1 || m_largeReport) {
			if (m_testMode) {
				write("\n<table border='1' cellspacing='0' cellpadding='0' class='main'>");
				writeRulerIfNeeded();
			} else {
				write("\n<table border='0' cellspacing='0' cellpadding='0' class='main'>");
			}
		}
		
		write("<tr><td colspan="+(m_pwidth+2)+">");
		if (m_countPages==1) {
			write("<div id=\""+m_countPages+"\" class=\"default-bg\"><span>");
		} else {
			// Pages after the first get the newpage class in addition to default-bg.
			write("<div id=\""+m_countPages+"\" class=\"newpage default-bg\"><span>");
		}
		if (m_showNavigation) {
			if (m_showCompanyLogo) { 
				if (m_testMode) {
					write("<img name='clogo' class='clogo' src='companylogo.gif'/>");
				} else {
					write("<img name='clogo' class='clogo' src='../images/ssa/header/companylogo.gif'/>");
				}
			}	
			
			write("<a class=\"nav firstPage\" onclick=\"gotoPage(1)\"><img src='../images/ssa/grid/icon_first15x15_enabled.png'/></a>");
			write("<a class=\"nav prevPage\"  onclick=\"gotoPage("+previousPage+")\"><img src='../images/ssa/grid/icon_previous15x15_enabled.png'/></a>");
			write("<a class=\"nav nextPage\"  onclick=\"gotoPage("+nextPage+")\"><img src='../images/ssa/grid/icon_next15x15_enabled.png'/></a>");
			write("<a class=\"nav lastPage\"  onclick=\"lastPage()\"><img src='../images/ssa/grid/icon_last15x15_enabled.png'/></a>");
			
		}
		write("</span></div>");
		write("</td></tr>\n");
		
		// A hidden row of filler cells fixes the column grid: once for the single table of a
		// normal report, and once per page table in a large report, using "_" cells.
		if (!m_largeReport && m_countPages==1) {
			write("<tr style='visibility:hidden'>");
			for (int column=1; column<=m_pwidth+2; column++) {
				write("<td>&nbsp;</td>");
			}
			write("</tr>\n");
		} else if (m_largeReport){
			write("<tr style='visibility:hidden'>");
			for (int column=1; column<=m_pwidth+2; column++) {
				write("<td>_</td>");
			}
			write("</tr>\n");
		}
	}

	/**
	 * Counts the page only in pass 1 so later passes do not count the same pagebreak again; the
	 * flag is cleared even when nothing was pending.
	 */
	private void writePageHeaderIfNeeded() throws IOException {
		if (m_pendingPagebreak) {
			if (getPass()==1) {
				m_countPages++;
			}
			writePageHeader();
		}
		m_pendingPagebreak=false;
	}

	/**
	 * Writes the html head with the escaped title and font rules: a monospaced report uses the
	 * monospaced font for body and table, otherwise only the mono class gets it. A bidi report
	 * opens the body right to left.
	 */
	protected void writeReportHeader(String reportTitle) throws IOException {
		write("<html>");
		write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n");
		write("<title>"+escapeHtml(reportTitle)+"</title>\n");
		if (m_testMode) {
			write("<link href=\"report.css\" type=\"text/css\" rel=\"stylesheet\">");
		} else {
			write("<link href=\"../stylesheets/ssa/report.css\" type=\"text/css\" rel=\"stylesheet\">");
		}
		write("<style type=\"text/css\">\n");
		if (m_monospace) {
			write("body{"+m_monospacedFont+"}\n");
			write("table{"+m_monospacedFont+"}\n");
		} else {
			write("body{"+m_font+"}\n");
			write("table{"+m_font+"}\n");
			write(".mono{"+m_monospacedFont+"}\n");
		}
		write("</style>\n");
		if (m_bidi){
			write("<body dir=\"RTL\">\n");
		}else{
			write("<body>\n");
		}
	}
	
	/**
	 * Each line starts with a left margin cell of class lc, matched by the rc cell in
	 * writeEndOfLine.
	 */
	protected void writeStartOfNewLine() throws IOException {
		writeStartTag("tr");
		write("<td class='lc'>&nbsp;</td>");
	}

	protected void writeEmptyLine() throws IOException {
		write("\n<tr>\n\t<td>&nbsp;</td>\n</tr>");
	}

	/**
	 * In a large report each page is its own table, so the pagebreak closes it here and the
	 * deferred writePageHeader opens the next one.
	 */
	protected void writePageBreakIfNeeded() throws IOException {
		if (m_largeReport) {
			write("\n</td></tr></table>");
		}
	}
	
	// Utility methods
	private static String escapeHtml(String value) {
		if (value==null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Returns the default for null or non-numeric input, e.g. parseInt("abc", -1) gives -1.
	 */
	public int parseInt(String value, int defaultValue) {
		int ret=defaultValue;
		try {
			ret=Integer.parseInt(value);
		} catch (Exception e) {
		}
		return ret;
	}

	protected double parseDouble(String value, double defaultValue) {
		double ret=defaultValue;
		try {
			ret=Double.parseDouble(value);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Returns a font string of the form "name (size pt)". An explicit fontsize wins, taking the
	 * name from the attribute or else the row or report font with any old size suffix removed,
	 * e.g. font "Arial (10 pt)" with fontsize 8 gives "Arial (8 pt)". With useNumberOfChars the
	 * size is otherwise inherited from a row font that has one, derived from the widest line
	 * recorded for the font, or converted from a cpi size; if none applies the raw font attribute,
	 * possibly null, is returned.
	 */
	private String getFont(Attributes attr, boolean useNumberOfChars) {
		String fontsize= attr.getValue("fontsize");
		String font=attr.getValue("font");
		if (fontsize!=null && !fontsize.isEmpty()) {
			if (font==null || font.isEmpty()) {
				font=(m_currentRow==null) ? m_reportFont : m_currentRow.getRowFont();
			}
			if (font==null) {
				font="";
			}
			final int idx=font.indexOf(" (");
			if (idx!=-1) {
				font=font.substring(0, idx);
			}
			return font+" ("+fontsize+" pt)";
		}
		// This branch reads m_currentRow, so callers passing true need a current row.
		if (useNumberOfChars && m_currentRow.getRowFont().indexOf("pt)") != -1) {
			if (font==null || font.isEmpty()) {
				fontsize = m_currentRow.getRowFont();
			} else {
				final int idx=font.indexOf(" (");
				if (idx!=-1) {
					font=font.substring(0, idx);
				}
				final int idx2=m_currentRow.getRowFont().indexOf(" (");
				// Keeps the attribute font name and takes the row size, e.g. font "Courier" with
				// row font "Arial (9.0 pt)" gives "Courier (9.0 pt)".
				fontsize = font + m_currentRow.getRowFont().substring(idx2);
			}
			return fontsize;		
		} else if (useNumberOfChars && font != null && !font.isEmpty()) {
			// buscamos el ancho maximo
			Integer numberOfCharacters=m_numberOfCharactersOnLinePerFont.get(font);
			if (numberOfCharacters!=null) {
				// The point size shrinks as the recorded line width grows, so wider reports get
				// smaller text.
				final double d=getFontSizeInPt(numberOfCharacters);
				final int idx=font.indexOf(" (");
				if (idx!=-1) {
					font=font.substring(0, idx);
				}
				return font+" ("+d+" pt)";
			}
		}
		if (useNumberOfChars && font != null && font.indexOf("cpi") != -1) {
			final double d = getFontSizePt(font);
			int idx=font.indexOf(" (");
			if (idx!=-1) {
				font=font.substring(0, idx);
			}
			return font+" ("+d+" pt)";
		}
		return font;
	}

	/**
	 * Scales inversely with the line width: doubling numberOfCharacters halves the returned size.
	 */
	protected double  getFontSizeInPt(int numberOfCharacters) {
		return BML2PDF.DEFAULT_FONT_SIZE_FACTOR *510d /numberOfCharacters;
	}

	/**
	 * Reads the number written just before " cpi" by walking backwards over digits and dots, e.g.
	 * "Courier 10 cpi" gives 10. Returns -1 when " cpi" is absent or at the start, and 12 when no
	 * number precedes it because parsing the empty string fails.
	 */
	private double  getFontSizeCpi(String font) {
		final int chIdx=font.indexOf(" cpi")-1;
		if (chIdx>0) {
			String b="";
			char ch=font.charAt(chIdx);
			int i=chIdx;
			while (i>0 && (Character.isDigit(ch) || ch=='.')) {
				b=ch+b;
				ch=font.charAt(--i);
			}
			double d=12;
			try {
				d=Double.parseDouble(b);
			} catch (NumberFormatException e) {
			}
			return d;
		}
		return -1;
	}
	
	/**
	 * Converts characters per inch to points as 120 divided by cpi, so 10 cpi gives 12 pt and 12
	 * cpi gives 10 pt; -1 means no cpi value.
	 */
	private double  getFontSizePt(String font) {
		double d = getFontSizeCpi(font);
		if (d>0) {
			return 120d/d;
		} else {
			return -1;
		}
	}
	
	// returns 0 for left/top, 1 for center, 2 for right/bottom
	public static int getAlign(String align) {
		// Horizontal words are tested before vertical ones, in the order right, center, left, so
		// "Right" gives RIGHT; null or an unknown word gives LEFT.
		if (align==null) {
			return TextCellLayout.LEFT;
		}
		align=align.toLowerCase();
		if (align.contains("right")) {
			return TextCellLayout.RIGHT;
		}
		if (align.contains("center")) {
			return TextCellLayout.CENTERED;
		}
		if (align.contains("left")) {
			return TextCellLayout.LEFT;
		}
		if (align.contains("top")) {
			return TextCellLayout.TOP;
		}
		if (align.contains("bottom")) {
			return TextCellLayout.BOTTOM;
		}
		return TextCellLayout.LEFT;
	}

	/**
	 * The align attribute takes precedence; halign is read only when align is absent.
	 */
	public static String getHAlign(Attributes attr) {
		String align=attr.getValue("align");
		if (align==null) {
			align=attr.getValue("halign");
		}
		return align;
	}
	
	
	/**
	 * @param attr
	 * @return created style from attributes.
	 */
	private Style createStyle(Attributes attr) {
		Style style = new Style();
		final String color = attr.getValue("fgcolor");
		final String backgroundColor = attr.getValue("bgcolor");
		final String backgroundColor1 = attr.getValue("bgcolortopleft");
		final String backgroundColor2 = attr.getValue("bgcolortopright");
		final String backgroundColor3 = attr.getValue("bgcolorbottomright");
		final String backgroundColor4 = attr.getValue("bgcolorbottomleft");
		style.setForegroundColor(color);
		style.setBackgroundColor(backgroundColor);
		style.setBackgroundColor1(backgroundColor1);
		style.setBackgroundColor2(backgroundColor2);
		style.setBackgroundColor3(backgroundColor3);
		style.setBackgroundColor4(backgroundColor4);
		style.setThickness(parseDouble(attr.getValue("thickness"), 0));
		final String lineStyle = attr.getValue("linestyle");
		if (lineStyle != null) {
			style.setLineStyle(Style.BorderType.valueOf(lineStyle));
		}
		style.setHeight(parseInt(attr.getValue("height"), 1));
		style.setBorder(Style.createBorder(attr.getValue("border")));
		style.setBorderLeft(Style.createBorder(attr.getValue("borderleft")));
		style.setBorderRight(Style.createBorder(attr.getValue("borderright")));
		style.setBorderTop(Style.createBorder(attr.getValue("bordertop")));
		style.setBorderBottom(Style.createBorder(attr.getValue("borderbottom")));
		return style;
	}

	/**
	 * Sets the style created from the attributes to the layout.
	 * @param attr
	 */
	private void setStyle(final Attributes attr, final CellLayout layout) {
		layout.setStyle(createStyle(attr));
	}

	// Implementation for XML-handling methods ////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void startElement(String namespaceURL, String localName, String qName, Attributes attr) throws SAXException {
		try {
			if (qName.equals("report")) {
				// Reads width, font and justify, seeds the width table with the report font at
				// pwidth, and resets page counters and page-number layouts for the current pass.
				m_reportTitle = attr.getValue("desc");
				m_pwidth=parseInt(attr.getValue("pwidth"), -1);
				m_monospace="Yes".equals(attr.getValue("monospace"));
				m_reportFont=getFont(attr, false);
				String sjustify = attr.getValue("justify");
				if (sjustify != null && !sjustify.isEmpty()) {
					m_justify="Yes".equals(sjustify);
				}
				fillNumberOfCharactersOnLinePerFont(m_reportFont, m_pwidth);
				if (getPass()==1) {
					m_countPages=1;
				}
				for (PageNoTextCellLayout pageNoLayout : m_pageNoTextCellLayouts) {
					pageNoLayout.reset(getPass());
				}
				m_pageNoTextCellLayoutIndex=0;
				m_pageNoPageBreak=1;
			} else if (qName.equals("input_fields")) {
				// Writes the html head and the first page header, so input_fields must come after
				// report.
				writeReportHeader(m_reportTitle);		
				writePageHeader();
			} else if (qName.equals("row")) {
				// The deferred page header is written first so it precedes the row in the output.
				writePageHeaderIfNeeded();
				writeRulerIfNeeded();
				String rowLayoutId = attr.getValue("layout");
				m_currentRow = m_rowLayouts.get(rowLayoutId);
				// Called before the layout lookup, so the offset is reset even when the row is
				// skipped.
				checkFixedOffset(attr);
				// An unknown layout id leaves m_currentRow null, so no tr is started and the
				// matching writeRow in endElement writes nothing.
				if (m_currentRow==null) {
					if (m_testMode) {
						System.err.println("There is no lline with this ID: "+rowLayoutId+". Row will not be printed.");
					}
				} else {
					writeStartOfNewLine();
				}
			} else if (qName.equals("e")) {
				// Starts collecting character data; endElement hands it to the next cell of the
				// current row that takes e text.
				startCharacters();
			} else if (qName.equals("body")) {
				m_inBody=true;
			} else if (qName.equals("head")) {
				m_inBody=false;
			} else if (qName.equals("barcode")) {
				if (m_inBody) {
					// Text collected so far is saved and its length becomes the barcode position,
					// e.g. e text "Ref " before the barcode gives position 4.
					m_currentCharactersBeforeBarcode=getCharacters();
					int type=parseInt(attr.getValue("type"), -1);
					int height=parseInt(attr.getValue("height"), 3);
					String options=attr.getValue("options");
					// Values are treated as base64 unless base64="false"; a caption disables
					// decoding and becomes the value itself.
					boolean base64=!"false".equals(attr.getValue("base64"));
					String caption=attr.getValue("caption");
					if (caption!=null && !caption.isEmpty()) {
						base64=false;
					}
					BarCode barcode=new BarCode(type, -1, height, options, m_currentCharactersBeforeBarcode.length(), base64);
					if (caption!=null && !caption.isEmpty()) {
						barcode.setValue(caption);
					}
					// get(false) does not advance the cell cursor, so the barcode attaches to the
					// cell the enclosing e will fill.
					m_currentRow.addBarCode(barcode);
					// Restarts collection so endElement reads only the barcode's own text.
					startCharacters();
				} else {
					// A barcode inside a layout is a cell; its option children are stored into it
					// through m_currentBarcodeCellLayout until the barcode element ends.
					int col=parseInt(attr.getValue("col"), -1);
					int width=parseInt(attr.getValue("width"), -1);
					int height=parseInt(attr.getValue("height"), -1);
					String barcodeType=attr.getValue("barcodeType");
					BarcodeCellLayout barcodeCellLayout=new BarcodeCellLayout(col, width, height, barcodeType);
					setStyle(attr, barcodeCellLayout);
					m_currentRow.addCell(barcodeCellLayout);
					m_currentBarcodeCellLayout=barcodeCellLayout;
				}
			} else if (qName.equals("option")) {
				m_currentOptionName=attr.getValue("name");
				startCharacters();
			} else if (qName.equals("pagebreak")) {
				// Advances the page number and every page-number layout, closes the page table of
				// a large report, and defers the next page header.
				m_pageNoPageBreak++;
				for (PageNoTextCellLayout pageNoTextCellLayout : m_pageNoTextCellLayouts) {
					pageNoTextCellLayout.nextPage(getPass());
				}
				writePageBreakIfNeeded();
				m_pendingPagebreak=true;
			} else if (qName.equals("emptyline")) {
				// Some reports has exact x,y position which is not supported by html - we need to preserve it at this case.
				if (useExactPosition()) {
					// The named layout is looked up and the row is written when emptyline ends.
					writePageHeaderIfNeeded();					
					checkFixedOffset(attr);
					String rowLayoutId = attr.getValue("layout");
					// Current row - full formated row with content.
					m_currentRow = m_rowLayouts.get(rowLayoutId);
					writeStartOfNewLine();
				} else { // Html reports contains other formating behavior
					writePageHeaderIfNeeded();
					// Pending skip fields must still be printed, so the empty line is written as a
					// row holding them, on its own layout or on an empty RowLayout.
					if (m_waitingFields!=null && m_waitingFields.size()>0) {
						RowLayout rowLayout=null;
						String rowLayoutId = attr.getValue("layout");
						if (rowLayoutId!=null) {
							rowLayout = m_rowLayouts.get(rowLayoutId);
						}
						if (rowLayout==null) {
							rowLayout=new RowLayout();
						}
						m_currentRow=rowLayout;
						writeStartOfNewLine();
						// Written here immediately; endElement writes emptyline only when exact
						// positions are used.
						writeRow();
					} else {
						String rowLayoutId = attr.getValue("layout");
						if (rowLayoutId!=null && !rowLayoutId.isEmpty()) {
							m_currentRow = m_rowLayouts.get(rowLayoutId);
							writeStartOfNewLine();
							writeRow();
						} else {
							// Without waiting fields or a layout id the line is a single
							// non-breaking space cell.
							writeEmptyLine();
						}
					}
				}
			} else if (qName.equals("lline")) {
				// A new layout inherits the enclosing layout font and justify; the element's own
				// justify attribute overrides them.
				String id = attr.getValue("id");
				m_currentRow = new RowLayout();
				m_currentRow.setFont(m_layoutFont);
				if (m_layoutJustify!=null) {
					m_currentRow.setJustify(m_layoutJustify);
				}
				String sjustify = attr.getValue("justify");
				if (sjustify != null && !sjustify.isEmpty()) {
					m_currentRow.setJustify("Yes".equals(sjustify));
				}
				m_rowLayouts.put(id, m_currentRow);
				// adds the cells with height higher than one
				for (int i=0; i<m_fieldsWithHeightHigherThanOne.size(); i++) {
					Object[] objects=m_fieldsWithHeightHigherThanOne.elementAt(i);
					CellLayout cellLayout = (CellLayout)objects[0];
					int[] height = (int[])objects[1];
					m_currentRow.addCell(cellLayout);
					height[0]--;
					if (height[0]<=0) {
						m_fieldsWithHeightHigherThanOne.remove(i);
						i--;
					}
				}
			} else if (qName.equals("image") || qName.equals("signature") ) {
				int col=parseInt(attr.getValue("col"), -1);
				int width=parseInt(attr.getValue("width"), -1);
				int height=parseInt(attr.getValue("height"), -1);
				int align=getAlign(attr.getValue("halign"));
				int valign=getAlign(attr.getValue("valign"));
				// Only a signature passes its id; a plain image gets null.
				ImageCellLayout imageCellLayout=new ImageCellLayout(col, width, height, align, valign, qName.equals("signature") ? attr.getValue("id") : null);

				setStyle(attr, imageCellLayout);
				m_currentRow.addCell(imageCellLayout);
			} else if (qName.equals("special") || qName.equals("field")) {				
				String align = getHAlign(attr);
				String fldtype=attr.getValue("fldtype");
				// Numeric field types, or a display format starting with %A, make the field
				// right-aligned and zero-filled unless an alignment other than one starting with
				// "not" is given.
				boolean reallyRight=fldtype!=null &&
						(fldtype.equalsIgnoreCase("double") ||
					     fldtype.equalsIgnoreCase("float") || 
					     fldtype.equalsIgnoreCase("integer"));
				if (!reallyRight) {
					// fallback
					String difo=attr.getValue("difo");
					if (difo!=null && difo.startsWith("%A")) {
						reallyRight=true;
					}
				}
				if ((align==null || align.equals("") || align.toLowerCase().startsWith("not")) && reallyRight) {
					align="Right";
				}
				boolean fillWithZeros=false;
				if (reallyRight) {
					fillWithZeros=true;
				}
				int col=parseInt(attr.getValue("col"), -1);
				int width=parseInt(attr.getValue("width"), -1);
				TextCellLayout cellLayout=new TextCellLayout(col, width, align, attr.getValue("bold"), fillWithZeros);
				// Page No. and Total Pages get their own layouts
				if ("Page No.".equals(attr.getValue("type"))) {
					if (getPass()==1) {
						final PageNoTextCellLayout pageNoTextCellLayout=new PageNoTextCellLayout(col, width, align, attr.getValue("bold"), fillWithZeros);
						m_pageNoTextCellLayouts.add(pageNoTextCellLayout);
						cellLayout=pageNoTextCellLayout;
					} else {
						cellLayout = m_pageNoTextCellLayouts.get(m_pageNoTextCellLayoutIndex);
						m_pageNoTextCellLayoutIndex++;
					}
				} else if ("Total Pages".equals(attr.getValue("type"))){
					cellLayout=new NPagesTextCellLayout(col, width, align, attr.getValue("bold"), fillWithZeros);
				}
				cellLayout.setMonospace("Yes".equals(attr.getValue("monospace")));
				cellLayout.setUnderline("Yes".equals(attr.getValue("underline")));
				// Italic is also set when the font attribute is the word italic.
				cellLayout.setItalic("Yes".equals(attr.getValue("italic")) ||"italic".equalsIgnoreCase(attr.getValue("font")));
				setStyle(attr, cellLayout);
				// let's be defensive - not all environments will define difo
				if (!"Yes".equals(attr.getValue("eformatted"))) {
					cellLayout.setDifo(attr.getValue("difo"));
				}
				// shown as an image cell instead of text
				if ("Yes".equals(attr.getValue("showAsImage"))) {
					// The image cell replaces the text cell, with a default height of 1; the
					// configured text layout is not added to the row.
					int height=(attr.getValue("height")==null)? 1 :  parseInt(attr.getValue("height"), -1);
					int halign=getAlign(attr.getValue("halign"));
					int valign=getAlign(attr.getValue("valign"));
					final ImageCellLayout buttonImageCellLayout = new ImageCellLayout(col, width, height, halign, valign, null);
					m_currentRow.addCell(buttonImageCellLayout);
				} else {
					m_currentRow.addCell(cellLayout);
					// A height above one queues a copy for the next height-1 lline elements; the
					// original cell stays on this line.
					int height=(attr.getValue("height")==null)? 0 :  parseInt(attr.getValue("height"), -1);
					if (height>1) {
						// Object[]: 0- cell layout; 1- int[] with height-1
						m_fieldsWithHeightHigherThanOne.addElement(new Object[]{cellLayout.copy(), new int[]{height-1}});
					}
					// Wait and current wait start equal; writeHTML uses that equality to spot the
					// first write and queue a copy for the following rows.
					int skip=(attr.getValue("skip")==null)? 0 :  parseInt(attr.getValue("skip"), -1);
					if (skip>0) {
						cellLayout.setWait(skip);
						cellLayout.setCurrentWait(skip);
					}
					String font=getFont(attr, true);
					if (font!=null && !font.equals("")) {
						cellLayout.setFont(font);
					}
				}
			} else if (qName.equals("text")) {
				// Text cells take their content from the content attribute, which must be present.
				// A width equal to the content length is treated as absent, e.g. content "Total
				// ───" with width 9 goes through addCells and is split at the box-drawing
				// characters, while any other valid width makes one cell of that width.
				int align=getAlign(getHAlign(attr));
				boolean bold="Yes".equals(attr.getValue("bold"));
				boolean italic="Yes".equals(attr.getValue("italic"));
				boolean underline="Yes".equals(attr.getValue("underline"));
				String font=getFont(attr, true);
				final Style localStyle=createStyle(attr);
				String sv=attr.getValue("width");
				String text=attr.getValue("content");
				int tag=-1;
				if (sv!=null && !sv.isEmpty()) {
					try {
						tag=Integer.parseInt(sv);
						if (tag==text.length()) {
							tag=-1; // optimized xml with width of text
						}
					} catch (Exception e) {
						tag=-1;
					}
				}
				int skip=(attr.getValue("skip")==null)? 0 :  parseInt(attr.getValue("skip"), -1);
				if (tag==-1) {
					addCells(parseInt(attr.getValue("col"), -1), text, font, align, bold, italic, underline, skip, localStyle);
				} else {
					addCell(parseInt(attr.getValue("col"), -1), text, tag, -1, font, align, bold, italic, underline, skip, localStyle);
				}
			} else if (qName.equals("bgitem")) {
				// A bgitem becomes a border cell of type -1, which writeHTML writes without
				// advancing its column counter.
				int col=parseInt(attr.getValue("col"), -1);
				int width=parseInt(attr.getValue("width"), -1);
				LinesCellLayout linesCellLayout=new LinesCellLayout(col, width, -1);
				setStyle(attr, linesCellLayout);
				m_currentRow.addCell(linesCellLayout);
			} else if (qName.equals("layout")) {
				String font=getFont(attr, false);
				if (font!=null && !font.equals("")) {
					m_layoutFont=font;

					// A layout font without a point size takes the report's size suffix, e.g.
					// report "Arial (9 pt)" and layout "Courier" give "Courier (9 pt)".
					if (m_reportFont.indexOf("pt)") != -1 && m_layoutFont.indexOf("pt)") == -1) {
						final int idx = m_layoutFont.indexOf(" (");
						if (idx != -1) {
							m_layoutFont = m_layoutFont.substring(0, idx);
						}
						final int idx2 = m_reportFont.indexOf(" (");
						m_layoutFont = m_layoutFont + m_reportFont.substring(idx2);
					}

				}
				// Reset for each layout so a justify setting does not leak into the next layout.
				m_layoutJustify=null;
				String sjustify = attr.getValue("justify");
				if (sjustify != null && !sjustify.isEmpty()) {
					m_layoutJustify="Yes".equals(sjustify);
				}
				// With exact positions the layout itself becomes a row layout carrying height and
				// fixed offset.
				if (useExactPosition()) {
					String id=attr.getValue("id");
					m_currentRow = new RowLayout();
					m_currentRow.setFont(m_layoutFont);
					m_rowLayouts.put(id, m_currentRow);
					m_currentRow.setHeight((float) parseDouble(attr.getValue("height"), -1.0));
					m_currentRow.setFixedOffset((float) parseDouble(attr.getValue("fixedoffset"), -1.0));
				}
			} else if (qName.equals("locale")) {
				m_locale=attr.getValue("value");
			} else if (qName.equals("bidi")) {
				// Once bidi is on, from convertBML or an earlier element, a later bidi element
				// cannot turn it off.
				if (!m_bidi){
					m_bidi="1".equals(attr.getValue("value"));
				}
			}
			
		} catch (StopParsingException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Starts from -1 for every call so an offset from an earlier row does not carry over; an
	 * unparsable value also gives -1.
	 */
	private void checkFixedOffset(Attributes attr) {
		m_rowFixedOffset = -1;
		String offset = attr.getValue("fixedoffset");
		if (offset == null || offset.isEmpty()) {
			// ignore
		} else {
			m_rowFixedOffset = (float) parseDouble(attr.getValue("fixedoffset"), -1.0);
		}
	}

	/**
	 * Splits one line of text into text cells and border cells at box-drawing characters while
	 * tracking the column. '-' and '=' count as border characters only when the text contains
	 * "---" or "===". Example with col 5 and "ab──c": "ab" becomes a text cell at column 5, "──" a
	 * horizontal border of width 2 at column 7, and "c" a text cell at column 9.
	 */
	private void addCells(int col, String text, String font, int align, boolean bold, boolean italic, boolean underline, int skip, Style style) {
		int borderType=-1;
		int column=col;
		String cellText="";
		boolean rulerIndicatesLine= ((text.indexOf("---")!=-1) || (text.indexOf("===")!=-1));
		final Style originalStyle=style.copy();
		for (int i=0; i<text.length(); i++) {
			char ch=text.charAt(i);
			final int l=cellText.length();
			// The range excludes U+2500, which is handled as a run of horizontal border, while
			// every other box character becomes a cell of width one.
			final boolean isLine= (ch>='\u2501' && ch<='\u256C');
			if (isLine && l>0) {
				addCell(column, cellText, -1, borderType, font, align, bold, italic, underline, skip, style);
				// The style goes back to the original after each emitted cell because '-' and '='
				// may have switched to a copy with a black foreground.
				style=originalStyle;
				column=column+l;
				cellText="";
			}
			cellText=cellText+ch;
			if (ch=='\u2500' || (rulerIndicatesLine && (ch=='-' || ch=='='))) {
				// A horizontal run starts: text gathered before it is emitted first, unless a run
				// of the same kind is already in progress.
				if (l>0 && borderType!=1 && borderType!=12) {
					// drawn until then
					String mainText=cellText.substring(0,cellText.length()-1);
					addCell(column, mainText, -1, borderType, font, align, bold, italic, underline, skip, style);
					style=originalStyle;
					column=column+mainText.length();
					cellText=""+ch;
				}
				if (ch=='=') {
					borderType=12; // horizontal double
					// Ruler characters without a foreground colour get black; the style is copied
					// first so the caller's style is not changed.
					if(style.getForegroundColor()==null){
						style=style.copy();
						style.setForegroundColor("0x000000");
					}
				}else if(ch=='-'){
					borderType=1; // horizontal
					if(style.getForegroundColor()==null){
						style=style.copy();
						style.setForegroundColor("0x000000");
					}
				}else{
					borderType=1; // horizontal
				}
			} else if (ch=='\u2502'){
				borderType=2; // vertical
			} else if (isLine) {
				// choose type
				// 2501 BOX DRAWINGS HEAVY HORIZONTAL
				// 2503 BOX DRAWINGS HEAVY VERTICAL
				if (ch==0x2502 ||ch==0x2503 || ch==0x2506 ||ch==0x2507 || ch==0x250a ||ch==0x250b) {
					borderType=2; // vertical
				} else {
					// Remaining characters map by code range, e.g. U+250C falls at or below 250F
					// and gives top left (3), and anything above 253B gives type 11.
					if (ch<=0x250b) {
						borderType=1; // horizontal
					}
					else if (ch<=0x250f) {
						borderType=3; // top left
					}
					else if (ch<=0x2513) {
						borderType=4; // top right
					}
					else if (ch<=0x2517) {
						borderType=5; // bottom left
					}
					else if (ch<=0x251b) {
						borderType=6; // bottom right
					}
					else if (ch<=0x2523) {
						borderType=7; // vertical with branch, left
					}
					else if (ch<=0x252b) {
						borderType=8; // vertical with branch, right
					}
					else if (ch<=0x2533) {
						borderType=9; // horizontal with branch, top
					}
					else if (ch<=0x253b) {
						borderType=10; // horizontal with branch, bottom
					}
					else {
						borderType=11; // horizontal with branches on both sides
					}
				}
			} else {
				// normal text
				if (borderType==1 || borderType==12) {
					// drawn until then
					if (cellText.length()>1) {
						String mainText=cellText.substring(0,cellText.length()-1);
						addCell(column, mainText, -1, borderType, font, align, bold, italic, underline, skip, style);
						style=originalStyle;
						column=column+mainText.length();
						cellText=""+ch;
						borderType=-1;									
					}
				}
			}
			
			// Each box character handled here is emitted as its own one-column cell at once, and
			// the column moves by one.
			if (isLine) {
				addCell(column, cellText, -1, borderType, font, align, bold, italic, underline, skip, style);
				style=originalStyle;
				column++;
				cellText="";						
				borderType=-1;
			}
		}
		// Whatever is left is emitted with the current border type, so a trailing run of dashes
		// becomes a border cell.
		if (cellText.length()>0) {
			addCell(column, cellText, -1, borderType, font, align, bold, italic, underline, skip, style);
		}

	}

	/**
	 * Adds one text or border cell to the current row and returns it. A text cell without a width
	 * takes the text length, less 6 when it holds %npages; or %pageno;, so the 8-character
	 * placeholder reserves 2 columns: "Page %pageno;" gets width 7. A border cell is as wide as
	 * its text.
	 */
	private CellLayout addCell(int col, String text, int width, int borderType, String font, int align, boolean bold, boolean italic, boolean underline, int skip, Style style) {
		TextCellLayout cellLayout=null;
		CellLayout linesCellLayout=null;
		if (borderType<0) {
			int l=text.length(); // used for alignment purpose
			if (width<0) {
				if (text.indexOf("%npages;")!=-1)	{
					l=l-6; // we use %npages; as placeholder, thus we left space for the number of pages
				} else if (text.indexOf("%pageno;")!=-1)	{
					l=l-6; // we use %pageno; as placeholder, thus we left space for the number
				}
				cellLayout=new TextCellLayout(col, text, l, align);
			} else {
				cellLayout=new TextCellLayout(col, text, width, align);
			}
			if (font!=null && !font.isEmpty()) {
				cellLayout.setFont(font);
			}
			cellLayout.setBold(bold);
			cellLayout.setItalic(italic);
			cellLayout.setUnderline(underline);
			cellLayout.setStyle(style);
			if (skip>0) {
				cellLayout.setWait(skip);
				cellLayout.setCurrentWait(skip);
			}
		} else {
			linesCellLayout=new LinesCellLayout(col, text.length(), borderType);
			linesCellLayout.setStyle(style);
		}
		m_currentRow.addCell((linesCellLayout!=null) ? linesCellLayout : cellLayout);
		return (linesCellLayout!=null) ? linesCellLayout : cellLayout;
	}

	/**
	 * Closes the main table and, with navigation on, writes the page scripts; lastPage uses
	 * m_countPages as it stands at the end of the document. gotoPage adds offsetTop up the
	 * offsetParent chain to get the page div's absolute position and scrolls 8 pixels above it.
	 */
	protected void writeReportEnd() throws IOException {
		write("\n</table>");
		if (m_showNavigation) {
			write("\n<script type=\"text/javascript\">");
			write("\n\t function lastPage() {");
			write("\n\t\t gotoPage("+m_countPages+");");
	      	write("\n}");
			write("\n\t function gotoPage(page) {");
			write("\n\t\t var elem = document.getElementById(page);");
			write("\n\t\t var top = elem.offsetTop - 8;");
			write("\n\t\t var cur = elem.offsetParent;");
			write("\n\t\t while (cur && (cur.nodeType == 1)) {");
	        write("\n\t\t   top += cur.offsetTop;");
	        write("\n\t\t   cur = cur.offsetParent;");
	      	write("\n\t\t }");
	      	write("\n\t\t window.scrollTo(0, top);");
	      	write("\n}");
			write("\n</script>");
		}
		write("\n</body>");
		write("\n</html>");
	}

	protected void writeEndOfLine() throws IOException {
		write("<td class='rc'>&nbsp;</td>");
		writeEndTag();
	}

	@Override
	public void endElement(String namespaceURL, String localName, String qName) throws SAXException {
		try {
			if (qName.equals("report")) {
				m_pendingPagebreak=false;
				writeReportEnd();
			} else if (qName.equals("e")) {
				// Each e fills the next cell that takes e text, so e elements match those cells in
				// layout order.
				if (m_currentRow!=null && isCharactersStarted()) {
					m_currentRow.addE(getCharacters());
					stopCharacters();
				}
			} else if (qName.equals("barcode")) {
				if (m_inBody) {
					if (m_currentRow!=null && isCharactersStarted()) {
						String text=getCharacters();
						// A value set from the caption is kept; otherwise the collected text
						// becomes the value, decoded first when flagged as base64.
						if (m_currentRow.getCurrentBarCode().getValue()==null) {
							m_currentRow.getCurrentBarCode().setValue(text);
						}
						// Collection restarts with the text saved before the barcode so the
						// enclosing e continues as if the barcode content were not there.
						startCharacters();
						addCharacters(m_currentCharactersBeforeBarcode);
					}
				} else {
					m_currentBarcodeCellLayout=null;
				}
			} else if (qName.equals("option")) {
				if (m_currentOptionName!=null && m_currentBarcodeCellLayout!=null) {
					m_currentBarcodeCellLayout.addOption(m_currentOptionName, getCharacters());
					stopCharacters();
				}
			} else if (qName.equals("row")) {
				// The row is written at its end tag, after all e elements have filled its cells.
				writeRow();
			} else if (qName.equals("emptyline")) {
				// Some reports has exact x,y position which is not supported by html - we need to preserve it at this case.
				if (useExactPosition()) {
					writeRow();
				}
			} else if (qName.equals("lline")) {
				if (m_currentRow!=null) {
					// Sorting also adjusts cell widths and records the line width for the layout
					// font.
					m_currentRow.sort();
				}
			} else if (qName.equals("layout")) {
				// restarts layout font
				m_layoutFont=null;
			}
		} catch (StopParsingException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Temporarily adds the waiting skip fields to the row, writes it, removes them, then clears
	 * texts and barcodes so the shared layout starts empty for the next row. The loops run over a
	 * snapshot because writeHTML adds to and removes from m_waitingFields while writing.
	 */
	private void writeRow() throws IOException {
		if (m_currentRow!=null) {
			ArrayList<TextCellLayout> copy = new ArrayList<TextCellLayout>();
			for (TextCellLayout textCellLayout : m_waitingFields) {
				copy.add(textCellLayout);
			}
			for (TextCellLayout textCellLayout : copy) {
				m_currentRow.addCell(textCellLayout);
			}
			m_currentRow.writeHTML();
			for (TextCellLayout textCellLayout : copy) {
				m_currentRow.removeCell(textCellLayout);
			}
			m_currentRow.clearEs();
			writeEndOfLine();
		}
	}

	/**
	 * Keeps the largest width per font, e.g. pwidth 132 for the report font followed by a
	 * 150-column lline in that font stores 150; a null font is ignored.
	 */
	private void fillNumberOfCharactersOnLinePerFont(String font, int numberOfCharactersForThisLine) {
		if (font!=null) {
			if (m_numberOfCharactersOnLinePerFont.containsKey(font)) {
				// buscamos el ancho maximo
				if (m_numberOfCharactersOnLinePerFont.get(font).intValue()<numberOfCharactersForThisLine) {
					m_numberOfCharactersOnLinePerFont.put(font, new Integer(numberOfCharactersForThisLine));
				}
			} else {
				m_numberOfCharactersOnLinePerFont.put(font, new Integer(numberOfCharactersForThisLine));
			}
		}
	}
	
	@Override
	public synchronized void convert(String bmlFile, String outputFileName) throws SAXException, IOException {
		// Integer division floors the size, so 512,000 bytes gives 500 and stays normal while
		// 513,024 bytes gives 501 and counts as large.
		final long sizeInKb=new File(bmlFile).length()/1024;
		m_largeReport=sizeInKb>LARGE_REPORT;
		// Synchronized on the instance because the conversion keeps all its state in instance
		// fields.
		super.convert(bmlFile, outputFileName);
	}

	public static void convertBML(String bmlFile, String htmlFile, boolean showCompanyLogo, boolean showNavigation, String font, String monospacedFont, boolean bidi) {
		try {
			BML2HTML bml=new BML2HTML();
			bml.m_showCompanyLogo=showCompanyLogo;
			bml.m_showNavigation=showNavigation;
			bml.m_font=font;
			bml.m_monospacedFont=monospacedFont;
			// Monospaced font names are mapped to Courier New before use.
			bml.m_monospacedFont=monospacedFont.replaceAll("Monospaced", "Courier New");
			bml.m_bidi=bidi;
			bml.convert(bmlFile, htmlFile);
		} catch (Exception e) {
			// Any failure, including a null font argument, surfaces as an unchecked exception.
			throw new RuntimeException("Cannot create the HTML file", e);
		}
	}
	
	/**
	 * Converts bmlFile to htmlFile
	 * @param bmlFile
	 * @param outputFileHTML
	 */
	public static void convertBML2HTML(String bmlFile, String outputFileHTML, boolean showCompanyLogo, boolean showNavigation, String font, String monospacedFont, boolean bidi) {
		convertBML(bmlFile, outputFileHTML, showCompanyLogo, showNavigation, font, monospacedFont, bidi);
	}
	
	/**
	 * Counts pagebreak elements in a separate SAX pass first; above max-pages-html pagebreaks
	 * (default 100) the PDF converter is used and its result returned, otherwise HTML is written
	 * and "HTML" returned. Any failure of the counting pass or the property read is swallowed and
	 * leads to HTML output.
	 */
	public static String convertToHTML(String bmlFile, String htmlFile, boolean showCompanyLogo, boolean showNavigation, String font, String monospacedFont, boolean bidi) {
		try {
			final int[] numberOfPages= new int[] {0};
			final XMLReader xr = IOUtils.createXMLReader();
			xr.setContentHandler(new DefaultHandler() {
				@Override
				public void endElement(String namespaceURL, String localName, String qName) throws SAXException {
					if (qName.equals("pagebreak")) {
						numberOfPages[0]=numberOfPages[0]+1;
					}
				}
			});
			// With namespaces off the raw element name arrives as qName, which is what the
			// handlers compare.
			xr.setFeature("http://xml.org/sax/features/namespaces", false);
			xr.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
			xr.parse(bmlFile);
			int maxPagesHtml=100;
			try {
				maxPagesHtml=Integer.parseInt(BML2PDF.getPDFProperties().getProperty("max-pages-html", "100"));
			} catch (Exception e) {
			}
			if (numberOfPages[0]>maxPagesHtml) {
				return BML2PDF.convertToPDF(bmlFile, htmlFile, showCompanyLogo, showNavigation, font, monospacedFont, bidi);				
			}
		} catch (Exception e) {
		}
		convertBML(bmlFile, htmlFile, showCompanyLogo, showNavigation, font, monospacedFont, bidi);
		return "HTML";
	}
	
	public boolean isMonospaced() {
		return m_monospace;
	}
	
	/**
	 * Prefers a page-number layout that has seen every page, then the count of the first one, and
	 * falls back to m_countPages when that count is 0 or no page-number cells exist.
	 */
	public int getNumberOfPages() {
		if (m_pageNoTextCellLayouts.size()==0) {
			// returns counter when we do not use PageNoTextCellLayout objects.
			return m_countPages;
		} else {
			for (PageNoTextCellLayout pageNoTextCellLayout : m_pageNoTextCellLayouts) {
				if (pageNoTextCellLayout.hasAllPages()) {
					return pageNoTextCellLayout.getNumberOfPages();
				}
			}
			// if none has all pages, we use the first one
			final PageNoTextCellLayout pageNoTextCellLayout=m_pageNoTextCellLayouts.get(0);						
			if (pageNoTextCellLayout.getNumberOfPages()==0) {
				return m_countPages; // fallback
			} else {
				return pageNoTextCellLayout.getNumberOfPages();
			}
		}
	}

	public CellLayout getLastAddedCell() {
		// Needs a current row with at least one cell; an empty Vector throws on lastElement.
		return m_currentRow.getLastAddedCell();
	}

	public float getRowHeight() {
		return m_currentRow.getHeight();
	}

	public float getRowFixedOffset() {
		// falls back to the offset of the current row layout when the row has none
		if (m_rowFixedOffset < 0 && m_currentRow != null) {
			return m_currentRow.getFixedOffset();
		}
		return m_rowFixedOffset;
	}

	// If using text content is not enough and we need exact layout this should be true.
	public boolean useExactPosition() {
		// In this class it returns false, so emptyline and layout take the text-flow branches,
		// gaps are filled with spacer cells and tabs are expanded.
		return false;
	}

	/**
	 * Cells of one layout line plus a cursor over the cells that take e text while a row is being
	 * filled; the same cell objects are reused by every row that names the layout, so clearEs must
	 * run after each write.
	 */
	public class RowLayout {
		private int m_index=0;
		private Vector<CellLayout> m_cellLayouts = new Vector<CellLayout>();
		private String m_rowFont;
		private Boolean m_rowJustify;
		private float m_height = -1;
		private float m_fixedOffset = -1;

		public void setFont(String font) {
			m_rowFont=font;
		}

		public void setJustify(boolean rowJustify) {
			m_rowJustify=rowJustify;
		}

		public void addCell(CellLayout cellLayout) {
			m_cellLayouts.addElement(cellLayout);
		}
		
		public void removeCell(CellLayout cellLayout) {
			m_cellLayouts.removeElement(cellLayout);
		}
		
		public boolean hasCell(CellLayout cellLayout) {
			return m_cellLayouts.contains(cellLayout);
		}

		public CellLayout getLastAddedCell() {
			return m_cellLayouts.lastElement();
		}

		public void setHeight(float height) {
			m_height = height;
		}

		public float getHeight() {
			return m_height;
		}

		public void setFixedOffset(float offset) {
			m_fixedOffset = offset;
		}

		public float getFixedOffset() {
			return m_fixedOffset;
		}

		/**
		 * Sorts the cells, then fits each non-overlapping cell's width to the gap before the next
		 * one. A cell wider than the gap shrinks; a narrower one grows only if left-aligned and
		 * expandable; width-1 cells are not touched. Between two text cells, when the later one is
		 * wider than 2, one column is kept free. Example: text at column 1 width 5 followed by
		 * text at column 10 width 4 gives dif 8, so the first grows to 8 and column 9 stays empty.
		 */
		public void sort() {
			Collections.sort(m_cellLayouts);
			CellLayout previousCellLayout=null;
			for (int i=0; i<m_cellLayouts.size(); i++) {
				CellLayout cellLayout=m_cellLayouts.elementAt(i);
				
				if (cellLayout.canOverlap()) continue;
				
				if (previousCellLayout!=null) {
					int pCol=previousCellLayout.getCol();
					if (previousCellLayout.getWidth()!=1) {
						int dif=cellLayout.getCol()-pCol;
						if (previousCellLayout instanceof TextCellLayout && cellLayout instanceof TextCellLayout && cellLayout.getWidth()>2) {
							dif--;
						}
						if (previousCellLayout.getWidth()<dif) {
							boolean setExpanded=true;
							if (previousCellLayout instanceof TextCellLayout) {
								if (((TextCellLayout)previousCellLayout).getAlign()!=TextCellLayout.LEFT) {
									setExpanded=false;
								}
							}
							if (!previousCellLayout.isExpandable()) {
								setExpanded=false;
							}
							if (setExpanded) {
								previousCellLayout.setWidth(dif);
							}
						} else if (previousCellLayout.getWidth()>dif) {
							previousCellLayout.setWidth(dif);
						}
					}
				}
				previousCellLayout = cellLayout;
			}
			if (m_cellLayouts.size()>0) {
				CellLayout lastCellLayout=m_cellLayouts.lastElement();
				// Right edge of the last cell after sorting, recorded as a line width for the
				// enclosing layout font.
				int rowWidth=lastCellLayout.getCol()+lastCellLayout.getWidth()-1; 
				fillNumberOfCharactersOnLinePerFont(m_layoutFont, rowWidth);
			}

		}

		/**
		 * Uses the widest line recorded for the row font, or the report width when the font has no
		 * entry.
		 */
		public int getNumberOfCharacters() {
			if (m_rowFont!=null) {
				Integer numberOfCharactersOnLine=m_numberOfCharactersOnLinePerFont.get(m_rowFont);
				if (numberOfCharactersOnLine!=null) {
					return numberOfCharactersOnLine.intValue();
				}
			}
			return m_pwidth;
		}

		public String getRowFont() {
			if (m_rowFont==null) {
				return m_reportFont;
			}
			return m_rowFont;
		}

		/**
		 * Row setting first, then the report setting, otherwise justified.
		 */
		public boolean getRowJustify() {
			if (m_rowJustify!=null) {
				return m_rowJustify;
			}
			if (m_justify!=null) {
				return m_justify;
			}
			return true;
		}

		/**
		 * Text beyond the last e cell is dropped, but the cursor still moves on.
		 */
		public void addE(String text) {
			CellLayout cellLayout = get(true);
			if (cellLayout!=null) {
				cellLayout.setText(text);
			}
		}
		
		public void clearEs() {
			m_index=0;
			for (int i=0; i<m_cellLayouts.size(); i++) {
				CellLayout cellLayout=m_cellLayouts.elementAt(i);
				cellLayout.setText("");
				cellLayout.setBarCode(null);
			}
		}
		
		public int getIndex() {
			return m_index;
		}
		
		/**
		 * Skips cells that take no e text; with next the cursor also moves past the returned cell,
		 * and past the end it moves one further and returns null.
		 */
		private CellLayout get(boolean next) {
			CellLayout cellLayout;
			while(true) {
				if (m_index>=m_cellLayouts.size()) {
					if (next) {
						m_index++;
					}
					return null;
				}
				cellLayout=m_cellLayouts.get(m_index);
				if (!cellLayout.hasE()) {
					m_index++;
				} else {
					if (next) {
						m_index++;
					}
					return cellLayout;
				}
			}
		}
		
		public void addBarCode(BarCode barCode) {
			CellLayout cell=get(false);
			if (cell!=null) {
				cell.setBarCode(barCode);
			}
		}
		
		public BarCode getCurrentBarCode() {	
			// Reads the cell at the cursor without skipping, which is the cell addBarCode used
			// because get(false) left the cursor on it.
			return m_cellLayouts.get(m_index).getBarCode();
		}
		
		/**
		 * Font precedence: the text cell's own font, then the row font, then the report font.
		 */
		public String getFont(CellLayout cellLayout) {
			if (cellLayout==null) {
				return m_reportFont;
			}
			if (cellLayout instanceof TextCellLayout) {
				if (((TextCellLayout)cellLayout).getFont()!=null) {
					return ((TextCellLayout)cellLayout).getFont();
				}
			}
			if (m_rowFont!=null) {
				return m_rowFont;
			}
			return m_reportFont;
		}

		/**
		 * Removes newlines and expands each tab to the next multiple of spaces, e.g. with 8,
		 * "ab\tc" becomes "ab" plus 6 spaces and "c" at column 8. spaces must be between 1 and the
		 * 41 characters spaces() can return.
		 */
		public String replaceTabs(String s, int spaces) {
			if (s==null) {
				return null;
			}
			// tabs are kept when the exact position is used
			if (BML2HTML.this.useExactPosition()) {
				return s; 
			}
			s=s.replaceAll("\n","");
			int indexOfTab=s.indexOf("\t");
			while (indexOfTab!=-1) {
				final int c=spaces-(indexOfTab%spaces);
				s=s.substring(0, indexOfTab)+spaces(c)+s.substring(indexOfTab+1);
				indexOfTab=s.indexOf("\t");
			}
			return s;
		}

		public String spaces(int c) {
			final String str="                                         ";
			return str.substring(0,c);
		}
		
		/**
		 * Writes every cell in order while counter tracks the next free column. Border cells of
		 * type -1 are written without moving the counter; a gap before a cell is filled with one
		 * spanning empty cell, e.g. counter 1 and a cell at column 5 width 3 give a spacer with
		 * colspan 4, then the cell, leaving counter at 8. A cell that starts before the counter
		 * moves it back to the cell's column.
		 */
		public void writeHTML() throws IOException {
			int numberOfCharactersForThisLine=getNumberOfCharacters();
			setNumberOfCharactersForTheCurrentLine(numberOfCharactersForThisLine, getRowFont(), getRowJustify());
			int counter=1;
			for (int i=0; i<m_cellLayouts.size(); i++) {
				CellLayout cellLayout=m_cellLayouts.elementAt(i);
				String text=cellLayout.getText();
				if (text==null) {
					text="";
				}
				// first, process all borders
				LinesCellLayout linesCellLayout;
				if ((cellLayout instanceof LinesCellLayout) && (linesCellLayout=(LinesCellLayout)cellLayout).getBorderType()==-1) {
					writeBorderCell(cellLayout.getCol(), cellLayout.getWidth(), -1, linesCellLayout.getStyle());
				} else { // second, process all the texts
					if (counter<cellLayout.getCol() && !useExactPosition()) {
						writeTextCell("", counter, cellLayout.getCol()-counter, 0, false, false, false, "", false, false,null);
						counter=counter+cellLayout.getCol()-counter;
					} else if (counter>cellLayout.getCol()) {
						counter=cellLayout.getCol();
					}
					if (cellLayout instanceof TextCellLayout) {
						// Display formatting runs before tab expansion, and placeholders are
						// replaced last so their numbers are not reformatted.
						text=replaceTabs(((TextCellLayout)cellLayout).formatAccordingToDifo(text), BML2HTML.this.m_numberOfSpacesForTab);
						if (text.indexOf("%npages;")!=-1) {
							text=text.replaceAll("%npages;", getNumberOfPages()+"");
						}
						if (text.indexOf("%pageno;")!=-1) {
							String str=m_pageNoPageBreak+"";
							// Text of the first page-number layout wins over the plain pagebreak
							// counter.
							PageNoTextCellLayout pageNoTextCellLayout=(m_pageNoTextCellLayouts.size()>0) ? m_pageNoTextCellLayouts.get(0): null;
							if (pageNoTextCellLayout!=null && pageNoTextCellLayout.getText()!=null) {
								str=pageNoTextCellLayout.getText();
							}
							text=text.replaceAll("%pageno;", str);
						}
					}
					if (cellLayout instanceof LinesCellLayout) {
						final LinesCellLayout l=(LinesCellLayout)cellLayout;
						int borderType=l.getBorderType();
						if (isBidi()){
							// mirror left and right corner/branch types
							if (borderType==3){
								borderType=4;
							}
							else if (borderType==4){
								borderType=3;
							}
							else if (borderType==5){
								borderType=6;
							}
							else if (borderType==6){
								borderType=5;
							}
							else if (borderType==7){
								borderType=8;
							}
							else if (borderType==8){
								borderType=7;
							}
						}
						writeBorderCell(counter, cellLayout.getWidth(), borderType, l.getStyle());
					} else if (cellLayout instanceof TextCellLayout) {
						TextCellLayout textLayout=(TextCellLayout)cellLayout;
						// A monospaced report forces every text cell into the mono class.
						writeTextCell(text, counter, textLayout.getWidth(), textLayout.getAlign(), textLayout.isBold(), textLayout.addAnotherCellForTheMinusSign(), textLayout.isMonospace() || m_monospace, getFont(cellLayout), textLayout.isUnderline(), textLayout.isItalic(), textLayout.getStyle());
						if (textLayout.getBarCode()!=null) {
							// An inline barcode is written after its text, shifted by its position
							// through the inner writeBarcode.
							writeBarcode(counter, textLayout.getWidth(), textLayout.getBarCode(), textLayout.isMonospace() || m_monospace, getFont(cellLayout), cellLayout.getStyle());
						}
					} else if (cellLayout instanceof ImageCellLayout) {
						writeImage(counter, cellLayout.getWidth(), ((ImageCellLayout)cellLayout).getHeight(), text, ((ImageCellLayout)cellLayout).getHAlign(), ((ImageCellLayout)cellLayout).getVAlign(), cellLayout.getStyle(),((ImageCellLayout)cellLayout).getSignatureId());
					}else if (cellLayout instanceof BarcodeCellLayout) {
						// A barcode cell's text becomes the value, decoded as base64 when
						// possible, at position 1 with the cell's type.
						final BarCode b= new BarCode(
								-1, ((BarcodeCellLayout)cellLayout).getWidth(), ((BarcodeCellLayout)cellLayout).getHeight(), ((BarcodeCellLayout)cellLayout).getOptions(), 1, true);
						b.setValue(text);
						b.setJ4LType(((BarcodeCellLayout)cellLayout).getType());
						BML2HTML.this.writeBarcode(counter, cellLayout.getWidth(), b, false, null, cellLayout.getStyle());
					}
					// The first write of a skip cell, when current wait equals wait, queues a copy
					// whose wait is -1; writeRow adds that copy to each following row, where it
					// counts down and removes itself once it reaches 0. With skip 2 the copy
					// appears in the next two rows.
					if (cellLayout instanceof TextCellLayout) {
						TextCellLayout textLayout=((TextCellLayout)cellLayout);
						if (textLayout.getCurrentWait()>0) {
							if (textLayout.getCurrentWait()==textLayout.getWait()) {
								// Adds the layout for the next row.
								TextCellLayout copy = (TextCellLayout)textLayout.copy();
								copy.setCurrentWait(copy.getWait()-1);
								copy.setWait(-1);
								m_waitingFields.add(copy);
							} else {
								textLayout.setCurrentWait(textLayout.getCurrentWait()-1);
							}
						} else {
							if (textLayout.getWait()==-1) {
								m_waitingFields.remove(textLayout);
							}
						}
					}
					// Advances by the cell's width; overlapping cells are handled by the move back
					// above.
					counter=counter+cellLayout.getWidth();
				}
			}
		}

		/**
		 * Offsets the barcode by its position in the cell, e.g. a cell at column 10 of width 20
		 * with position 4 draws at column 14 with width 16.
		 */
		public void writeBarcode(int counter, int maxWidth, BarCode barCode, boolean monospace, String font, Style style) {
			BML2HTML.this.writeBarcode(counter+barCode.m_position, maxWidth-barCode.m_position, barCode, monospace, font, style);
		}
	}
	
	/**
	 * Barcode settings and value for one cell; position is the number of e characters before an
	 * inline barcode, or 1 for a barcode cell.
	 */
	public class BarCode {
		private int m_width, m_height, m_type;
		private String m_options;
		private int m_position;
		private String m_value;
		private boolean m_base64Encoded;
		private String m_j4lType; //only barcode in html report
		private boolean m_rotated = false;
		
		public BarCode(int type, int width, int height, String options, int position, boolean base64Encoded) {
			m_type=type;
			m_width=width;
			m_height=height;
			m_options=options;
			m_position=position;
			m_base64Encoded=base64Encoded;
		}
		
		/**
		 * A base64-flagged value is decoded as UTF-8; if decoding throws, the raw value is stored
		 * instead.
		 */
		public void setValue(String value) {
			if (m_base64Encoded) {
				try {
					byte[] b=Base64.decode(value);
					value=new String(b, "UTF-8");
				} catch (Exception e) {
				}
			}
			m_value=value;
		}
		
		public String getJ4LType() {
			return m_j4lType;
		}

		public void setJ4LType(String type) {
			m_j4lType = type;
		}

		public String getOptions() {
			return m_options;
		}
		
		public int getPosition() {
			return m_position;
		}
		
		public int getWidth() {
			return m_width;
		}
		
		public int getHeight() {
			return m_height;
		}

		public String getValue() {
			return m_value;
		}

		public int getType() {
			return m_type;
		}
		
		public void setRotated(boolean rotated) {
			m_rotated = rotated;
		}
		
		public boolean isRotated() {
			return m_rotated;
		}
	}
}
