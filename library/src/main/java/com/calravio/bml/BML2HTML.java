/*
 * Converts a BML XML report into one HTML page built from tables, acting as a SAX handler. Layout
 * elements (layout, lline, field, text, bgitem, image, barcode) build RowLayout templates keyed by
 * id. Body elements (row, e, barcode, emptyline, pagebreak) then fill those templates with text,
 * and RowLayout.writeHTML emits each as a table row. Inherited styles live on the m_currentStyles
 * stack: startElement pushes and the matching endElement pops, so the two must stay balanced. Page
 * counts, named styles and page-number cells are collected only on pass 1, and later passes reuse
 * them.
 */
package com.calravio.bml;

import com.itextpdf.io.codec.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Renders rows as td cells between a left margin cell (class lc) and a right one (class rc), which
 * is why page-wide colspans use m_pwidth+2.
 */
public class BML2HTML extends BMLConverter {
	/**
	 * Row templates keyed by the id of lline or layout elements; row and emptyline elements look
	 * them up through their layout attribute.
	 */
	private Hashtable<String,RowLayout> m_rowLayouts;
	/**
	 * The row being defined during layout parsing or being filled and written during body parsing;
	 * null after a row names an unknown layout.
	 */
	private RowLayout m_currentRow; 
	/**
	 * Each entry is {CellLayout copy, int[] remaining}; every following lline receives the copy
	 * and decrements remaining until it reaches zero.
	 */
	private Vector<Object[]> m_fieldsWithHeightHigherThanOne;
	/**
	 * Copies of skip cells that writeRow temporarily adds to each written row until their
	 * countdown ends.
	 */
	private java.util.ArrayList<TextCellLayout> m_waitingFields;
	/**
	 * Set to 1 at report start and incremented only on pass 1, so later passes see the final total
	 * in lastPage().
	 */
	private int m_countPages;
	private int m_pwidth;
	private boolean m_monospace;
	/**
	 * Starts at 1 and grows with each pagebreak; it is the fallback value for the %pageno;
	 * placeholder.
	 */
	private int m_pageNoPageBreak;
	/**
	 * Filled on pass 1 and replayed in the same order on later passes through
	 * m_pageNoTextCellLayoutIndex.
	 */
	private ArrayList<PageNoTextCellLayout> m_pageNoTextCellLayouts;
	private int m_pageNoTextCellLayoutIndex;
	private PageNo m_pageNo;
	private boolean m_testMode;
	private boolean m_showNavigation;
	private boolean m_showCompanyLogo;
	/**
	 * Overwritten by writeTextCell with the last non-digit character of a minus-sign cell, so
	 * later numeric cells reuse the last sign seen.
	 */
	protected String m_negativeSignOnNumbersOnTheRight;
	private boolean m_largeReport;
	/**
	 * Threshold in KB: convert marks a report large when the input file exceeds 500 KB.
	 */
	private static final int LARGE_REPORT = 500;
	private String m_font;
	private String m_monospacedFont;
	/**
	 * Set by pagebreak so the next page header is written lazily by the next row or emptyline; the
	 * report end clears it.
	 */
	private boolean m_pendingPagebreak;
	private String m_locale;
	private boolean m_bidi;
	private int m_numberOfCharactersForTheCurrentLine;
	private String m_layoutFont;
	private String m_reportFont;
	/**
	 * Maps a layout font to the widest line length recorded by RowLayout.sort, used to derive
	 * point sizes.
	 */
	private Hashtable<String,Integer> m_numberOfCharactersOnLinePerFont;
	/**
	 * Text collected in the current e before a barcode; its length is the barcode's column offset
	 * in the cell.
	 */
	private String m_currentCharactersBeforeBarcode;
	private int m_numberOfSpacesForTab;
	private boolean m_inBody;
	private BarcodeCellLayout m_currentBarcodeCellLayout;
	private String m_currentOptionName;
	/**
	 * Named styles from style elements, collected on pass 1 only and looked up by class name.
	 */
	private ArrayList<Style> m_styles=new ArrayList<Style>();
	/**
	 * Report-level justify; null means unset, so RowLayout.getRowJustify falls back to true.
	 */
	private Boolean m_justify;
	private Boolean m_layoutJustify;
	/**
	 * Per-row fixed offset; -1 means unset and getRowFixedOffset then uses the layout's own value.
	 */
	private float m_rowFixedOffset;
	private String m_reportTitle;
	private String m_currentClass=null;
	
	@Override
	protected void init() {
		super.init();
		m_rowLayouts = new Hashtable<String,RowLayout>();
		m_currentRow = null;
		m_fieldsWithHeightHigherThanOne = new Vector<Object[]>();
		m_waitingFields = new java.util.ArrayList<TextCellLayout>();
		m_countPages = 0;
		m_pwidth=0;
		m_monospace=false;
		m_pageNoPageBreak=1;
		m_pageNoTextCellLayouts = new ArrayList<PageNoTextCellLayout>();
		m_pageNoTextCellLayoutIndex = 0;
		m_pageNo=null;
		m_testMode=false;
		m_showNavigation=true;
		m_showCompanyLogo=true;
		m_negativeSignOnNumbersOnTheRight="-";
		m_largeReport=false;
		m_font = "font-family:verdana;font-size:x-small";
		m_monospacedFont = "font-family:courier new;font-size:x-small";
		m_pendingPagebreak=false;
		m_locale="ISO88591";
		m_bidi=false;
		m_numberOfCharactersForTheCurrentLine=0;
		m_layoutFont = null;
		m_reportFont = null;
		m_numberOfCharactersOnLinePerFont = new Hashtable<String,Integer>();
		m_currentCharactersBeforeBarcode=null;
		m_numberOfSpacesForTab=0;
		m_inBody=false;
		m_currentBarcodeCellLayout=null;
		m_currentOptionName=null;
		m_justify = null;
		m_layoutJustify = null;
		m_rowFixedOffset=-1;
		m_reportTitle=null;
		m_numberOfSpacesForTab = getSpacesPerTab();
		
	}
	
	/**
	 * Tab stops every 8 columns, used by RowLayout.replaceTabs.
	 */
	protected int getSpacesPerTab() {
		return 8;
	}

	public boolean isBidi() {
		return m_bidi;
	}
	public void setBidi(boolean bidi) {
		m_bidi = bidi;
	}
	public String getLocale() {
		return m_locale;
	}
	public int getPWidth() {
		return m_pwidth;
	}
	public boolean getReencodeCharacters() {
		return true;
	}
	public boolean getReencodeCharacterApos() {
		return false;
	}
	
	/**
	 * Only the count is stored here; font and justify are available to overriding converters.
	 */
	protected void setNumberOfCharactersForTheCurrentLine(int nc,String font,boolean justify) {
		m_numberOfCharactersForTheCurrentLine=nc;
	}
	
	protected int getNumberOfCharactersForTheCurrentLine() {
		return m_numberOfCharactersForTheCurrentLine;
	}

	/**
	 * Writes one cell whose border look comes from the CSS class b<borderType>; for example, type
	 * 3 over width 4 gives <td colspan="4" class="b3">. col and style are not used in HTML.
	 */
	protected void writeBorderCell(int col, int width, int borderType, Style style) throws IOException {
		if (width!=1)
			write("<td colspan=\"" + width + "\" ");
		else
			write("<td ");
		write("class=\"b" + borderType + "\">&nbsp&nbsp</td>");
	}

	protected void writeTextCell(String text, int col, int width, int align, boolean addAnotherCellForTheMinusSign, String font, Style style) throws IOException {
		// A cell is monospaced when the whole report is, or when its style sets monospace to true.
		boolean monospace = isMonospaced() || (style!=null && style.getMonospace()!=null && style.getMonospace().booleanValue());
		write("<td ");
		if (width!=1)
			write("colspan=\"" + width + "\" ");
		
		write("class=\"");

	    // Alignment maps to the CSS classes al, ac and ar; bold and mono are appended to the same
	    // class attribute.
	    if (align==TextCellLayout.LEFT)
	    	write("al ");
	    else if (align==TextCellLayout.CENTERED)
	    	write("ac ");
	    else if (align==TextCellLayout.RIGHT)
	    	write("ar ");
	    if (style!=null && style.getBold()!=null && style.getBold())
	    	write("bold ");
	    if (monospace)
			write("mono ");

		// Blank text becomes a non-breaking space so the cell keeps its height.
		if (text.trim().equals(""))
			text = "&nbsp;";
		write("\" ");

		// Test mode adds plain align and inline bold attributes in addition to the CSS classes.
		if (m_testMode) {
			if (align==TextCellLayout.LEFT)
				write("align=left ");
			else if (align==TextCellLayout.CENTERED)
				write("align=center ");
			else if (align==TextCellLayout.RIGHT)
				write("align=right ");
			if (style!=null && style.getBold()) {
				write("style='font-weight:bold' ");
			}
		}
			
		write(" >");

		if (style!=null && style.getUnderline()!=null && style.getUnderline())
			write("<u>");
		// Splits numbers so the sign sits in its own span and digits line up. With "12.50-" this
		// writes <span>12.50</span><span >-</span>. With "12.50" the whole text goes in the first
		// span and a hidden span holds the remembered sign, keeping the same width.
		if (addAnotherCellForTheMinusSign && !monospace)
		{
			char theLastCharacter = text.charAt(text.length()-1);
			String theRestOfTheCharacters = null;
			boolean theLastCharacterIsNumeric = Character.isDigit(theLastCharacter);
			if (theLastCharacterIsNumeric)
				theRestOfTheCharacters=text;
			else
			{
				theRestOfTheCharacters=text.substring(0,text.length()-1);
				m_negativeSignOnNumbersOnTheRight=""+theLastCharacter;
			}
			write("<span>"+ theRestOfTheCharacters +"</span>"); 
			write("<span");
			if (theLastCharacterIsNumeric) 
				write(" style='visibility:hidden'");
			write(" >"+m_negativeSignOnNumbersOnTheRight+"</span>");
		} else {
			// Plain spaces would collapse in HTML, so monospace text turns each into &nbsp; to
			// keep its column layout.
			if (monospace) {
				text = text.replaceAll(" ","&nbsp;");
			}
			write(text);
		}
		if (style!=null && style.getUnderline()!=null && style.getUnderline())
			write("</u>");
		write("</td>");
	}

	/**
	 * Writes nothing for HTML; RowLayout.writeHTML still calls it for every barcode, so output
	 * converters can override it.
	 */
	protected void writeBarcode(int col,int width,BarCode barcode,String font,Style style) throws IOException {
	}

	/**
	 * Writes nothing for HTML; RowLayout.writeHTML calls it for image, signature and svg cells.
	 */
	protected void writeImage(int col,int width,int height,String data,int hAlign,int vAlign,Style style,String signatureId,boolean svg,boolean backgroundImage) {
	}

	private void writeRulerIfNeeded() throws IOException {
		if (!m_testMode)
			return;
	}
	
	protected void writePageHeader() throws IOException {
		// On page 1 the previous page number is 0, which gotoPage receives unchanged.
		int previousPageNumber = m_countPages - 1; 
		int nextPageNumber = m_countPages + 1;
		// The main table is opened on page 1 only, except in large reports, where
		// writePageBreakIfNeeded closes the table at every break and each page reopens one.
		if (m_countPages==1 || m_largeReport) {
			if (m_testMode)
				write("\n<table border='1' cellspacing='0' cellpadding='0' class='main'>");
			else
				write("\n<table border='0' cellspacing='0' cellpadding='0' class='main'>");
			writeRulerIfNeeded();
		}
		
		// Upper section -  pagination 
		write("<tr><td colspan="+(m_pwidth+2)+">");
		// The div id is the page number, which the gotoPage script finds with getElementById;
		// every page after the first also gets the newpage class.
		if (m_countPages==1)
			write("<div id=\"" + m_countPages + "\" class=\"default-bg\"><span>");
		else
			write("<div id=\"" + m_countPages + "\" class=\"newpage default-bg\"><span>");
		if (m_showNavigation) {
			if (m_showCompanyLogo){
				if (m_testMode)
					write("<img name='clogo' class='clogo' src='companylogo.gif'/>");
				else
					write("<img name='clogo' class='clogo' src='../images/ssa/header/companylogo.gif'/>");
			}
			
			// Both branches write the same four navigation links.
			if (m_countPages == 1)  {
				write("<a class=\"nav firstPage\" onclick=\"gotoPage(1)\"><img src='../images/ssa/grid/icon_first15x15_enabled.png'/></a>");
				write("<a class=\"nav prevPage\"  onclick=\"gotoPage(" + previousPageNumber + ")\"><img src='../images/ssa/grid/icon_previous15x15_enabled.png'/></a>");
				write("<a class=\"nav nextPage\"  onclick=\"gotoPage(" + nextPageNumber + ")\"><img src='../images/ssa/grid/icon_next15x15_enabled.png'/></a>");
				write("<a class=\"nav lastPage\"  onclick=\"lastPage()\"><img src='../images/ssa/grid/icon_last15x15_enabled.png'/></a>");
			} else {
				write("<a class=\"nav firstPage\" onclick=\"gotoPage(1)\"><img src='../images/ssa/grid/icon_first15x15_enabled.png'/></a>");
				write("<a class=\"nav prevPage\"  onclick=\"gotoPage(" + previousPageNumber + ")\"><img src='../images/ssa/grid/icon_previous15x15_enabled.png'/></a>");
				write("<a class=\"nav nextPage\"  onclick=\"gotoPage(" + nextPageNumber + ")\"><img src='../images/ssa/grid/icon_next15x15_enabled.png'/></a>");
				write("<a class=\"nav lastPage\"  onclick=\"lastPage()\"><img src='../images/ssa/grid/icon_last15x15_enabled.png'/></a>");
			}
		}
		write("</span></div>");
		write("</td></tr>\n");
		
		// A hidden row of m_pwidth+2 cells fixes the column grid; normal reports need it once,
		// while large reports need it per page because each page is its own table.
		if (!m_largeReport) {
			if (m_countPages==1) {
				write("<tr style='visibility:hidden'>");
				for (int i=1;i<=m_pwidth+2;i++)
					write("<td>&nbsp;</td>");
				write("</tr>\n");
		    }
		}
		if (m_largeReport){
			write("<tr style='visibility:hidden'>");
			for (int i=1;i<=m_pwidth+2;i++)
				write("<td>_</td>");
			write("</tr>\n");
	
		}
	}

	private void writePageHeaderIfNeeded() throws IOException {
		// Pages are counted only on pass 1 so the count is not doubled by later passes; the flag
		// is cleared either way.
		if (m_pendingPagebreak) {
			if (getPass()==1)
				m_countPages++;
			writePageHeader();
		}
		m_pendingPagebreak=false;
	}

	/**
	 * Called when input_fields starts, so the title must come from an earlier report element.
	 */
	protected void writeReportHeader(String title) throws IOException {
		write("<html>");
		write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n");
		write("<title>" + escapeTitle(title) + "</title>\n");
		if (m_testMode)
			write("<link href=\"report.css\" type=\"text/css\" rel=\"stylesheet\">");
		else
			write("<link href=\"../stylesheets/ssa/report.css\" type=\"text/css\" rel=\"stylesheet\">");
		write("<style type=\"text/css\">\n");
		// A monospaced report applies the monospace font to body and tables; otherwise the .mono
		// rule serves cells that writeTextCell marks as mono.
		if (m_monospace) {
			write("body{"+m_monospacedFont+"}\n");
			write("table{"+m_monospacedFont+"}\n");
		}
		else {
			write("body{"+m_font+"}\n");
			write("table{"+m_font+"}\n");
			write(".mono{"+m_monospacedFont+"}\n");
		}
		write("</style>\n");
		if (m_bidi)
			write("<body dir=\"RTL\">\n");
		else
			write("<body>\n");
	}

	/**
	 * Escapes the five HTML-special characters; for example, "A&B <x>" becomes "A&amp;B
	 * &lt;x&gt;". A null title returns null.
	 */
	private static String escapeTitle(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected void writeStartOfNewLine() throws IOException {
		// writeStartTag comes from the base converter; writeEndOfLine's writeEndTag closes this
		// row.
		writeStartTag("tr");
		write("<td class='lc'>"+"&nbsp;"+"</td>");
	}
	
	protected void writeEmptyLine() throws IOException {
		write("\n<tr>\n\t<td>&nbsp;</td>\n</tr>");
	}

	protected void writePageBreakIfNeeded() throws IOException {
		// Closes the page's table in large reports; writePageHeader opens a new one when the next
		// content arrives.
		if (m_largeReport)
			write("\n</td></tr></table>");
	}

	/**
	 * Parses through Double and truncates toward zero, so "3.7" gives 3 and "-2.9" gives -2; null,
	 * empty or unparseable input gives defValue.
	 */
	public int parseInt(String value,int defValue) {
		if (value==null || value.isEmpty())
			return defValue;
		
		int res=defValue;
		try {res=(int)Double.parseDouble(value);} catch(Exception ex) {}
		return res;
	}
	
	/**
	 * Like parseInt without truncation; null, empty or unparseable input gives defValue.
	 */
	protected double parseDouble(String value,double defValue) {
		if (value==null || value.isEmpty())
			return defValue;
		
		double res=defValue;
		try {res=Double.parseDouble(value);} catch(Exception ex) {}
		return res;
	}
	
	/**
	 * Builds a font string of the form "name (N pt)", trying the cases below in order.
	 * allowJustify is true only for field and text elements, where m_currentRow is expected to be
	 * set.
	 */
	private String getFont(Attributes atts, boolean allowJustify)
	{
		String fontSize=atts.getValue("fontsize");
		String fontName=atts.getValue("font");
		// An explicit fontsize wins: any existing " (...)" suffix is stripped and replaced, so
		// font "Arial (10 pt)" with fontsize 8 gives "Arial (8 pt)". With no font name the row or
		// report font is used.
		if (fontSize!=null && !fontSize.isEmpty()) {
			if (fontName==null || fontName.isEmpty())
				fontName=(m_currentRow == null) ? m_reportFont : m_currentRow.getRowFont();
			if (fontName == null)
				fontName = "";
			int pos = fontName.indexOf(" (");
			if (pos != -1)
				fontName = fontName.substring(0, pos);
			return fontName + " (" + fontSize + " pt)";
		} else if (allowJustify && m_currentRow.getRowFont().indexOf("pt)")!=-1) {
			if (fontName==null || fontName.isEmpty())
				return m_currentRow.getRowFont();
			else {
				int pos = fontName.indexOf(" (");
				if (pos != -1)
					fontName = fontName.substring(0, pos);
				pos = m_currentRow.getRowFont().indexOf(" (");
				return fontName + m_currentRow.getRowFont().substring(pos);
			}
		} else if (allowJustify && fontName!=null && !fontName.isEmpty()) {
			Integer value = m_numberOfCharactersOnLinePerFont.get(fontName);
			if (value != null) {
				double pt = getFontSizeInPt(value.intValue());
				int pos = fontName.indexOf(" (");
				if (pos != -1)
					fontName = fontName.substring(0, pos);
				return fontName + " (" + pt + " pt)";
			}
		}
		// Last, a "cpi" font gets a point size from its characters per inch; "Courier 10 cpi"
		// gives "Courier 10 cpi (12.0 pt)".
		if (allowJustify && fontName!=null && fontName.indexOf("cpi")!=-1) {
			double pt = getFontSizePt(fontName);
			int pos = fontName.indexOf(" (");
			if (pos != -1)
				fontName = fontName.substring(0, pos);
			return fontName + " (" + pt + " pt)";
		}
		return fontName;
	}
	
	protected double getFontSizeInPt(int numchars)
	{
		// The size is inversely proportional to the line length: doubling the number of characters
		// halves the point size.
		return BML2PDF.DEFAULT_FONT_SIZE_FACTOR * 510.0 / numchars;
	}

	/**
	 * Reads the number just before " cpi" by scanning backwards over digits and dots. For "Courier
	 * 12 cpi" the scan collects "2" and then "1", stops at the space, and returns 12. A missing "
	 * cpi", or one that starts at index 0 or 1, returns -1; an unparseable run such as "ab cpi"
	 * returns the default 12.
	 */
	private double getFontSizeCpi(String fontStr)
	{
		int pos = fontStr.indexOf(" cpi") - 1;
		if (pos > 0) {
			char c = fontStr.charAt(pos);
			String s = "";
			while (pos > 0 && (Character.isDigit(c) || c == '.')) {
				pos = pos - 1;
				s = c + s;
				c = fontStr.charAt(pos);
			}
			double cpi = 12;
			try {
				cpi = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				// Ignore
			}
			return cpi;
		}
		
		return -1;
	}
	private double getFontSizePt(String fontStr)
	{
		// Converts characters per inch to points as 120/cpi, so 10 cpi gives 12 pt and 12 cpi
		// gives 10 pt; a missing cpi gives -1.
		double cpi = getFontSizeCpi(fontStr);
		if (cpi > 0.0) {
			return 120.0 / cpi;
		} else {
			return -1;
		}
	}

	/**
	 * Matches by substring in a fixed order, so "Top Right" gives RIGHT; TOP and BOTTOM are
	 * returned only when no horizontal word is present, and null or unknown text gives LEFT.
	 */
	public static int getAlign(String align)
	{
		if (align == null)
			return TextCellLayout.LEFT;
		align = align.toLowerCase();
		if (align.contains("right"))
			return TextCellLayout.RIGHT;
		if (align.contains("center"))
			return TextCellLayout.CENTERED;
		if (align.contains("left"))
			return TextCellLayout.LEFT;
		if (align.contains("top"))
			return TextCellLayout.TOP;
		if (align.contains("bottom"))
			return TextCellLayout.BOTTOM;
		return TextCellLayout.LEFT;
	}

	public static String getHAlign(Attributes atts)
	{
		// An align attribute takes precedence over halign.
		String s = atts.getValue("align");
		if (s == null) {
			s = atts.getValue("halign");
		}
		return s;
	}
	
 
	/**
	 * Stack of inherited styles: every element handled by createStyle(qName, atts) except style
	 * pushes one, and endStyle pops it in endElement.
	 */
	private ArrayList<Style> m_currentStyles=new ArrayList<Style>();
	/**
	 * Builds a cell's temporary style from its own style, the style on top of the stack and any
	 * named classes, in that order, without changing the stack.
	 */
	private Style createStyle(Style copyFrom,String theClass) {
		Style style=copyFrom.copy();
		if(m_currentStyles.size()>0)
			style.merge(m_currentStyles.get(m_currentStyles.size()-1),false);
		handleClasses(theClass,style);
		return style;
	}

	/**
	 * Class names are space-separated; matching follows the order of m_styles, not the order in
	 * the attribute, and getStyle merges the first style with that name.
	 */
	private void handleClasses(String theClass,Style style) {
		if (theClass!=null) {
			String[] classes=theClass.split(" ");
			for (int i=0;i<m_styles.size();i++) {
				String name=m_styles.get(i).getName();
				for(int j=0;j<classes.length;j++) {
					String cls=classes[j];
					if (cls.equals(name))
						style.merge(getStyle(cls),true);
				}
			}
		}
	}
	private void endStyle(String qName) {
		// Pops the top style; qName is ignored, so each push must have exactly one matching pop or
		// this throws on an empty list.
		m_currentStyles.remove(m_currentStyles.size()-1);
	}
	/**
	 * Creates a style that inherits the top of the stack, then applies classes and finally
	 * explicit attributes. The object is pushed before the attributes are set, so child elements
	 * inherit those attributes too.
	 */
	private Style createStyle(String qName,Attributes atts) {
		Style style=null;
		if (m_currentStyles.size()>0) {
			Style last=m_currentStyles.get(m_currentStyles.size()-1);
			style=new Style();
			style.merge(last,false);
		}
		else
			style=new Style();
		
		// A style element only defines a named style and must not stay on the stack, since
		// endElement has no pop for it.
		if (!qName.equals("style"))
			m_currentStyles.add(style);
		handleClasses(atts.getValue("class"),style);
		String fgcolor=atts.getValue("fgcolor");
		String bgcolor=atts.getValue("bgcolor");
		String linefgcolor=atts.getValue("linefgcolor");
		String linebgcolor=atts.getValue("linebgcolor");
		String bgcolortopleft=atts.getValue("bgcolortopleft");
		String bgcolortopright=atts.getValue("bgcolortopright");
		String bgcolorbottomleft=atts.getValue("bgcolorbottomleft");
		String bgcolorbottomright=atts.getValue("bgcolorbottomright");
		String thickness=atts.getValue("thickness");
		String linestyle=atts.getValue("linestyle");
		String height=atts.getValue("height");
		String border=atts.getValue("border");
		String borderleft=atts.getValue("borderleft");
		String borderright=atts.getValue("borderright");
		String bordertop=atts.getValue("bordertop");
		String borderbottom=atts.getValue("borderbottom");
		String bold=atts.getValue("bold");
		String italic=atts.getValue("italic");
		String underline=atts.getValue("underline");
		String monospace=atts.getValue("monospace");
		String halign=atts.getValue("halign");
		String valign=atts.getValue("valign");

		if (fgcolor!=null)
			style.setForegroundColor(fgcolor);
		
		if (bgcolor!=null)
			style.setBackgroundColor(bgcolor);

		if (linefgcolor!=null)
			style.setLineForegroundColor(linefgcolor);
		if (linebgcolor!=null)
			style.setLineBackgroundColor(linebgcolor);

		// The corner colours map topleft to 1, topright to 2, bottomright to 3 and bottomleft to
		// 4.
		if (bgcolortopleft!=null)
			style.setBackgroundColor1(bgcolortopleft);
		if (bgcolortopright!=null)
			style.setBackgroundColor2(bgcolortopright);
		if (bgcolorbottomright!=null)
			style.setBackgroundColor3(bgcolorbottomright);
		if (bgcolorbottomleft!=null)
			style.setBackgroundColor4(bgcolorbottomleft);
		if (thickness!=null)
			style.setThickness(parseDouble(thickness,0));
		// valueOf throws for an unknown line style name; startElement wraps that as a
		// SAXException.
		if (linestyle!=null)
			style.setLineStyle(Style.BorderType.valueOf(linestyle));
		if (height!=null)
			style.setHeight(parseInt(height,1));

		if (border!=null)
			style.setBorder(Style.createBorder(border));
		if (borderleft!=null)
			style.setBorderLeft(Style.createBorder(borderleft));
		if (borderright!=null)
			style.setBorderRight(Style.createBorder(borderright));
		if (bordertop!=null)
			style.setBorderTop(Style.createBorder(bordertop));
		if (borderbottom!=null)
			style.setBorderBottom(Style.createBorder(borderbottom));

		// Only the exact value "Yes" gives true; any other value sets false, which can override an
		// inherited true.
		if (bold!=null)
			style.setBold("Yes".equals(bold)?true:false);
		if (italic!=null)
			style.setItalic("Yes".equals(italic)?true:false);
		if (underline!=null)
			style.setUnderline("Yes".equals(underline)?true:false);
		if (monospace!=null)
			style.setMonospace("Yes".equals(monospace)?true:false);
		if (halign!=null)
			style.setHAlign(getAlign(halign));
		if (valign!=null)
			style.setVAlign(getAlign(valign));
		return style;
	}
	/**
	 * Also pushes the element's style, so the matching endElement must call endStyle.
	 */
	private void setStyle(String qName, Attributes atts, CellLayout cellLayout) {
		cellLayout.setStyle(createStyle(qName, atts));
	}

	/**
	 * Dispatches on the element name: layout-section elements add cells to m_currentRow, and body
	 * elements fill cells or write rows.
	 */
	@Override
	public void startElement(String namespaceURI, String lName, String qName, Attributes atts) throws SAXException {
		try {
			// Per-pass reset: pass 1 starts counting pages at 1, and page-number cells are
			// replayed from index 0 on each pass.
			if (qName.equals("report")) {
				createStyle("report", atts);
				m_reportTitle = atts.getValue("desc");
				m_pwidth = parseInt(atts.getValue("pwidth"),-1);
				m_monospace = "Yes".equals(atts.getValue("monospace"));
				m_reportFont = getFont(atts, false);
				String justify = atts.getValue("justify");
				if (justify != null && ! justify.isEmpty()) {
					m_justify = "Yes".equals(justify);
				}
				if (getPass() == 1)
					m_countPages = 1;
				if (m_pageNo != null)
					m_pageNo.reset(getPass());
				m_pageNoTextCellLayoutIndex = 0;
				m_pageNoPageBreak=1;
			}
			else if (qName.equals("input_fields")) {
				writeReportHeader(m_reportTitle);
				writePageHeader();
			}
			else if (qName.equals("row")) {
				// A pending pagebreak writes its page header just before the first row of the new
				// page.
				writePageHeaderIfNeeded();
				writeRulerIfNeeded();
				createStyle(qName,atts);
				String layoutID = atts.getValue("layout");
				m_currentRow = m_rowLayouts.get(layoutID);
				// Applies the row's style (now on the stack) to cells that take no e text; cells
				// with e text get it in addE.
				if (m_currentRow!=null)
					m_currentRow.createTempStyles();
				checkFixedOffset(atts);
				// A row with an unknown layout is skipped, but its style was already pushed;
				// endElement still pops it, and writeRow ignores the null row.
				if (m_currentRow==null) {
					if (m_testMode)
						System.err.println("There is no lline with this ID: " + layoutID + ". Row will not be printed.");
					return;
				}
				writeStartOfNewLine();
			}
			else if (qName.equals("e")) {
				// The class applies to this e's text only and is used by endElement through addE.
				m_currentClass=atts.getValue("class");
				startCharacters();
			} else if (qName.equals("body")) {
				// m_inBody decides whether a barcode element is a value inside a row (body) or a
				// barcode cell in a layout.
				m_inBody=true;
			} else if (qName.equals("head")) {
				m_inBody=false;
			} else if (qName.equals("barcode")) {
				if (m_inBody) {
					// The text collected so far in the e fixes the barcode's offset: with "AB"
					// before it, the position is 2, and the barcode is drawn at col+2 with
					// width-2.
					m_currentCharactersBeforeBarcode=getCharacters();
					int type = parseInt(atts.getValue("type"),-1);
					int height = parseInt(atts.getValue("height"),3);
					String options = atts.getValue("options");
					// Values are base64 unless base64="false"; a caption turns decoding off
					// because it is used as the value directly.
					boolean base64encoded = !"false".equals(atts.getValue("base64"));
					String caption = atts.getValue("caption");
					if (caption != null && !caption.isEmpty())
						base64encoded = false;
					
					// get(false) peeks at the next e cell without advancing, so endElement's
					// getCurrentBarCode finds the same cell.
					CellLayout cellLayout = m_currentRow.get(false);
					int width = -1;
					if (cellLayout != null) {
						width=cellLayout.getWidth();
					}
					BarCode code = new BarCode(type,width,height,options,m_currentCharactersBeforeBarcode.length(),base64encoded);
					if (caption != null && !caption.isEmpty())
						code.setValue(caption);
					m_currentRow.addBarCode(code);
					startCharacters();
				} else {
					int col = parseInt(atts.getValue("col"),-1);
					int width = parseInt(atts.getValue("width"),-1);
					int height = parseInt(atts.getValue("height"),-1);
					String type = atts.getValue("barcodeType");

					BarcodeCellLayout cellLayout = new BarcodeCellLayout(col, width, height, type);
					setStyle(qName, atts, cellLayout);
					m_currentRow.addCell(cellLayout);
					// Remembered so option children can add their name and value to this barcode
					// cell.
					m_currentBarcodeCellLayout = cellLayout;
				}
			} else if (qName.equals("option")) {
				m_currentOptionName=atts.getValue("name");
				startCharacters();
			}
			else if (qName.equals("pagebreak")) {
				// The header for the new page is deferred through m_pendingPagebreak, so a
				// trailing pagebreak produces no empty page once endElement for report clears the
				// flag.
				m_pageNoPageBreak++;
				if (m_pageNo != null)
					m_pageNo.nextPage(getPass());
				writePageBreakIfNeeded();
				m_pendingPagebreak = true;
			}
			else if (qName.equals("emptyline")) {
				// useExactPosition is false in this class, so only the else branch runs here; the
				// exact-position branches serve overriding converters.
				if(useExactPosition()) {
					writePageHeaderIfNeeded();
					checkFixedOffset(atts);
					String layoutID = atts.getValue("layout");
					m_currentRow = m_rowLayouts.get(layoutID);
					writeStartOfNewLine();
				}
				else {
					writePageHeaderIfNeeded();
					
					// Skip cells still counting down must keep appearing, so the empty line is
					// written as a row built from the named layout, or from a blank RowLayout.
					if (m_waitingFields!=null && m_waitingFields.size()>0) {
						RowLayout rowLayout=null;
						String layoutID = atts.getValue("layout");
						if (layoutID!=null)
							rowLayout = m_rowLayouts.get(layoutID);
						if (rowLayout==null)
							rowLayout=new RowLayout();
							
						m_currentRow=rowLayout;
						writeStartOfNewLine();
						writeRow();
					}
					else {
						// With no waiting fields, a named layout is written with its cells
						// cleared; without a layout a single blank cell row is written.
						String layoutID = atts.getValue("layout");
						if (layoutID!=null && !layoutID.isEmpty()) {
							m_currentRow = m_rowLayouts.get(layoutID);
							writeStartOfNewLine();
							writeRow();
						}
						else {
							writeEmptyLine();
						}
					}
				}
			}
			else if (qName.equals("lline")) {
				createStyle(qName,atts);
				
				String layoutID = atts.getValue("id");
				// Each lline becomes a new template that inherits the enclosing layout's font and
				// justify, with its own justify taking precedence.
				m_currentRow = new RowLayout();
				m_currentRow.setFont(m_layoutFont);
				if (m_layoutJustify != null) {
					m_currentRow.setJustify(m_layoutJustify);
				}
				String justify = atts.getValue("justify");
				if (justify != null && ! justify.isEmpty()) {
					m_currentRow.setJustify("Yes".equals(justify));
				}
				m_rowLayouts.put(layoutID, m_currentRow);
				// Carries fields taller than one line onto later lines: a field of height 3 stores
				// a copy with remaining 2, which is added to the next two llines. The i-- keeps
				// the index correct after a removal.
				for (int i = 0; i < m_fieldsWithHeightHigherThanOne.size(); i++) {
					Object[] array = (Object[])m_fieldsWithHeightHigherThanOne.elementAt(i);
					CellLayout cellLayout = (CellLayout)array[0];
					int[] remaining = (int[])array[1];
					m_currentRow.addCell(cellLayout);
					remaining[0]--;
					if (remaining[0] <= 0) {
						m_fieldsWithHeightHigherThanOne.remove(i);
						i--;
					}
				}
			} else if (qName.equals("image") || qName.equals("signature") || qName.equals("svg")) {
				int col = parseInt(atts.getValue("col"),-1);
				int width = parseInt(atts.getValue("width"),-1);
				int height = parseInt(atts.getValue("height"),-1);
				int hAlign = getAlign(atts.getValue("halign"));
				int vAlign = getAlign(atts.getValue("valign"));
				ImageCellLayout cellLayout = new ImageCellLayout(col, width, height, hAlign, vAlign, qName.equals("signature") ? atts.getValue("id") : null, qName.equals("svg"));
				setStyle(qName, atts, cellLayout);
				m_currentRow.addCell(cellLayout);
			}
			else if (qName.equals("special") || qName.equals("field")) {
				String halign = getHAlign(atts);
				String type = atts.getValue("fldtype");
				// A field counts as numeric for double, float or integer types, or when its
				// display format starts with %A.
				boolean inNumericField=(type!=null &&
						(type.equalsIgnoreCase("double") || type.equalsIgnoreCase("float")  || type.equalsIgnoreCase("integer"))
						);
				String difo = atts.getValue("difo");
				if (!inNumericField && difo!=null) {
					if (difo.startsWith("%A"))
						inNumericField=true;
				}
				// Numeric fields without an alignment, or whose alignment starts with "not", are
				// right-aligned.
				if ((halign==null || halign.equals("") || halign.toLowerCase().startsWith("not")) &&
					inNumericField) {
					halign="Right";
				}
				boolean numeric=false;
				if (inNumericField)
					numeric=true;
				int col = parseInt(atts.getValue("col"),-1);
				int width = parseInt(atts.getValue("width"),-1);
				TextCellLayout cellLayout = new TextCellLayout(col,width,halign,numeric);
				// Page-number cells share one PageNo object. Pass 1 creates them, and later passes
				// take them back by position, so page-number fields must appear in the same order
				// on every pass.
				if ("Page No.".equals(atts.getValue("type")) || "lattr.pageno".equals(atts.getValue("fldname"))) {
					if (getPass() == 1) {
						if (m_pageNo == null)
							m_pageNo = new PageNo();
						cellLayout = new PageNoTextCellLayout(col,width,halign,numeric, m_pageNo);
						m_pageNoTextCellLayouts.add((PageNoTextCellLayout)cellLayout);
					} else {
						cellLayout = m_pageNoTextCellLayouts.get(m_pageNoTextCellLayoutIndex);
						m_pageNoTextCellLayoutIndex++;
					}
				} else if ("Total Pages".equals(atts.getValue("type"))) 
					cellLayout = new NPagesTextCellLayout(col,width,halign,numeric);
				setStyle(qName, atts, cellLayout);
				// Cells already formatted by the producer keep their text as given, without a
				// display format.
				if (! "Yes".equals(atts.getValue("eformatted")))
					cellLayout.setDifo(difo);
				// showAsImage replaces the text cell with an image cell; the text cell's style is
				// still pushed and is popped in endElement.
				if ("Yes".equals(atts.getValue("showAsImage"))){
					int imageHeight = atts.getValue("height") == null ? 1 : parseInt(atts.getValue("height"),-1);
					int imageHAlign = getAlign(atts.getValue("halign"));
					int imageVAlign = getAlign(atts.getValue("valign"));
					ImageCellLayout imageCellLayout = new ImageCellLayout(col, width, imageHeight, imageHAlign, imageVAlign, null, false);
					m_currentRow.addCell(imageCellLayout);
				} else {
					m_currentRow.addCell(cellLayout);
					// A missing height means a single line; only values above 1 are carried to
					// following llines.
					int height = atts.getValue("height") == null ? 0 : parseInt(atts.getValue("height"),-1);
					if (height > 1) {
						Object arrays[] = {cellLayout.copy(), new int[] {height - 1}};
						m_fieldsWithHeightHigherThanOne.addElement(arrays);
					}
					// skip starts a countdown that writeHTML uses to repeat the cell on following
					// rows through m_waitingFields.
					int skip = atts.getValue("skip") == null ? 0 : parseInt(atts.getValue("skip"),-1);
					if (skip > 0) {
						cellLayout.setWait(skip);
						cellLayout.setCurrentWait(skip);
					}
					String font = getFont(atts,true);
					if (font != null && !font.equals(""))
						cellLayout.setFont(font);
				}
			}
			else if (qName.equals("text")) {
				int halign = getAlign(getHAlign(atts));
				String font = getFont(atts,true);
				Style style=createStyle(qName,atts);
				String widthStr=atts.getValue("width");
				String content = atts.getValue("content");
				int width=-1;
				// A width equal to the content length is treated as none, so the content goes
				// through addCells and box-drawing or dash runs can become line cells.
				if (widthStr!=null && !widthStr.isEmpty()) {
					try {
						width=Integer.parseInt(widthStr);
						if (width==content.length())
							width=-1;
					}
					catch(Exception ex) {
						width=-1;
					}
				}
				int skip = atts.getValue("skip") == null ? 0 : parseInt(atts.getValue("skip"),-1);
				if (width==-1)
					addCells(parseInt(atts.getValue("col"),-1),content,font,halign,skip,style);
				else
					addCell(parseInt(atts.getValue("col"),-1),content,width,-1,font,halign,skip,style);
			}
			else if (qName.equals("bgitem")) {
				int col = parseInt(atts.getValue("col"),-1);
				int width = parseInt(atts.getValue("width"),-1);
				// A border type of -1 makes writeHTML emit this as a styled empty border cell.
				LinesCellLayout cellLayout = new LinesCellLayout(col,width,-1);
				setStyle(qName, atts, cellLayout);
				m_currentRow.addCell(cellLayout);
			}
			else if (qName.equals("layout")) {
				createStyle(qName,atts);
				String font = getFont(atts,false);
				if (font != null && !font.equals("")) {
					m_layoutFont = font;
					// A layout font without a size inherits the report's " (N pt)" suffix: report
					// "Arial (9 pt)" and layout "Courier" give "Courier (9 pt)".
					if (m_reportFont.indexOf("pt)")!=-1 && m_layoutFont.indexOf("pt)")==-1) {
						int pos = m_layoutFont.indexOf(" (");
						if (pos != -1)
							m_layoutFont = m_layoutFont.substring(0, pos);
						pos = m_reportFont.indexOf(" (");
						m_layoutFont += m_reportFont.substring(pos);
					}
				}
				// justify is reset for each layout so one layout's setting does not reach the
				// next.
				m_layoutJustify = null;
				String justify = atts.getValue("justify");
				if (justify != null && ! justify.isEmpty()) {
					m_layoutJustify = "Yes".equals(justify);
				}
				// In exact-position mode the layout itself is a row template with its own height
				// and fixed offset.
				if (useExactPosition()){
					String layoutID = atts.getValue("id");
					m_currentRow = new RowLayout();
					m_currentRow.setFont(m_layoutFont);
					m_rowLayouts.put(layoutID, m_currentRow);
					m_currentRow.setHeight((float)parseDouble(atts.getValue("height"),-1));
					m_currentRow.setFixedOffset((float)parseDouble(atts.getValue("fixedoffset"),-1));
				}
			}
			else if (qName.equals("locale")) {
				m_locale=atts.getValue("value");
			}
			else if (qName.equals("bidi")) {
				//If BIDI was set to true somewhere, we can't turn it off again
				if (!m_bidi)
					m_bidi="1".equals(atts.getValue("value"));
			}
			else if (qName.equals("style") && getPass()==1) {
				String name=atts.getValue("name");
				Style style=createStyle(qName,atts);
				style.setName(name);
				m_styles.add(style);
			}
		}
		catch(StopParsingException ex) {
			throw ex;
		}
		catch(Exception ex) {
			throw new SAXException(ex);
		}
	}
	
	/**
	 * Returns the first style with that name, or Style.EMPTY_STYLE when there is none.
	 */
	public Style getStyle(String name) {
		for (Style s:m_styles) {
			if (name.equals(s.getName()))
				return s;
		}
		return Style.EMPTY_STYLE;
	}
	
	private void checkFixedOffset(Attributes atts) {
		// Reset for every row so an offset from an earlier row is not reused; getRowFixedOffset
		// then falls back to the layout's value.
		m_rowFixedOffset = -1;
		String fixedOffset = atts.getValue("fixedoffset");
		if (fixedOffset != null && ! fixedOffset.isEmpty()) {
			m_rowFixedOffset=(float)parseDouble(atts.getValue("fixedoffset"),-1);
		}
	}
	/**
	 * Splits one text run into cells. Ordinary characters form text cells, dash or equals runs
	 * (when the text holds "---" or "===") and U+2500 runs form horizontal line cells, and each
	 * character from U+2501 to U+256C becomes a one-column line cell. currentCol advances by each
	 * flushed cell's length, so the cells tile the original columns.
	 */
	private void addCells(int col, String text, String font, int halign, int skip,
			Style style) {
		int borderType = -1;
		int currentCol=col;
		String current="";
		//Need to look for cases where characters like ----- have been used to represent a
		//horizontal line. If so we need to replace it with a LinesCellLayout.
		boolean areThereCharactersForHorizontalLines=text.indexOf("---")!=-1 || text.indexOf("===")!=-1;
		// Each flushed cell gets the style in use so far; afterwards style returns to this copy,
		// so a black line colour does not spread to the following text.
		Style defaultStyle=style.copy();
		for (int i=0;i<text.length();i++) {
			char c=text.charAt(i);
			int len=current.length();
			boolean isBorderCharacter=c>='\u2501' && c<='\u256c'; //Unicode character between 0x2501 and 0x256C 
			
			// A box-drawing character flushes the text collected before it, so the character gets
			// its own cell.
			if (isBorderCharacter && len>0) {
				addCell(currentCol,current,-1,borderType,font,halign,skip,style);
				style=defaultStyle;
				currentCol+=len;
				current="";
			}

			current+=c;
			// For "Total ----", the first dash flushes "Total " as a text cell. The dashes then
			// gather into one line cell of width 4 with border type 1, and equals signs give type
			// 12.
			if (c=='\u2500' || (areThereCharactersForHorizontalLines && 
					(c=='-' || c=='='))) {
				if (len>0) {
					if (borderType!=1 && borderType!=12) {
						String str=current.substring(0,current.length()-1);
						addCell(currentCol,str,-1,borderType,font,halign,skip,style);
						style=defaultStyle;
						currentCol+=str.length();
						current=""+c;
					}
				}
				if (c=='=') {
					borderType=12;
					// Dash and equals lines without a foreground colour are drawn in black, using
					// a copy so the shared style stays unchanged.
					if (style.getForegroundColor()==null) {
						style=style.copy();
						style.setForegroundColor("0x000000");
					}
				}
				else if (c=='-') {
					borderType=1;
					if (style.getForegroundColor()==null) {
						style=style.copy();
						style.setForegroundColor("0x000000");
					}
				}
				else
					borderType=1;
			}
			else if (c=='\u2502') {
				borderType=2;
			}
			else if (isBorderCharacter) {
				// Vertical pieces give type 2; the others map by range to 1 (horizontal) or 3 to
				// 11 (corners, tees and crosses), the classes that writeBorderCell emits.
				if (c=='\u2502' || c=='\u2503' || c=='\u2506' || c=='\u2507' || c=='\u250a' || c=='\u250b') {
					borderType=2;
				} else {			
					if (c<='\u250b')
						borderType=1;
					else if (c<='\u250f') 
						borderType=3;
					else if (c<='\u2513') 
						borderType=4;
					else if (c<='\u2517') 
						borderType=5;
					else if (c<='\u251b') 
						borderType=6;
					else if (c<='\u2523') 
						borderType=7;
					else if (c<='\u252b') 
						borderType=8;
					else if (c<='\u2533') 
						borderType=9;
					else if (c<='\u253b') 
						borderType=10;
					else 
						borderType=11;
				}
			}
			else if ((borderType==1 || borderType==12) && current.length()>1) {
				String str=current.substring(0,current.length()-1);
				addCell(currentCol,str,-1,borderType,font,halign,skip,style); 
				style=defaultStyle;
				currentCol+=str.length();
				current=""+c;
				borderType=-1;
			}
			
			// Each box-drawing character is written as its own one-column cell right away.
			if (isBorderCharacter) {
				addCell(currentCol,current,-1,borderType,font,halign,skip,style);
				style=defaultStyle;
				currentCol++;
				current="";
				borderType=-1;
			}
		}
		
		if (current.length()>0)
			addCell(currentCol,current,-1,borderType,font,halign,skip,style);
		
		//Restore the style
		style=defaultStyle;
	}
	
	/**
	 * Adds either a text cell (borderType below 0) or a line cell covering text.length() columns
	 * to m_currentRow.
	 */
	private CellLayout addCell(int col, String text,int width, int borderType, String font, int halign, int skip,Style style) {
		CellLayout cellLayout=null;
		if (borderType<0) {
			int realWidth = text.length();
			// Without an explicit width, each 8-character placeholder counts as 2 columns: "Page
			// %pageno;" has length 13 and gets width 7.
			if (width<0) {
				if (text.indexOf("%npages;")!=-1)
					realWidth -= 6;
				else if (text.indexOf("%pageno;")!=-1)
					realWidth -= 6;
			} else
				realWidth=width;
			cellLayout = new TextCellLayout(col, text, realWidth, halign);
			if (font != null && !font.isEmpty())
				((TextCellLayout)cellLayout).setFont(font);
			cellLayout.setStyle(style);
			if (skip > 0) {
				((TextCellLayout)cellLayout).setWait(skip);
				((TextCellLayout)cellLayout).setCurrentWait(skip);
			}
		} else {
			cellLayout = new LinesCellLayout(col, text.length(), borderType);
			cellLayout.setStyle(style);
		}
		m_currentRow.addCell(cellLayout);
		return cellLayout;
	}
	
	/**
	 * The script's lastPage uses m_countPages as counted on pass 1. gotoPage adds offsetTop up the
	 * offsetParent chain and scrolls 8 pixels above the page div.
	 */
	protected void writeReportEnd() throws IOException {
		write("\n</table>");
		
		if (m_showNavigation) {
			write("\n<script type=\"text/javascript\">");
			write("\n\t function lastPage() {");
			write("\n\t\t gotoPage(" + m_countPages + ");");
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
		// The right margin cell, then writeEndTag closes the row that writeStartOfNewLine opened.
		write("<td class='rc'>&nbsp;</td>");
		writeEndTag();
	}

	
	@Override
	public void endElement(String namespaceURI, String lName,String qName) throws SAXException {
		try {
			if (qName.equals("report")) {
				endStyle(qName);
				// Clearing the flag keeps a final pagebreak from producing a header after the last
				// page.
				m_pendingPagebreak=false;
				writeReportEnd();
			}
			else if (qName.equals("row")) {
				// The row is written before its style is popped, so cells in writeHTML still see
				// the row's temporary styles.
				writeRow();
				endStyle(qName);
			} else if (qName.equals("e")) {
				// Assigns the collected text to the next cell that takes e text, applying the e's
				// class.
				if (m_currentRow!=null && isCharactersStarted()) { 
					m_currentRow.addE(getCharacters(),m_currentClass);
					stopCharacters();
				}
			} else if (qName.equals("barcode")) {
				if (m_inBody) {
					if (m_currentRow!=null && isCharactersStarted()) { 
						String barcodeValue=getCharacters();
						// A caption set in startElement takes precedence over the text inside the
						// barcode element.
						if (m_currentRow.getCurrentBarCode().getValue()==null)
							m_currentRow.getCurrentBarCode().setValue(barcodeValue);
						// Restores the text that came before the barcode, so the enclosing e
						// continues as if the barcode were absent.
						startCharacters();
						addCharacters(m_currentCharactersBeforeBarcode);
					}
				} else {
					endStyle(qName);
					m_currentBarcodeCellLayout=null;
				}
			} else if (qName.equals("option")) {
				if (m_currentOptionName!=null && m_currentBarcodeCellLayout!=null) {
					m_currentBarcodeCellLayout.addOption(m_currentOptionName,getCharacters());
					stopCharacters();
				}
			} else if (qName.equals("emptyline")) {
				// Only exact-position mode opens an emptyline row in startElement, so only it
				// writes one here.
				if(useExactPosition()) {
					writeRow();
				}
			}
			else if (qName.equals("lline")) {
				//when this tag is finished we need to sort all the cells, and adjust
				//their length if need be.
				if (m_currentRow!=null)
					m_currentRow.sort();
				endStyle(qName);
			}
			
			else if (qName.equals("layout")) {
				endStyle(qName);
				// Following llines outside a layout must not inherit this layout's font.
				m_layoutFont=null;
			}
			else if (qName.equals("special") || qName.equals("field") ||
					qName.equals("text") ||	
					qName.equals("bgitem")) {
				endStyle(qName);			
			}
			else if (qName.equals("image") || qName.equals("signature") || qName.equals("svg")) {
				endStyle(qName);
			}
		}
		catch(StopParsingException ex) {
			throw ex;
		}
		catch(Exception ex) {
			throw new SAXException(ex);
		}
	}

	/**
	 * Writes the current row with pending skip cells added only for this output. The copy is
	 * needed because writeHTML adds to and removes from m_waitingFields. clearEs then empties
	 * texts and restores styles so the template can be reused.
	 */
	private void writeRow() throws IOException {
		if (m_currentRow != null) {
			ArrayList<TextCellLayout> waitingFieldsCopy = new ArrayList<TextCellLayout>();
			for (TextCellLayout cellLayout : m_waitingFields)
				waitingFieldsCopy.add(cellLayout);
			for (TextCellLayout cellLayout : waitingFieldsCopy)
				m_currentRow.addCell(cellLayout);
			m_currentRow.writeHTML();
			for (TextCellLayout cellLayout : waitingFieldsCopy)
				m_currentRow.removeCell(cellLayout);
			m_currentRow.clearEs();
			writeEndOfLine();
		}
	}

	/**
	 * Keeps the maximum per font: recording 80 and then 72 for the same font leaves 80.
	 */
	private void fillNumberOfCharactersOnLinePerFont(String font, int numberOfCharacters) {
		if (font != null) {
			if (m_numberOfCharactersOnLinePerFont.containsKey(font)) {
				if (m_numberOfCharactersOnLinePerFont.get(font).intValue() < numberOfCharacters)
					m_numberOfCharactersOnLinePerFont.put(font,new Integer(numberOfCharacters));
			} else
				m_numberOfCharactersOnLinePerFont.put(font,new Integer(numberOfCharacters));
		}
	}
	
	/**
	 * A line template: cells in column order plus a cursor m_index that hands out cells to e
	 * elements in sequence.
	 */
	public class RowLayout {
		private int m_index = 0;
		private Vector<CellLayout> m_cellLayouts = new Vector<CellLayout>();
		private String m_rowFont;
		private Boolean m_rowJustify;
		private float m_height = -1;
		private float m_fixedOffset = -1;
		private boolean m_firstTextIsRtl = false;
		
		public void setFont(String font) {
			m_rowFont = font;
		}

		public void setJustify(boolean justify) {
			m_rowJustify = justify;
		}

		public void addCell(CellLayout cellLayout) {
			m_cellLayouts.addElement(cellLayout);
		}
		public void removeCell(CellLayout cellLayout) {
			m_cellLayouts.removeElement(cellLayout);
		}
		public boolean hasCell(CellLayout cell) {
			return m_cellLayouts.contains(cell);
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
		public void setFixedOffset(float fixedOffset) {
			m_fixedOffset = fixedOffset;
		}
		public float getFixedOffset() {
			return m_fixedOffset;
		}
		/**
		 * Sorts cells and then fits the width of each non-overlapping cell to the gap before the
		 * next one. Shrinking always applies; growing applies only to expandable cells that are
		 * left-aligned text or not text. Width-1 cells are never changed. Example: a left text
		 * cell at col 1 with width 5 before a text cell at col 10 with width 4 gets maxWidth
		 * 9-1=8.
		 */
		public void sort() {
			Collections.sort( m_cellLayouts );
			CellLayout prevCellLayout = null;
			for (int i = 0; i < m_cellLayouts.size(); i++) {
				CellLayout cellLayout = (CellLayout)m_cellLayouts.elementAt(i);
				if (! cellLayout.canOverlap()) {
					if (prevCellLayout != null) {
						int col = prevCellLayout.getCol();
						if (prevCellLayout.getWidth() != 1) {
							int maxWidth = cellLayout.getCol() - col;
							if (prevCellLayout instanceof TextCellLayout) {
								if (cellLayout instanceof TextCellLayout) {
									if (cellLayout.getWidth() > 2)
										maxWidth--;
								}
							}
							if (prevCellLayout.getWidth() < maxWidth) {
								boolean expandable =
									!(prevCellLayout instanceof TextCellLayout)
									|| ((TextCellLayout)prevCellLayout).getAlign() == TextCellLayout.LEFT;
								expandable = expandable && prevCellLayout.isExpandable();
								if (expandable) {
									prevCellLayout.setWidth(maxWidth);
								}
							} else if (prevCellLayout.getWidth() > maxWidth) {
								prevCellLayout.setWidth(maxWidth);
							}
						}
					}
					prevCellLayout = cellLayout;
				}
			}
			if (m_cellLayouts.size() > 0) {
				CellLayout lastCellLayout = (CellLayout)m_cellLayouts.lastElement();
				// The line length is the last cell's end column: col 70 with width 11 records 80
				// under the layout font.
				int numberOfCharacters = lastCellLayout.getCol() + lastCellLayout.getWidth() - 1;
				fillNumberOfCharactersOnLinePerFont(m_layoutFont,numberOfCharacters);
			}
		}
		/**
		 * Uses the widest line recorded for this row's font, otherwise the report's pwidth.
		 */
		public int getNumberOfCharacters() {
			if (m_rowFont != null) {
				Integer value = m_numberOfCharactersOnLinePerFont.get(m_rowFont);
				if (value != null)
					return value.intValue();
			}
			return m_pwidth;
		}
		public String getRowFont() {
			if (m_rowFont == null)
				return m_reportFont;
			else
				return m_rowFont;
		}
		/**
		 * Precedence: the row's own justify, then the report's, and otherwise true.
		 */
		public boolean getRowJustify() {
			if (m_rowJustify != null)
				return m_rowJustify.booleanValue();
			else if (m_justify != null)
				return m_justify.booleanValue();
			else
				return true;
		}
		public void createTempStyles() {
			for (int i = 0; i < m_cellLayouts.size(); i++) {
				CellLayout prevCellLayout = (CellLayout)m_cellLayouts.get(i);
				// Cells that take no e text would otherwise miss the row style; createTempStyle
				// backs up their style so clearEs can restore it.
				if (!prevCellLayout.hasE() && m_currentStyles.size()>0) {
					createTempStyle(prevCellLayout, null);
				}
			}
		}
		private void createTempStyle(CellLayout layout, String theClass) {
			layout.backup();
			Style backupStyle = layout.getStyle();
			layout.setStyle(createStyle(backupStyle, theClass));
		}
		/**
		 * Fills the next e cell and advances the cursor; a class or an active style stack gives
		 * the cell a temporary style first.
		 */
		public void addE(String e,String theClass) {
			CellLayout cellLayout = get(true);
			if (cellLayout!=null) {
				if (theClass!=null || m_currentStyles.size()>0)
					createTempStyle(cellLayout, theClass);
				cellLayout.setText(e);
			}
		}
		public void clearEs() {
			// Rewinds the cursor and clears text, barcode and temporary style, so the next row
			// starts from the template again.
			m_index = 0;
			for (int i = 0; i < m_cellLayouts.size(); i++) {
				CellLayout prevCellLayout = (CellLayout)m_cellLayouts.elementAt(i);
				prevCellLayout.setText("");
				prevCellLayout.setBarCode(null);
				prevCellLayout.restore();
			}
		}
		public int getIndex() {
			return m_index;
		}
		/**
		 * Skips cells that take no e text and returns the next one, advancing past it only when
		 * increaseIndex is true. At the end it returns null but still advances when increaseIndex
		 * is true.
		 */
		private CellLayout get(boolean increaseIndex) {
			while (m_index < m_cellLayouts.size()) {
				CellLayout cellLayout = (CellLayout)m_cellLayouts.get(m_index);
				if (!cellLayout.hasE()) 
					m_index++;
				else {
					if (increaseIndex)
						m_index++;
					return cellLayout;
				}
			}
			if (increaseIndex)
				m_index++;
			return null;
		}
		public void addBarCode(BarCode barcode) {
			CellLayout cellLayout = get(false);
			if (cellLayout!=null)
				cellLayout.setBarCode(barcode);
		}
		public BarCode getCurrentBarCode() {
			// Relies on addBarCode's get(false) having left m_index on the barcode's cell; it must
			// be below the cell count.
			return m_cellLayouts.get(m_index).getBarCode();
		}
		public String getFont(CellLayout cellLayout) {
			if (cellLayout == null)
				return m_reportFont;
			else if (cellLayout instanceof TextCellLayout && ((TextCellLayout)cellLayout).getFont() != null)
				return ((TextCellLayout)cellLayout).getFont();
			else if (m_rowFont != null)
				return m_rowFont;
			else
				return m_reportFont;
		}
		/**
		 * Removes newlines and expands each tab to the next multiple of the tab width: "ab\tc"
		 * with 8 puts 6 spaces at position 2. Each expansion needs no more spaces than the fixed
		 * blank string in spaces() holds.
		 */
		public String replaceTabs(String str,int numberOfSpacesForTab) {
			if (str == null)
				return null;
			if (useExactPosition()) {
				return str;
			} else {
				String s = str.replaceAll("\n", "");
				int pos = s.indexOf("\t");
				while (pos != -1) {
					int c = numberOfSpacesForTab - pos % numberOfSpacesForTab;
					s = s.substring(0, pos) + spaces(c) + s.substring(pos + 1);
					pos = s.indexOf("\t");
				}
				return s;
			}
		}
		public String spaces(int n) {
			return "                                         ".substring(0, n);
		}
		/**
		 * Walks the cells with a running column col: gaps before a cell become blank text cells,
		 * and an overlapping cell rewinds col to its own column. Each cell is then written by its
		 * type, and col advances by the cell width.
		 */
		public void writeHTML() throws IOException {
			int numberOfCharacters = getNumberOfCharacters();
			setNumberOfCharactersForTheCurrentLine(numberOfCharacters,getRowFont(),getRowJustify());
			boolean foundFirstText = false;
			m_firstTextIsRtl = false;
			int col = 1;
			for (int i = 0; i < m_cellLayouts.size(); i++) {
				CellLayout cellLayout = (CellLayout)m_cellLayouts.elementAt(i);
				String text = cellLayout.getText();
				if (text == null)
					text = "";
				if (text.length() > 0 && ! foundFirstText) {
					foundFirstText = true;
					// Only the first non-empty cell decides whether the line counts as
					// right-to-left, as reported by isFirstTextOfCurrentLineRtl.
					m_firstTextIsRtl = isRtlText(text);
				}
				if (cellLayout instanceof LinesCellLayout && ((LinesCellLayout)cellLayout).getBorderType() == -1) {
					writeBorderCell(cellLayout.getCol(), cellLayout.getWidth(), -1,((LinesCellLayout)cellLayout).getStyle()); //Empty space
				} else {
					if (col < cellLayout.getCol() && !useExactPosition()) {
						writeTextCell("", col, cellLayout.getCol() - col, 0, false, "", null);
						col += cellLayout.getCol() - col;
					} else if ( col > cellLayout.getCol() )
						col = cellLayout.getCol();
					if (cellLayout instanceof TextCellLayout) {
						text = ((TextCellLayout)cellLayout).formatAccordingToDifo(text);
						text = replaceTabs(text,m_numberOfSpacesForTab);
						// %npages; becomes the total page count. %pageno; uses the first
						// page-number cell's text when there is one, otherwise the pagebreak
						// counter.
						if (text.indexOf("%npages;")!=-1)
							text = text.replaceAll("%npages;",getNumberOfPages()+"");
						if (text.indexOf("%pageno;")!=-1) {
							String pageno = ""+m_pageNoPageBreak;
							PageNoTextCellLayout pageNoTextCellLayout = null;
							if (m_pageNoTextCellLayouts.size()>0)
								pageNoTextCellLayout = (PageNoTextCellLayout)m_pageNoTextCellLayouts.get(0);
							if (pageNoTextCellLayout != null)
								if (pageNoTextCellLayout.getText() != null)
									pageno = pageNoTextCellLayout.getText();
							text = text.replaceAll("%pageno;",pageno);
						}
					}
					if (cellLayout instanceof LinesCellLayout) {
						LinesCellLayout layoutCell=(LinesCellLayout)cellLayout;
						
						//Need to check also if we are in bidi mode, since corners 
						//will have to flip too
						int borderType=layoutCell.getBorderType();
						// In right-to-left output the mirrored corner and tee types swap in pairs
						// (3 with 4, 5 with 6, 7 with 8).
						if (isBidi()) {
							if (borderType==3)
								borderType=4;
							else if (borderType==4)
								borderType=3;
							else if (borderType==5)
								borderType=6;
							else if (borderType==6)
								borderType=5;
							else if (borderType==7)
								borderType=8; 
							else if (borderType==8)
								borderType=7;
						}
						writeBorderCell(col, cellLayout.getWidth(), 
										borderType,
										layoutCell.getStyle());
					} else if (cellLayout instanceof TextCellLayout) {
						TextCellLayout textCellLayout = (TextCellLayout)cellLayout;
						writeTextCell(text, col, textCellLayout.getWidth(), textCellLayout.getAlign(), textCellLayout.addAnotherCellForTheMinusSign(), getFont(cellLayout),textCellLayout.getStyle());
						if (textCellLayout.getBarCode()!=null) {
							writeBarcode(col, textCellLayout.getWidth(), textCellLayout.getBarCode(),getFont(cellLayout),cellLayout.getStyle());
						}
					} else if (cellLayout instanceof ImageCellLayout) {
						writeImage(col,cellLayout.getWidth(),((ImageCellLayout)cellLayout).getHeight(),text,((ImageCellLayout)cellLayout).getHAlign(),((ImageCellLayout)cellLayout).getVAlign(),cellLayout.getStyle(),((ImageCellLayout)cellLayout).getSignatureId(),((ImageCellLayout)cellLayout).isSvg(),false);
					} else if (cellLayout instanceof BarcodeCellLayout) {
						// Layout barcode cells get a fresh BarCode at position 1, with the cell
						// text as its value, which is base64-decoded when possible.
						BarCode barcode = new BarCode(-1,((BarcodeCellLayout)cellLayout).getWidth(),((BarcodeCellLayout)cellLayout).getHeight(),((BarcodeCellLayout)cellLayout).getOptions(),1,true);
						barcode.setValue(text);
						barcode.setJ4LType(((BarcodeCellLayout)cellLayout).getType());
						BML2HTML.this.writeBarcode(col, cellLayout.getWidth(), barcode,null,cellLayout.getStyle());
					}
					if (cellLayout instanceof TextCellLayout) {
						TextCellLayout textCellLayout = (TextCellLayout)cellLayout;
						// Skip countdown: on the original cell (currentWait equals wait) a copy
						// with currentWait = wait-1 and wait = -1 is queued. Each later row writes
						// the copy and decrements it; once at zero, the copy is written one last
						// time and dropped. With skip 2 the copy appears on the next three rows.
						if (textCellLayout.getCurrentWait() > 0) {
							if (textCellLayout.getCurrentWait() == textCellLayout.getWait()) {
								TextCellLayout newCellLayout = (TextCellLayout)textCellLayout.copy();
								newCellLayout.setCurrentWait(newCellLayout.getWait()-1);
								newCellLayout.setWait(-1);
								m_waitingFields.add(newCellLayout);
							} else
								textCellLayout.setCurrentWait(textCellLayout.getCurrentWait() - 1);
						} else if (textCellLayout.getWait() == -1) 
							m_waitingFields.remove(textCellLayout);
					}
					if (cellLayout.getWidth() > 0)
						col+=cellLayout.getWidth();
				}
			}
		}
		/**
		 * Shifts the barcode right by its position within the cell and narrows it by the same
		 * amount.
		 */
		public void writeBarcode(int col, int width, BarCode barcode, String font, Style style) throws IOException {
			BML2HTML.this.writeBarcode(col+barcode.m_position,width-barcode.m_position, barcode,font,style);
		}
	}
	
	public class BarCode {
		private int m_width;
		private int m_height;
		private int m_type;
		private String m_options;
		private int m_position;
		private String m_value;
		private boolean m_base64Encoded;
		private String m_j4lType;
		private boolean m_rotated=false;
	
		/**
		 * position is the column offset of the barcode inside its cell; base64encoded decides
		 * whether setValue decodes.
		 */
		public BarCode(int type,int width,int height,String options,int position, boolean base64encoded) {
			m_type = type;
			m_width = width;
			m_height = height;
			m_options = options;
			m_position = position;
			m_base64Encoded = base64encoded;
		}
		public void setValue(String value) {
			// Decodes base64 into UTF-8 text; if decoding fails, the raw value is kept.
			if (m_base64Encoded) {
				try {
					byte[] byteValue = Base64.decode(value);
					value = new String(byteValue,"UTF-8");
				}
				catch(Exception ex) {
				}
			}
			m_value = value;
		}
		public String getJ4LType() {
			return m_j4lType;
		}
		public void setJ4LType(String type) {
			m_j4lType=type;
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
			m_rotated=rotated;
		}
		public boolean isRotated() {
			return m_rotated;
		}
	}
	
	@Override
	public void convert(String inputFileName, String outputFileName) throws SAXException, IOException {
		// A report counts as large when the input file exceeds 500 KB; each page then gets its own
		// table.
		m_largeReport = getLocalFile(inputFileName).length() / 1024 > LARGE_REPORT;
		super.convert(inputFileName, outputFileName);
	}
	
	public static void convertBML(String inputFileName, String outputFileName, boolean showCompanyLogo, boolean  showNavigation, String font, String monospacedFont, boolean bidi) {
		try {
			BML2HTML bmlConverter = new BML2HTML();
			bmlConverter.m_showCompanyLogo = showCompanyLogo;
			bmlConverter.m_showNavigation = showNavigation;
			bmlConverter.m_font = font;
			bmlConverter.m_monospacedFont = monospacedFont;
			// Any "Monospaced" name in the monospaced font is replaced with "Courier New".
			bmlConverter.m_monospacedFont=bmlConverter.m_monospacedFont.replaceAll("Monospaced", "Courier New");
			bmlConverter.m_bidi = bidi;
			bmlConverter.convert(inputFileName, outputFileName);
		} catch (Exception e) {
			// Every failure reaches the caller as an unchecked exception with its cause.
			throw new RuntimeException("Cannot create the HTML file", e);
		}
	}
	/**
	 * The form that BMLConverter calls, with String arguments only; errors reach the caller.
	 */
	public static String convertBML(String inputFileName, String outputFileName) throws Exception {
		// Uses the defaults from init and lets exceptions reach the caller; the return value is
		// the base converter's report id.
		BML2HTML bmlConverter = new BML2HTML();
		bmlConverter.convert(inputFileName, outputFileName);
		return bmlConverter.getReportId();
	}
	public static void convertBML2HTML(String inputFileName, String outputFileName, boolean showCompanyLogo, boolean showNavigation, String font, String monospacedFont, boolean bidi) {
		convertBML(inputFileName, outputFileName, showCompanyLogo, showNavigation, font, monospacedFont, bidi);
	}
	/**
	 * Counts pagebreak end tags in a quick pre-parse; more than 100 (101 or above) hands the file
	 * to the PDF converter and returns its result. Any failure in the pre-parse or the PDF call is
	 * swallowed and the HTML conversion runs instead, returning "HTML".
	 */
	public static String convertToHTML(String inputFileName, String outputFileName, boolean showCompanyLogo, boolean showNavigation, String font, String monospacedFont, boolean bidi) {
		try {
			final int[] numberOfPages = {0};
			XMLReader parser = IOUtils.createXMLReader();
			parser.setContentHandler(new DefaultHandler() {
				@Override
				public void endElement(String namespaceURI, String lName,String qName) throws SAXException {
					if (qName.equals("pagebreak"))
						numberOfPages[0]++;
				}
			});
			parser.setFeature("http://xml.org/sax/features/namespaces", false);
			parser.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
			parser.parse(inputFileName);
			if (numberOfPages[0] > 100) {
				return BML2PDF.convertToPDF(inputFileName, outputFileName, showCompanyLogo, showNavigation, font, monospacedFont, bidi);
			}
		} catch (Exception e) {
		}
		convertBML(inputFileName, outputFileName, showCompanyLogo, showNavigation, font, monospacedFont, bidi);
		return "HTML";
	}
	
	public boolean isMonospaced() {
		return m_monospace;
	}
	/**
	 * Uses PageNo when the report has page-number fields, otherwise the pages counted from
	 * pagebreaks.
	 */
	public int getNumberOfPages() {
		if (m_pageNo != null) {
			return m_pageNo.getNumberOfPages();
		}
		return m_countPages;
	}
	public CellLayout getLastAddedCell() {
		return m_currentRow.getLastAddedCell();
	}
	public float getRowHeight() {
		return m_currentRow.getHeight();
	}
	public boolean isFirstTextOfCurrentLineRtl() {
		return m_currentRow.m_firstTextIsRtl;
	}
	public float getRowFixedOffset() {
		// The row's own fixedoffset wins; otherwise the current layout's offset is used.
		if (m_rowFixedOffset<0 && m_currentRow!=null)
			return m_currentRow.getFixedOffset();
		
		return m_rowFixedOffset;
	}
	
	public boolean useExactPosition() {
		// Always false here; the exact-position branches in this class serve converters that
		// override it.
		return false;
	}
	/**
	 * Only the first letter decides: it counts as right-to-left when its code lies in 1488..1791
	 * (0x05D0..0x06FF, Hebrew letters through the Arabic block). Text with no letters is treated
	 * as left-to-right.
	 */
	public boolean isRtlText(String text) {
		for( int i = 0; i < text.length(); i++ ){
			char c = text.charAt(i);
			if( Character.isLetter(c) ){
				return c >= 1488 && c <= 1791;
			}
		}
		return false;
	}
}
