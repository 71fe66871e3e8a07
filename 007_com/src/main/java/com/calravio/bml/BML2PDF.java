/*
 * Converts a report markup document to PDF with iText by overriding the write callbacks of the
 * HTML converter it extends. getNumberOfPasses reports two passes. Pass 1 counts lines per page
 * and per layout and, with dynamic columns, measures and saves cell widths. Pass 2 collects text,
 * borders, images and barcodes into a Grid for the current column count and draws it onto the
 * page's direct content when the width changes, a page starts or the report ends. m_currentYPos
 * tracks the vertical position: it is reset at each page top and lowered per line by the line
 * height, or by the row height in exact positioning. Settings come from a properties file, where a
 * report-prefixed key beats the plain key, and from attributes read in startElement.
 */
package com.calravio.bml;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeDatamatrix;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeEANSUPP;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BarcodePDF417;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class BML2PDF extends BML2HTML {
  /**
   * Output path stored by convert before the base class runs; writeReportHeader opens a
   * FileOutputStream on it when it first creates the document.
   */
  private String m_pdfFileName;
  /**
   * Created on the first writeReportHeader call, kept for both passes and closed by convert;
   * methods that read its page size rely on the report header having been written first.
   */
  private Document m_document;
  private PdfWriter m_pdfWriter;
  /**
   * Base fonts configured through properties, filled by getFont under the plain font name and,
   * when a report id is known, also under the report-prefixed name.
   */
  private java.util.HashMap<String, BaseFont> m_fonts = new HashMap<String, BaseFont>();
  /**
   * Fallback base fonts rebuilt at every report header: getFont uses m_courier when its
   * isBackground flag is true and m_arial otherwise, whenever no configured font matches.
   */
  private BaseFont m_arial;
  private BaseFont m_courier;
  /**
   * Y coordinate of the current line in PDF points, measured up from the page bottom, so moving to
   * the next line subtracts from it; startYPos sets it to the page top minus the top margin.
   */
  private float m_currentYPos;
  /**
   * Width of one character column in points: usable page width divided by the column count,
   * recomputed at each report header and whenever a line sets its own column count.
   */
  private float m_charWidth;
  /**
   * Height of one text line in points, used by calcYPos outside exact positioning; derived in
   * writeReportHeader from m_charWidth and the pass 1 line count.
   */
  private float m_charHeight;
  // margins (in page pixels)
  private float m_leftMargin;
  private float m_rightMargin;
  private float m_topMargin;
  private float m_bottomMargin;
  /**
   * Lines counted on the current page during pass 1; reset at each report and page header.
   */
  private int m_linesPerPage;
  /**
   * Largest pass 1 page line count. In pass 2 it limits m_charHeight and, when pages are broken
   * locally, is the line number that triggers a new page. It starts at zero, so the first division
   * by it in writeReportHeader yields infinity and imposes no limit.
   */
  private int m_linesPerPageMax;
  /**
   * Set when the line height had to be raised to twice the column width; pass 2 then starts new
   * pages itself after m_linesPerPageMax lines, except in exact positioning.
   */
  private boolean m_doPageBreaksMySelf = false;
  /**
   * Pass 2 line number on the current page, reset to zero by writePageHeader and compared with
   * m_linesPerPageMax.
   */
  private int m_lineNr = -1;
  /**
   * Font file paths filled by tryToFindArialFonts; getITextFont picks among them.
   */
  private String m_arialuniFont;
  private String m_arialFont;
  private String m_couriernewFont;
  /**
   * Colour of grid border lines, replaced at each report header by the line-color-r, -g and -b
   * properties, which default to 192 each.
   */
  private java.awt.Color m_lineColor = java.awt.Color.LIGHT_GRAY;
  /**
   * Debug mode draws outlines around empty lines and is passed into each Grid; the second flag
   * adds a properties page in pass 2.
   */
  private boolean m_debug = false;
  private boolean m_debugShowProps = false;
  /**
   * Set once a right-aligned number with a trailing non-digit sign is seen; while it is false,
   * pass 2 skips the sign splitting in writeTextCell. init clears it.
   */
  private boolean m_negativeSignsArePresent = false;
  /**
   * Short report id taken from the report element; getProperty tries keys prefixed with it and a
   * dot before the plain key.
   */
  private String m_reportId;
  /**
   * Default font size factor, public and not final.
   */
  public static float DEFAULT_FONT_SIZE_FACTOR = 1.84F;
  /**
   * Font size factor from the font-size-factor property; getFontSize returns it, useDynamicCols
   * compares it with m_dynamicFactor, and font sizing caps it at 3.5.
   */
  private float m_fontSizeFactor = DEFAULT_FONT_SIZE_FACTOR;
  /**
   * Maximum font size factor; createGrid and getFont compare with the literal 3.5F, so this
   * constant only appears on the debug page.
   */
  private static final float FONT_SIZE_FACTOR_MAX = 3.5F;
  /**
   * Threshold for dynamic columns, from the dynamic-factor property: with the defaults 1.84 >=
   * 1.6, so dynamic columns are on unless exact positioning is used.
   */
  private float m_dynamicFactor = 1.6F;
  /**
   * Column count at or above which createDocument uses landscape A4. It is read from the landscape
   * property at each report element and set to Integer.MAX_VALUE when the report gives its own
   * page size, so such reports are never rotated.
   */
  private int m_landscape = 150;
  /**
   * Grid collecting the blocks of lines that share one column count and justify flag; writeGrid
   * draws it and sets it to null, and createGrid builds the next one.
   */
  private Grid m_grid;
  /**
   * Cell widths and font sizes remembered between passes, keyed by column count and justify flag
   * joined as a string, such as "120true".
   */
  private CellWidths m_cellWidths = new CellWidths();
  /**
   * Layout strategy 1, 2 or 3 from the layout-strategy property; it decides in which pass cell
   * widths are measured, saved and reused, as createGrid and writeGrid show.
   */
  private int m_layoutStrategy = 1;
  /**
   * Loaded lazily by getProperties; init sets it to null so the next conversion reloads it, and
   * property elements in the input are added to it.
   */
  private Properties m_properties;
  /**
   * Explicit properties file path; null or empty means the PDF.properties beside the code source.
   */
  private String m_pdfPropertiesLocation;
  /**
   * Page size in centimetres, A4 portrait by default; reset at each report element and overridden
   * by its pagewidth and pageheight attributes.
   */
  private float m_pageWidth = 21.0F;
  private float m_pageHeight = 29.7F;
  /**
   * True when the report element has no pwidth attribute; cells then carry millimetre positions,
   * lines advance by row height and pages are not broken locally.
   */
  private boolean m_useExactPositioning = false;
  /**
   * Page background image path from the backgroundImage property; empty means none.
   */
  private String m_backgroundImage = "";
  /**
   * Per-layout background images registered in pass 2, keyed by layout id with ".1" appended
   * outside exact positioning, to match the layout attribute of rows.
   */
  private java.util.HashMap<String, BackgroundImage> m_backgroundImages = new HashMap();
  /**
   * Pass 1 line counts per layout id, used in pass 2 to size per-layout background images.
   */
  private java.util.HashMap<String, Count> m_numberOfLinesPerLayout = new HashMap();
  /**
   * Counter of the layout being read in pass 1; lline elements increment it, which also updates
   * the map entry because both refer to the same object.
   */
  private Count m_currentCount;
  private static final Logger logger = Logger.getLogger(BML2PDF.class.getName());

  /**
   * Chooses the font file path: the monospace path first when courier is requested, then the
   * Unicode font, then the plain proportional font; null when none was found, and createFont then
   * uses a standard font name.
   */
  private String getITextFont(boolean courier) {
    String font = null;
    if ((courier) && (font == null) && (this.m_couriernewFont != null)) {
      font = this.m_couriernewFont;
    }
    if ((font == null) && (this.m_arialuniFont != null)) {
      font = this.m_arialuniFont;
    }
    if ((font == null) && (this.m_arialFont != null)) {
      font = this.m_arialFont;
    }
    return font;
  }

  /**
   * Identity-H is the horizontal Unicode CID encoding, so text is addressed by glyph rather than
   * through a single-byte code page.
   */
  private String getITextEncoding() {
    return BaseFont.IDENTITY_H;
  }

  /**
   * In bidi mode reports the ISO 8859-6 charset name instead of the base class locale.
   */
  public String getLocale() {
    if (isBidi()) {
      return "ISO88596";
    }
    return super.getLocale();
  }

  /**
   * Extends the base reset: clearing m_properties forces a reload on the next getProperties call,
   * and clearing the Unicode font path lets tryToFindArialFonts search again.
   */
  public void init() {
    super.init();
    this.m_arialuniFont = null;
    this.m_properties = null;
    this.m_negativeSignsArePresent = false;
    this.m_useExactPositioning = false;
  }

  /**
   * Finds the font directory and the three font files; a known Unicode font path returns at once,
   * so the search runs at most once per reset. The directory comes from the operating system name
   * unless the ttf-font-path property overrides it, and each directory and file name is tried in
   * two letter cases.
   */
  private void tryToFindArialFonts() {
    if (this.m_arialuniFont != null) {
      return;
    }

    String fontPathDefault = "";
    String fontPathDefaultLowerCase;
    // Matched by substring of the lower-cased os.name and checked in order: windows, solaris,
    // linux, then a default for every other system.
    String os = System.getProperty("os.name").toLowerCase();
    if (os.indexOf("windows") > -1) {
      // On Windows the fonts folder under the windir environment variable is used, and both case
      // variants are the same path.
      String windir = System.getenv("windir");
      fontPathDefault = windir + File.separator + "fonts" + File.separator;
      fontPathDefaultLowerCase = fontPathDefault;
    } else if (os.indexOf("solaris") > -1) {
      String usr = File.separator + "usr";
      String usrX = usr + File.separator + "openwin";
      String usrX_lib = usrX + File.separator + "lib";
      String usrX_lib_X11 = usrX_lib + File.separator + "X11";
      String usrX_lib_X11_fonts = usrX_lib_X11 + File.separator + "fonts";
      String usrX_lib_X11_fonts_lowercase = usrX_lib_X11_fonts;
      String usrX_lib_X11_fonts_truetype = usrX_lib_X11_fonts + File.separator + "TrueType";
      String usrX_lib_X11_fonts_truetype_lowercase = usrX_lib_X11_fonts_lowercase + File.separator + "truetype";

      fontPathDefault = usrX_lib_X11_fonts_truetype + File.separator;
      fontPathDefaultLowerCase = usrX_lib_X11_fonts_truetype_lowercase + File.separator;
    } else if (os.indexOf("linux") > -1) {
      String usr = File.separator + "usr";
      String usr_lib = usr + File.separator + "lib";
      String usr_lib_X11 = usr_lib + File.separator + "X11";
      String usr_lib_X11_fonts = usr_lib_X11 + File.separator + "fonts";
      String usr_lib_X11_fonts_lowercase = usr_lib_X11_fonts;
      String usr_lib_X11_fonts_truetype = usr_lib_X11_fonts + File.separator + "truetype";
      String usr_lib_X11_fonts_truetype_lowercase = usr_lib_X11_fonts_lowercase + File.separator + "TrueType";

      fontPathDefault = usr_lib_X11_fonts_truetype + File.separator;
      fontPathDefaultLowerCase = usr_lib_X11_fonts_truetype_lowercase + File.separator;
    } else {
      // other operating systems
      String usr = File.separator + "usr";
      String usr_share = usr + File.separator + "share";
      String usr_share_fonts = usr_share + File.separator + "fonts";
      String usr_share_fonts_default = usr_share_fonts + File.separator + "default";
      String usr_share_fonts_default_lowercase = usr_share_fonts_default;
      String usr_share_fonts_default_truetype = usr_share_fonts_default + File.separator + "TrueType";
      String usr_share_fonts_default_truetype_lowercase = usr_share_fonts_default_lowercase + File.separator + "truetype";
      fontPathDefault = usr_share_fonts_default_truetype + File.separator;
      fontPathDefaultLowerCase = usr_share_fonts_default_truetype_lowercase + File.separator;
    }

    // check if properties file has font path:
    String fontPath = getFontPath();
    // A configured path replaces both variants; a missing trailing separator is added so file
    // names can be appended, e.g. "/opt/fonts" becomes "/opt/fonts/".
    if (fontPath != null) {
      fontPathDefault = fontPath;
      if (!fontPathDefault.endsWith(File.separator)) {
        fontPathDefault = fontPathDefault + File.separator;
      }
      fontPathDefaultLowerCase = fontPathDefault;
    }

    // Falls back to the other letter case of the directory and builds all file names under it,
    // whether or not that one exists.
    File file = new File(fontPathDefault);
    if (!file.exists()) {
      file = new File(fontPathDefaultLowerCase);
      fontPathDefault = fontPathDefaultLowerCase;
    }

    // Each file is tried in lower then upper case. The Unicode and plain font paths keep their
    // previous values when neither exists, while the monospace slot falls back to the standard
    // name Helvetica, also when no directory exists.
    if (file.exists()) {
      String arialFontName = fontPathDefault + "arialuni.ttf";
      if (new File(arialFontName).exists()) {
        this.m_arialuniFont = arialFontName;
      } else if (new File(fontPathDefault + "ARIALUNI.TTF").exists()) {
        this.m_arialuniFont = (fontPathDefault + "ARIALUNI.TTF");
      }
      arialFontName = fontPathDefault + "arial.ttf";
      if (new File(arialFontName).exists()) {
        this.m_arialFont = arialFontName;
      } else if (new File(fontPathDefault + "ARIAL.TTF").exists()) {
        this.m_arialFont = (fontPathDefault + "ARIAL.TTF");
      }
      arialFontName = fontPathDefault + "cour.ttf";
      if (new File(arialFontName).exists()) {
        this.m_couriernewFont = arialFontName;
      } else if (new File(fontPathDefault + "COUR.TTF").exists()) {
        this.m_couriernewFont = (fontPathDefault + "COUR.TTF");
      } else {
        this.m_couriernewFont = "Helvetica";
      }
    } else {
      this.m_couriernewFont = "Helvetica";
    }
  }

  /**
   * Pass 1 only measures line counts, layout line counts and, with dynamic columns, cell widths;
   * pass 2 draws.
   */
  public int getNumberOfPasses() {
    return 2;
  }

  /**
   * Text is passed to iText as Unicode with Identity-H fonts, so no character re-encoding is
   * requested.
   */
  public boolean getReencodeCharacters() {
    return false;
  }

  public boolean getReencodeCharacterApos() {
    return false;
  }

  /**
   * Clamps the column count to between half and all of getPWidth() before deriving m_charWidth;
   * the base class gets the unclamped value. With a pwidth of 120, a line of 40 characters is laid
   * out as 60 columns and one of 150 as 120. Without a document yet, m_charWidth stays unchanged.
   * In pass 2, or in pass 1 with dynamic columns, the grid is then reused or replaced for this
   * width.
   */
  protected void setNumberOfCharactersForTheCurrentLine(int numberOfChars, String rowFont, boolean rowJustify) {
    super.setNumberOfCharactersForTheCurrentLine(numberOfChars, rowFont, rowJustify);

    if (numberOfChars < 0.5D * getPWidth()) {
      numberOfChars = (int) (0.5D * getPWidth());
    }

    if (numberOfChars > getPWidth())
      numberOfChars = getPWidth();
    if (this.m_document != null) {
      this.m_charWidth = ((this.m_document.getPageSize().getWidth() - this.m_leftMargin - this.m_rightMargin) / numberOfChars);
    }

    if ((getPass() == 2) || (useDynamicCols())) {
      createGrid(numberOfChars, rowJustify);
    }
  }

  /**
   * Keeps the current grid when width and justify match; otherwise it flushes it through writeGrid
   * and builds a new one, so a change of column count in mid-page ends the previous grid.
   */
  private void createGrid(int width, boolean justify) {
    if ((this.m_grid == null) || (width != this.m_grid.getWidth()) || (justify != this.m_grid.getJustify())) {
      writeGrid();

      float[] cellWidths = null;
      float fontSizeForGrid = -1.0F;
      // Saved cell widths are reused under the key width+justify, e.g. "120true": strategy 1 in
      // both passes, strategy 3 only in pass 2 and strategy 2 never, in which case the grid gets
      // null widths and a font size of -1.
      if (this.m_layoutStrategy == 1) {
        if ((getPass() == 1) || (getPass() == 2)) {
          cellWidths = this.m_cellWidths.load(width + "" + justify);
          fontSizeForGrid = this.m_cellWidths.getFontSize(width);
        }
      } else if (this.m_layoutStrategy == 3) {
        if (getPass() == 2) {
          cellWidths = this.m_cellWidths.load(width + "" + justify);
          fontSizeForGrid = this.m_cellWidths.getFontSize(width);
        }
      }
      float fontSize = getFontSize();
      // Cell width scale uses the factor capped at 3.5: with factor 1.84 and m_charWidth 4.0,
      // maxCellWidthAtScale1 is 7.36 points.
      if (fontSize > 3.5F) {
        fontSize = 3.5F;
      }
      float maxCellWidthAtScale1 = fontSize * this.m_charWidth;

      // Exact positioning grids take only page width, margins and the current y; cell positions
      // come from each cell's millimetre data.
      if (this.m_useExactPositioning) {
        this.m_grid = new Grid(this.m_document.getPageSize().getWidth(), this.m_leftMargin, this.m_rightMargin, this.m_lineColor, isBidi(), isMonospaced(), this.m_debug,
            fontSizeForGrid, this.m_currentYPos);
      } else {
        this.m_grid = new Grid(width, this.m_charWidth, this.m_charHeight, this.m_document.getPageSize().getWidth(), this.m_leftMargin, this.m_rightMargin, this.m_lineColor, isBidi(),
            useDynamicCols(), isMonospaced(), this.m_debug, cellWidths, maxCellWidthAtScale1, fontSizeForGrid, getFontSize(), justify);
      }
    }
  }

  /**
   * Dynamic columns are off in exact positioning and otherwise on when the font size factor
   * reaches m_dynamicFactor.
   */
  public boolean useDynamicCols() {
    if (this.m_useExactPositioning) {
      return false;
    }
    return getFontSize() >= this.m_dynamicFactor;
  }

  /**
   * Skipped in pass 1; in pass 2 adds a border line at the current y to the grid that
   * setNumberOfCharactersForTheCurrentLine created for this line.
   */
  protected void writeBorderCell(int x, int width, int borderType, Style style) throws IOException {
    if (getPass() == 1) {
      return;
    }

    this.m_grid.addLine(this.m_grid.new Line(x, this.m_currentYPos, width, borderType, style));
  }

  /**
   * Returns the font size factor, not a point size.
   */
  public float getFontSize() {
    return this.m_fontSizeFactor;
  }

  /**
   * Queues a text block on the current grid in pass 2, and in pass 1 when dynamic columns need it
   * for measuring. Monospace text gets the monospace font ahead of the proportional one in the
   * selector, and the foreground colour comes from the style when present.
   */
  private void showTextAligned(int align, String data, int xpos, float currentYPos, float rotation, int runDirection, int arabicOptions, int maxLen, String font,
      boolean monospace, boolean bold, boolean underline, boolean italic, Style style) {
    if ((getPass() == 2) || (useDynamicCols())) {
      Grid.MyFontSelector selector = new Grid.MyFontSelector();
      if (monospace) {
        selector.addFont(getFont(font, true, bold, style == null ? null : style.getForegroundColor()));
      }
      selector.addFont(getFont(font, false, bold, style == null ? null : style.getForegroundColor()));

      Grid.TextBlock textBlock = this.m_grid.new TextBlock(align, data, selector, xpos, currentYPos, rotation, runDirection, arabicOptions, maxLen, font,
          underline, italic, style);

      this.m_grid.addTextBlock(textBlock);
    }
  }

  /**
   * Applies bold (style 1) and the style's foreground colour to the Font built by getFont; the
   * colour string goes through Color.decode, which takes forms like "#FF0000" or "0xFF0000" and
   * throws NumberFormatException otherwise.
   */
  private Font getFont(String fontString, boolean isBackground, boolean bold, String foregroundColor) {
    Font font = getFont(isBackground, fontString);
    if (bold) {
      font.setStyle(1);
    }
    if (foregroundColor != null) {
      font.setColor(java.awt.Color.decode(foregroundColor));
    }
    return font;
  }

  /**
   * Turns a cell into one or two text blocks at the current y: "&nbsp;" becomes a space, a
   * trailing sign may be split off and right-to-left text swaps the alignment. Null data writes
   * nothing.
   */
  protected void writeTextCell(String data, int xpos, int maxLen, int align, boolean bold, boolean addMinusCell, boolean monospace, String font, boolean underline,
      boolean italic, Style style) throws IOException {
    if (data == null) {
      return;
    }
    if (data.equals("&nbsp;")) {
      data = " ";
    }

    // a trailing non-digit on a right aligned number is written as a separate sign
    boolean isNegativeNumber = false;
    // Splits only right-aligned proportional cells flagged addMinusCell. When splitting runs,
    // maxLen drops by one even if the last character is a digit, so "1250" in 10 columns is
    // right-aligned in 9. "125-" in 10 columns becomes "125" right-aligned in 9 and "-"
    // left-aligned in one column at xpos+9. An empty string stays empty and also loses a column.
    if ((addMinusCell) && (!monospace) && (align == TextCellLayout.RIGHT)) {
      if ((getPass() == 2) && (!this.m_negativeSignsArePresent)) {
        isNegativeNumber = false;
      } else {
        boolean isDigit = true;
        String remainingString;
        if (data.length() == 0) {
          remainingString = data;
        } else {
          char lastChar = data.charAt(data.length() - 1);
          isDigit = Character.isDigit(lastChar);
          if (isDigit) {
            remainingString = data;
          } else {
            remainingString = data.substring(0, data.length() - 1);
            // The sign is kept in the inherited field, so the sign split off last is the one
            // drawn.
            this.m_negativeSignOnNumbersOnTheRight = "" + lastChar;
          }
        }
        data = remainingString;
        maxLen--;

        if (!isDigit) {
          isNegativeNumber = true;
          this.m_negativeSignsArePresent = true;
        }
      }

    }

    // Right-to-left text swaps left and right alignment and runs right to left.
    boolean bidiText = (isBidi()) || (isRtlText(data));
    int runDirection = PdfWriter.RUN_DIRECTION_LTR;
    int arabicOptions = ColumnText.AR_LIG;
    if (bidiText) {
      if (align == TextCellLayout.LEFT)
        align = TextCellLayout.RIGHT;
      else if (align == TextCellLayout.RIGHT) {
        align = TextCellLayout.LEFT;
      }
      runDirection = PdfWriter.RUN_DIRECTION_RTL;
    }

    if (align == TextCellLayout.LEFT) {
      showTextAligned(TextCellLayout.LEFT, data, xpos, this.m_currentYPos, 0.0F, runDirection, arabicOptions, maxLen, font, monospace, bold, underline, italic, style);
      // The sign block sits at column xpos+maxLen, with maxLen already reduced, so it fills the
      // column freed for it.
      if (isNegativeNumber)
        showTextAligned(TextCellLayout.LEFT, this.m_negativeSignOnNumbersOnTheRight, xpos + maxLen, this.m_currentYPos, 0.0F, runDirection, arabicOptions, 1, font, monospace, bold, underline,
            italic, style);
    } else if (align == TextCellLayout.CENTERED) {
      showTextAligned(TextCellLayout.CENTERED, data, xpos, this.m_currentYPos, 0.0F, runDirection, arabicOptions, maxLen, font, monospace, bold, underline, italic, style);
    } else if (align == TextCellLayout.RIGHT) {
      showTextAligned(TextCellLayout.RIGHT, data, xpos, this.m_currentYPos, 0.0F, runDirection, arabicOptions, maxLen, font, monospace, bold, underline, italic, style);
      if (isNegativeNumber)
        showTextAligned(TextCellLayout.LEFT, this.m_negativeSignOnNumbersOnTheRight, xpos + maxLen, this.m_currentYPos, 0.0F, runDirection, arabicOptions, 1, font, monospace, bold, underline,
            italic, style);
    }
  }

  /**
   * Decides from the first letter only: non-letters are skipped, and the result is true if that
   * letter lies in U+05D0 to U+06FF, Hebrew letters through the Arabic block. "12 abc" gives false
   * at 'a', and a string without letters gives false.
   */
  private boolean isRtlText(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isLetter(c)) {
        if ((c < '\u05d0') || (c > '\u06ff'))
          break;
        return true;
      }

    }

    return false;
  }

  /**
   * Returns the cached base font or, on a miss, loads the font file whose path is the property
   * named after the font. It returns null when there is no property, no file or loading fails, and
   * leaves caching to getFont.
   */
  private BaseFont getBaseFont(String d) {
    String name = getFontName(d);
    BaseFont base = (BaseFont) this.m_fonts.get(name);
    if (base == null) {
      String fontPropName = getProperty(getProperties(), name, null);
      if (fontPropName != null) {
        File file = new File(fontPropName);
        if (file.exists()) {
          try {
            base = BaseFont.createFont(file.getAbsolutePath(), getITextEncoding(), false);
          } catch (Exception localException) {
          }
        }
      }
    }
    return base;
  }

  /**
   * Builds the Font for a descriptor such as "Name (10 pt)". The property lookup uses the name
   * without spaces, matching how startElement stores property names; without a configured font the
   * monospace or proportional fallback is used.
   */
  private Font getFont(boolean isBackground, String d) {
    String name = getFontName(d);
    float sizeInPt = getFontSizeInPt(d);
    String nameWithoutSpaces = name.replaceAll(" ", "");
    BaseFont base = getBaseFont(nameWithoutSpaces);
    boolean configured = base != null;

    if (base == null) {
      base = isBackground ? this.m_courier : this.m_arial;
    }
    // A configured base font is remembered under both the plain name and the report-prefixed
    // name; a fallback is not, as it depends on the kind of text.
    if (configured) {
      if (this.m_reportId != null) {
        this.m_fonts.put(this.m_reportId + "." + name, base);
      }
      this.m_fonts.put(name, base);
    }

    // Without a point size the size scales with the column width: the factor capped at 3.5 times
    // m_charWidth, e.g. 1.84 × 4.0 = 7.36 points.
    if (sizeInPt < 0.0F) {
      float size = getFontSize();
      if (size > 3.5F) {
        size = 3.5F;
      }

      float maxCellWidthAtScale1 = size * this.m_charWidth;
      return new Font(base, maxCellWidthAtScale1);
    }

    // An explicit point size yields a Grid.FixedFont of that size.
    return new Grid.FixedFont(base, sizeInPt);
  }

  /**
   * Without a valid size suffix the whole descriptor is the name; otherwise the text up to the
   * character before '(' is trimmed, so "Serif (10 pt)" gives "Serif".
   */
  private String getFontName(String d) {
    if (getFontSizeInPt(d) < 0.0F) {
      return d;
    }
    return d.substring(0, d.indexOf('(') - 1).trim();
  }

  /**
   * Parses a point size from the text in the first parentheses, which must split on single spaces
   * into a number and "pt" in any case. "(9.5 pt)" gives 9.5, while "(9.5pt)", "(9.5 px)" or a
   * missing ')' give -1, meaning a size from the factor.
   */
  private float getFontSizeInPt(String d) {
    int idx = d.indexOf('(');
    if (idx == -1) {
      return -1.0F;
    }
    String rest = d.substring(idx + 1);
    idx = rest.indexOf(')');
    if (idx == -1) {
      return -1.0F;
    }
    String[] parts = rest.substring(0, idx).split(" ");
    if (parts.length != 2) {
      return -1.0F;
    }
    if (!parts[1].toLowerCase().equals("pt")) {
      return -1.0F;
    }
    try {
      return Float.parseFloat(parts[0]);
    } catch (Exception e) {
    }
    return -1.0F;
  }

  /**
   * Barcodes are drawn only in pass 2, through writeBarcodeJ4L at column xPos.
   */
  protected void writeBarcode(int xPos, int width, BML2HTML.BarCode barcode, boolean monospace, String font, Style style) {
    if (getPass() < 2) {
      return;
    }
    writeBarcodeJ4L(xPos, barcode, monospace, font, style);
  }

  /**
   * In pass 2 adds an image block at the current y: with a signature id the block carries no
   * image, otherwise a non-blank path is loaded through iText. Any failure is rethrown unchecked
   * and stops the conversion.
   */
  protected void writeImage(int xPos, int width, int height, String imageFile, int halign, int valign, Style style, String signatureId) {
    if (getPass() < 2) {
      return;
    }
    try {
      if (signatureId != null) {
        this.m_grid.addImage(this.m_grid.new ImageBlock(xPos, this.m_currentYPos, width, height, null, this.m_document, false, false, halign, valign, style, signatureId));
      } else if (!imageFile.trim().isEmpty()) {
        Image img = Image.getInstance(new File(imageFile).getAbsolutePath());
        this.m_grid.addImage(this.m_grid.new ImageBlock(xPos, this.m_currentYPos, width, height, img, this.m_document, false, false, halign, valign, style, signatureId));
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Renders the barcode to a bitmap via getBufferedImage and queues it as an image block. A null
   * or empty value writes nothing, and an unknown type writes an "Unsupported bar code" text in 30
   * columns. Other exceptions are printed and the barcode is left out.
   */
  protected void writeBarcodeJ4L(int xPos, BML2HTML.BarCode barcode, boolean monospace, String font, Style style) {
    boolean notRotate = false;

    if ((barcode == null) || (barcode.getValue() == null) || (barcode.getValue().isEmpty())) {
      return;
    }

    try {
      String barCodeName = getBarcodeType(barcode);
      if (barCodeName != null) {
        java.awt.image.BufferedImage bf = null;
        Properties pd = getProperties();
        bf = getBufferedImage(barcode, barCodeName);
        if (bf != null) {
          Image img = Image.getInstance(bf, null);

          // getBufferedImage must run first, because it sets the rotation flag read here;
          // extend-barcodes must be "yes" to pass true.
          notRotate = !barcode.isRotated();
          Grid.ImageBlock imageBlock = this.m_grid.new ImageBlock(xPos, this.m_currentYPos, barcode.getWidth(), barcode.getHeight(), img, this.m_document, notRotate,
              "yes".equals(getProperty(pd, "extend-barcodes", "no")), 0, 0, style, null);
          this.m_grid.addImage(imageBlock);
        }
      } else {
        writeTextCell("Unsupported bar code: " + barcode.getType(), xPos, 30, 0, false, false, false, "", false, false, null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Maps the barcode to a symbology name: an explicit J4L type wins, otherwise the numeric type is
   * looked up. Null means unsupported, which includes unlisted numbers such as 3 and 4; types 9
   * and 14 share one name, as do 29 to 31.
   */
  private String getBarcodeType(BML2HTML.BarCode barcode) {
    String barCodeName = null;
    if (barcode.getJ4LType() != null) {
      barCodeName = barcode.getJ4LType();
    } else if (barcode.getType() == 1) {
      barCodeName = "EAN13";
    } else if (barcode.getType() == 2) {
      barCodeName = "EAN8";
    } else if (barcode.getType() == 5) {
      barCodeName = "UPCA";
    } else if (barcode.getType() == 6) {
      barCodeName = "UPCE";
    } else if (barcode.getType() == 7) {
      barCodeName = "INTERLEAVED25";
    } else if (barcode.getType() == 8) {
      barCodeName = null;
    } else if (barcode.getType() == 9) {
      barCodeName = "BAR39";
    } else if (barcode.getType() == 10) {
      barCodeName = "CODE128";
    } else if (barcode.getType() == 11) {
      barCodeName = "EAN128";
    } else if ((barcode.getType() == 12) || (barcode.getType() == 13)) {
      barCodeName = null;
    } else if (barcode.getType() == 14) {
      barCodeName = "BAR39";
    } else if (barcode.getType() == 15) {
      barCodeName = null;
    } else if (barcode.getType() == 16) {
      barCodeName = "CODE11";
    } else if (barcode.getType() == 17) {
      barCodeName = "CODABAR";
    } else if (barcode.getType() == 18) {
      barCodeName = null;
    } else if (barcode.getType() == 19) {
      barCodeName = "BAR39EXT";
    } else if ((barcode.getType() == 20) || (barcode.getType() == 21) || (barcode.getType() == 22) || (barcode.getType() == 23) || (barcode.getType() == 24) || (barcode.getType() == 25)
        || (barcode.getType() == 26) || (barcode.getType() == 27) || (barcode.getType() == 28)) {
      barCodeName = null;
    } else if (barcode.getType() == 29) {
      barCodeName = "POSTNET";
    } else if (barcode.getType() == 30) {
      barCodeName = "POSTNET";
    } else if (barcode.getType() == 31) {
      barCodeName = "POSTNET";
    } else if ((barcode.getType() == 32) || (barcode.getType() == 33) || (barcode.getType() == 34) || (barcode.getType() == 35) || (barcode.getType() == 36)) {
      barCodeName = null;
    } else if (barcode.getType() == 37) {
      barCodeName = "CODE93";
    } else if (barcode.getType() == 38) {
      barCodeName = "CODE93EXT";
    } else if ((barcode.getType() == 39) || (barcode.getType() == 40) || (barcode.getType() == 41) || (barcode.getType() == 42) || (barcode.getType() == 43) || (barcode.getType() == 44)
        || (barcode.getType() == 45) || (barcode.getType() == 46) || (barcode.getType() == 47) || (barcode.getType() == 48) || (barcode.getType() == 49) || (barcode.getType() == 50)
        || (barcode.getType() == 51) || (barcode.getType() == 52) || (barcode.getType() == 53) || (barcode.getType() == 54) || (barcode.getType() == 55) || (barcode.getType() == 56)
        || (barcode.getType() == 57) || (barcode.getType() == 58) || (barcode.getType() == 59) || (barcode.getType() == 60) || (barcode.getType() == 61) || (barcode.getType() == 62)
        || (barcode.getType() == 63) || (barcode.getType() == 64) || (barcode.getType() == 65) || (barcode.getType() == 66) || (barcode.getType() == 67) || (barcode.getType() == 68)
        || (barcode.getType() == 69) || (barcode.getType() == 70) || (barcode.getType() == 71) || (barcode.getType() == 72) || (barcode.getType() == 73) || (barcode.getType() == 74)) {
      barCodeName = null;
    } else if (barcode.getType() == 1001) {
      barCodeName = null;
    } else if (barcode.getType() == 1002) {
      barCodeName = null;
    } else if (barcode.getType() == 1003) {
      barCodeName = "PDF417";
    } else if (barcode.getType() == 1004) {
      barCodeName = "AZTECCODE";
    } else if (barcode.getType() == 1005) {
      barCodeName = "DATAMATRIX";
    } else if ((barcode.getType() == 1006) || (barcode.getType() == 1007) || (barcode.getType() == 1008) || (barcode.getType() == 1009)) {
      barCodeName = null;
    } else if (barcode.getType() == 1010) {
      barCodeName = "QRCODE";
    }
    return barCodeName;
  }

  /**
   * Draws the barcode directly into the document with iText barcode classes, at column xPos and
   * the current y. Bar height is one line less than the barcode's height in lines, so 3 lines at
   * 12-point lines give 24 points.
   */
  @SuppressWarnings("unused")
  protected void writeBarcodeIText(int xPos, BML2HTML.BarCode barcode, boolean monospace, String font) {
    boolean allChecksumsCheckedAlready = true;
    try {
      float x = this.m_leftMargin + xPos * this.m_charWidth;
      Barcode bc = null;
      Image img = null;
      float maxBarcodeHeight = barcode.getHeight();
      if (allChecksumsCheckedAlready) {
        maxBarcodeHeight -= 1.0F;
      }
      float barcodeHeight = maxBarcodeHeight * this.m_charHeight;
      Font f = getFont(monospace, font);
      BaseFont bf = f.getBaseFont();

      // Types 1, 2, 5 and 6 map to iText's EAN-13, EAN-8, UPC-A and UPC-E code types; 3 and 4
      // combine EAN-13 with a 2- or 5-digit supplement taken from the characters after the 13th.
      if (barcode.getType() == 1) {
        bc = new BarcodeEAN();
        ((BarcodeEAN) bc).setCodeType(1);
      } else if (barcode.getType() == 2) {
        bc = new BarcodeEAN();
        ((BarcodeEAN) bc).setCodeType(2);
      } else if (barcode.getType() == 3) {
        BarcodeEAN codeEAN13 = new BarcodeEAN();
        codeEAN13.setCodeType(1);
        codeEAN13.setCode(barcode.getValue());
        init(codeEAN13, f, bf, barcodeHeight);

        BarcodeEAN codeExtension = new BarcodeEAN();
        codeExtension.setCodeType(5);
        codeExtension.setBaseline(-1.0F);
        codeExtension.setCode(barcode.getValue().substring(13));
        init(codeExtension, f, bf, barcodeHeight);

        bc = new BarcodeEANSUPP(codeEAN13, codeExtension);
      } else if (barcode.getType() == 4) {
        BarcodeEAN codeEAN13 = new BarcodeEAN();
        codeEAN13.setCodeType(1);
        codeEAN13.setCode(barcode.getValue());
        init(codeEAN13, f, bf, barcodeHeight);

        BarcodeEAN codeExtension = new BarcodeEAN();
        codeExtension.setCodeType(6);
        codeExtension.setBaseline(-1.0F);
        codeExtension.setCode(barcode.getValue().substring(13));
        init(codeExtension, f, bf, barcodeHeight);

        bc = new BarcodeEANSUPP(codeEAN13, codeExtension);
      } else if (barcode.getType() == 5) {
        bc = new BarcodeEAN();
        ((BarcodeEAN) bc).setCodeType(3);
      } else if (barcode.getType() == 6) {
        bc = new BarcodeEAN();
        ((BarcodeEAN) bc).setCodeType(4);
      } else if (barcode.getType() == 7) {
        bc = new BarcodeInter25();
      } else if (barcode.getType() == 8) {
        bc = null;
      } else if (barcode.getType() == 9) {
        bc = new Barcode39();
      } else if (barcode.getType() == 10) {
        bc = new Barcode128();
      } else if (barcode.getType() == 1001) {
        bc = null;
      } else if (barcode.getType() == 1002) {
        bc = null;
      } else if (barcode.getType() == 1003) {
        // PDF417 and Data Matrix come out as images and are scaled to the bar height below; the
        // other listed types produce nothing and return.
        BarcodePDF417 pdf417 = new BarcodePDF417();
        pdf417.setText(barcode.getValue());
        img = pdf417.getImage();
      } else if (barcode.getType() == 1004) {
        bc = null;
      } else if (barcode.getType() == 1005) {
        BarcodeDatamatrix dmatrix = new BarcodeDatamatrix();
        dmatrix.generate(barcode.getValue());
        img = dmatrix.createImage();
      } else if (barcode.getType() == 1006) {
        bc = null;
      } else if (barcode.getType() == 1007) {
        bc = null;
      } else if (barcode.getType() == 1008) {
        bc = null;
      } else if (barcode.getType() == 1009) {
        bc = null;
      } else if (barcode.getType() == 1010) {
        bc = null;
      }
      // Unsupported types leave both null, and nothing is drawn.
      if ((bc == null) && (img == null)) {
        return;
      }
      if (bc != null) {
        init(bc, f, bf, barcodeHeight);
        bc.setCode(barcode.getValue());
      }
      if (img == null) {
        PdfContentByte cb = this.m_pdfWriter.getDirectContent();
        img = bc.createImageWithBarcode(cb, null, null);
      } else {
        // The scale percent matches the image to the bar height: 24 points for a 48-point image
        // gives 50%.
        float scale = barcodeHeight / img.getHeight() * 100.0F;
        img.scalePercent(scale);
      }
      // Absolute positions are bottom-left, so the image is lowered by its height to put its top
      // at the current line.
      img.setAbsolutePosition(x, this.m_currentYPos - barcodeHeight);
      this.m_document.add(img);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Common setup: text font, module width 0.5 points and the font size reused for the bars; the
   * bar height is set only when positive, so zero or negative keeps iText's default.
   */
  private void init(Barcode bc, Font f, BaseFont bf, float barcodeHeight) {
    bc.setFont(bf);
    if (barcodeHeight > 0.0F) {
      bc.setBarHeight(barcodeHeight);
    }
    bc.setX(0.5F);
    // using the font size also for the bars
    bc.setSize(f.getSize());
  }

  /**
   * Ends the current grid and sets it to null; outside pass 2 this only happens with dynamic
   * columns. With dynamic columns, pass 1 draws nothing, and strategy 1 measures and saves widths
   * and font size for pass 2. In pass 2, strategy 2 measures afresh, strategy 3 measures and
   * saves, and strategy 1 uses the widths loaded in createGrid; then the grid is drawn.
   */
  private void writeGrid() {
    if ((getPass() == 2) || (useDynamicCols())) {
      if (this.m_grid != null) {
        boolean writeGrid = true;

        if (useDynamicCols()) {
          writeGrid = false;
          if (getPass() == 1) {
            if (this.m_layoutStrategy == 1) {
              this.m_grid.calculateCellDimensions(null);
              this.m_cellWidths.save("" + this.m_grid.getWidth() + this.m_grid.getJustify(), this.m_grid.getCellWidths());
              this.m_cellWidths.setFontSize("" + this.m_grid.getWidth() + this.m_grid.getJustify(), this.m_grid.getFontSize());
            }
          } else {
            if ((this.m_layoutStrategy == 2)) {
              this.m_grid.calculateCellDimensions(null);
            } else if ((this.m_layoutStrategy == 3)) {
              this.m_grid.calculateCellDimensions(null);
              this.m_cellWidths.save("" + this.m_grid.getWidth() + this.m_grid.getJustify(), this.m_grid.getCellWidths());
              this.m_cellWidths.setFontSize("" + this.m_grid.getWidth() + this.m_grid.getJustify(), this.m_grid.getFontSize());
            }
            writeGrid = true;
          }
        }
        if (writeGrid) {
          // The second argument is true only when columns are not dynamic.
          this.m_grid.write(this.m_pdfWriter.getDirectContent(), !useDynamicCols());
        }
      }
      this.m_grid = null;
    }
  }

  /**
   * Flushes the previous grid first so its blocks stay on the page they belong to. Pass 1 only
   * resets the page line counts. Pass 2 starts a new page, adds a blank paragraph, returns to the
   * page top and, when a page background is configured, draws it over the usable area with the
   * ratio flag from backgroundImagePreserveRatio (default true).
   */
  protected void writePageHeader() throws IOException {
    writeGrid();

    if (getPass() == 1) {
      this.m_linesPerPage = 0;
      this.m_doPageBreaksMySelf = false;
      return;
    }
    this.m_lineNr = 0;
    this.m_document.newPage();
    try {
      this.m_document.add(new Paragraph(" "));
    } catch (DocumentException e) {
      e.printStackTrace();
    }
    startYPos();

    if ((getPass() == 2) && (!this.m_backgroundImage.isEmpty())) {
      // The background needs a grid, so one is made for the full column count, justified.
      createGrid(getPWidth(), true);

      this.m_grid.setCurrentYPos(this.m_currentYPos);
      Style style = new Style();
      style.setExactPosData(new ExactPosData(0.0F, 0.0F, convertCmToDocPix(this.m_pageWidth) - this.m_leftMargin - this.m_rightMargin, convertCmToDocPix(this.m_pageHeight) - this.m_topMargin
          - this.m_bottomMargin, -1.0F, 1, 0));
      style.setPreserveRatio(parseBoolean(getProperty(getProperties(), "backgroundImagePreserveRatio", "true"), true));

      writeImage(-1, -1, -1, this.m_backgroundImage, 1, 1, style, null);
    }
  }

  /**
   * Loads the monospace (isBackground true) or proportional base font with Identity-H, using the
   * standard Courier or Helvetica name when no font path is known. If loading fails it retries the
   * standard font with Cp1252, the Windows Latin-1 code page, and an error there propagates.
   */
  private com.lowagie.text.pdf.BaseFont createFont(boolean isBackground) throws Exception {
    String font = getITextFont(isBackground);
    String encoding = getITextEncoding();
    if (font == null) {
      if (isBackground)
        font = "Courier";
      else {
        font = "Helvetica";
      }
    }
    com.lowagie.text.pdf.BaseFont arial = null;
    try {
      arial = com.lowagie.text.pdf.BaseFont.createFont(font, encoding, false);
    } catch (Exception e) {
      font = isBackground ? "Courier" : "Helvetica";
      String windowsLatin1Charset = "Cp1252";
      arial = com.lowagie.text.pdf.BaseFont.createFont(font, windowsLatin1Charset, false);
    }
    return arial;
  }

  /**
   * Column counts at or above m_landscape give landscape A4; otherwise the page is m_pageWidth by
   * m_pageHeight centimetres, e.g. 21 × 29.7 cm gives about 595 × 842 points. Document margins are
   * zero because margins are applied through the coordinates.
   */
  protected Document createDocument() {
    Document document = null;
    if (getPWidth() >= this.m_landscape) {
      document = new Document(PageSize.A4.rotate(), 0.0F, 0.0F, 0.0F, 0.0F);
    } else {
      float width = convertCmToDocPix(this.m_pageWidth);
      float height = convertCmToDocPix(this.m_pageHeight);
      Rectangle mediaSize = new Rectangle(width, height);
      document = new Document(mediaSize, 0.0F, 0.0F, 0.0F, 0.0F);
    }
    return document;
  }

  /**
   * Float lookup built on the string one; an empty or unparsable value returns the default, so
   * "abc" for left-margin keeps 2.0.
   */
  private float getProperty(Properties prop, String key, float defaultValue) {
    try {
      String s = getProperty(prop, key, "" + defaultValue);
      if ((s == null) || (s.equals(""))) {
        return defaultValue;
      }
      return Float.parseFloat(s);
    } catch (Exception e) {
    }
    return defaultValue;
  }

  /**
   * Tries the report-prefixed key, e.g. "R1.left-margin", then the plain key; without a report id
   * the prefix is "null.". Values are trimmed, and an empty or missing value, or a failing lookup
   * such as one on a null Properties, returns the default.
   */
  private String getProperty(Properties prop, String key, String defaultValue) {
    try {
      String v = prop.getProperty(this.m_reportId + "." + key);
      if (v == null) {
        v = prop.getProperty(key);
      }
      if (v != null) {
        v = v.trim();
      }
      if ((v == null) || (v.equals(""))) {
        return defaultValue;
      }
      return v;
    } catch (Exception e) {
    }
    return defaultValue;
  }

  /**
   * Returns the ttf-font-path property, or null when properties are absent, the value is empty or
   * loading fails.
   */
  private String getFontPath() {
    try {
      Properties p = getProperties();
      if (p == null) {
        return null;
      }

      String s = getProperty(p, "ttf-font-path", "");
      if ("".equals(s)) {
        return null;
      }
      return s;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Loads properties once, from m_pdfPropertiesLocation when set and otherwise from PDF.properties
   * beside the code source. A set path that does not exist, or any loading error, becomes a
   * RuntimeException. Without a code source it returns null and tries again on the next call.
   */
  public Properties getProperties() {
    try {
      if (this.m_properties == null) {
        if ((this.m_pdfPropertiesLocation == null) || (this.m_pdfPropertiesLocation.isEmpty())) {
          this.m_properties = getPDFProperties();
        } else {
          File pdfPropertiesFile = new File(this.m_pdfPropertiesLocation);
          if (pdfPropertiesFile.exists()) {
            this.m_properties = getPropertiesForFile(pdfPropertiesFile);
          } else {
            throw new RuntimeException("Cannot load PDF.properties: " + this.m_pdfPropertiesLocation);
          }
        }
      }
    } catch (Exception localException) {
      throw new RuntimeException("Cannot load PDF.properties: " + localException.getMessage());
    }

    return this.m_properties;
  }

  /**
   * Resolves PDF.properties relative to the code source URL: for a jar at /app/lib/conv.jar this
   * is /app/lib/PDF.properties, and for a classes directory ending in '/' it lies inside that
   * directory. A missing file gives empty properties; with no code source the result is null.
   */
  public static Properties getPDFProperties() throws IOException {
    URL url = null;

    CodeSource cs = BML2PDF.class.getProtectionDomain().getCodeSource();
    if (cs != null) {
      URL jar = cs.getLocation();
      url = new URL(jar, "PDF.properties");

      File pdfPropertiesFile;
      try {
        pdfPropertiesFile = new File(url.toURI());
      } catch (URISyntaxException e) {
        throw new IOException(e);
      }
      return getPropertiesForFile(pdfPropertiesFile);
    }

    return null;
  }

  /**
   * Renders a single barcode to a bitmap without a PDF, recording the properties path before the
   * options are read; null for unsupported types.
   */
  public java.awt.image.BufferedImage getBarcodeImage(BML2HTML.BarCode barcode, String pdfPropertiesLocation) {
    this.m_pdfPropertiesLocation = pdfPropertiesLocation;

    java.awt.image.BufferedImage bf = null;

    String barCodeName = getBarcodeType(barcode);
    if (barCodeName != null) {
      bf = getBufferedImage(barcode, barCodeName);
    }

    return bf;
  }

  /**
   * Collects three option strings for BarcodeImage: the BARCODE key (report-prefixed or plain),
   * the plain symbology key and a report-specific symbology key. m_reportId is nulled around the
   * lookups so no prefixed key is tried there, then restored. Returns the bitmap at the barcode's
   * width and height and copies the rotation flag back onto the barcode.
   */
  private java.awt.image.BufferedImage getBufferedImage(BML2HTML.BarCode barcode, String barCodeName) {
    java.awt.image.BufferedImage bf = null;

    Properties pd = getProperties();

    String valueForAllSymbologies = getProperty(pd, "BARCODE", "");

    String tempReportId = this.m_reportId;
    this.m_reportId = null;

    String valueForSymbology = getProperty(pd, barCodeName, "");

    String valueForSymbologyForReport = null;
    // For report R1 and CODE128, the last value is read only if the key "R1.CODE128" exists.
    if (tempReportId != null) {
      String tempFieldName = tempReportId + "." + barCodeName;
      if ((pd != null) && (pd.containsKey(tempFieldName))) {
        valueForSymbologyForReport = getProperty(pd, tempFieldName, "");
      }
    }

    this.m_reportId = tempReportId;

    String barcodeOptions = barcode.getOptions();

    BarcodeImage c = new BarcodeImage(barCodeName, barcode.getValue(), valueForAllSymbologies, valueForSymbology, valueForSymbologyForReport, barcodeOptions);

    bf = c == null ? null : c.getBarcodeImage(barcode.getWidth(), barcode.getHeight());

    if (c != null) {
      barcode.setRotated(c.isRotated());
    }

    return bf;
  }

  /**
   * A missing file gives empty properties, and read errors become RuntimeException;
   * Properties.load reads ISO 8859-1 with escapes.
   */
  private static Properties getPropertiesForFile(File propFile) {
    try {
      if (propFile.exists()) {
        try (FileInputStream fis = new FileInputStream(propFile)) {
          Properties props = new Properties();
          props.load(fis);
          return props;
        }
      }
      return new Properties();
    } catch (Exception localException) {
      throw new RuntimeException("Cannot load PDF.properties: " + localException.getMessage());
    }
  }

  /**
   * Accepts yes/true and no/false in any case; anything else, such as "Y", and null give the
   * default.
   */
  private boolean parseBoolean(String b, boolean defaultValue) {
    if (b == null) {
      return defaultValue;
    }
    if (b.equalsIgnoreCase("no"))
      return false;
    if (b.equalsIgnoreCase("false"))
      return false;
    if (b.equalsIgnoreCase("yes"))
      return true;
    if (b.equalsIgnoreCase("true")) {
      return true;
    }
    return defaultValue;
  }

  /**
   * Creates document and writer only on the first call, so both passes share one output file.
   * Every call resets page size, fonts, margins, colours and settings from properties, derives
   * column width and line height and moves to the page top. Any failure becomes a
   * RuntimeException.
   */
  protected void writeReportHeader(String reportTitle) throws IOException {
    try {
      if (this.m_document == null) {
        this.m_document = createDocument();
        this.m_pdfWriter = MyPdfWriter.getInstance(this.m_document, new FileOutputStream(this.m_pdfFileName));
        this.m_document.open();
      }
      if (getPass() == 1) {
        this.m_linesPerPage = 0;
        this.m_doPageBreaksMySelf = false;
      }

      Document docA4portrait = createDocument();
      this.m_document.setPageSize(docA4portrait.getPageSize());

      this.m_arial = createFont(false);
      this.m_courier = createFont(true);

      // Margins are in centimetres by default. In exact positioning the properties are in
      // millimetres, so defaults are scaled by 10 before the lookup and results by 0.1 after:
      // left-margin=25 gives 2.5 cm.
      float leftMargin = 2.0F;
      float rightMargin = 2.0F;
      float topMargin = 1.5F;
      float bottomMargin = 1.5F;
      int r = 192;
      int g = 192;
      int b = 192;
      Properties prop = getProperties();
      if (prop != null) {
        if (this.m_useExactPositioning) {
          leftMargin = 10.0F * leftMargin;
          rightMargin = 10.0F * rightMargin;
          topMargin = 10.0F * topMargin;
          bottomMargin = 10.0F * bottomMargin;
        }

        leftMargin = getProperty(prop, "left-margin", leftMargin);
        rightMargin = getProperty(prop, "right-margin", rightMargin);
        topMargin = getProperty(prop, "top-margin", topMargin);
        bottomMargin = getProperty(prop, "bottom-margin", bottomMargin);

        if (this.m_useExactPositioning) {
          leftMargin = 0.1F * leftMargin;
          rightMargin = 0.1F * rightMargin;
          topMargin = 0.1F * topMargin;
          bottomMargin = 0.1F * bottomMargin;
        }
        r = (int) getProperty(prop, "line-color-r", r);
        g = (int) getProperty(prop, "line-color-g", g);
        b = (int) getProperty(prop, "line-color-b", b);

        this.m_debug = "yes".equalsIgnoreCase(getProperty(prop, "debug", "no"));
        this.m_debugShowProps = "yes".equalsIgnoreCase(getProperty(prop, "debug.show.properties", "no"));

        this.m_fontSizeFactor = getProperty(prop, "font-size-factor", DEFAULT_FONT_SIZE_FACTOR);
        this.m_dynamicFactor = getProperty(prop, "dynamic-factor", 1.6F);

        // Parsed as a float and truncated, so "2.7" gives 2; values outside 1 to 3 fall back to 1.
        this.m_layoutStrategy = (int) getProperty(prop, "layout-strategy", 1.0F);
        if ((this.m_layoutStrategy < 1) || (this.m_layoutStrategy > 3)) {
          this.m_layoutStrategy = 1;
        }

        this.m_backgroundImage = getProperty(prop, "backgroundImage", "");
      }

      this.m_lineColor = new java.awt.Color(r, g, b);

      // Margins become points in proportion to the page: 595.3 × 2 / 21 ≈ 56.7 points for a 2 cm
      // left margin on A4 portrait. On a rotated page outside exact positioning the width spans
      // m_pageHeight, so the divisors swap.
      boolean portrait = this.m_document.getPageSize().getWidth() < this.m_document.getPageSize().getHeight();
      if ((portrait) || (this.m_useExactPositioning)) {
        this.m_leftMargin = (this.m_document.getPageSize().getWidth() * leftMargin / this.m_pageWidth);
        this.m_rightMargin = (this.m_document.getPageSize().getWidth() * rightMargin / this.m_pageWidth);
        this.m_topMargin = (this.m_document.getPageSize().getHeight() * topMargin / this.m_pageHeight);
        this.m_bottomMargin = (this.m_document.getPageSize().getHeight() * bottomMargin / this.m_pageHeight);
      } else {
        this.m_leftMargin = (this.m_document.getPageSize().getWidth() * leftMargin / this.m_pageHeight);
        this.m_rightMargin = (this.m_document.getPageSize().getWidth() * rightMargin / this.m_pageHeight);
        this.m_topMargin = (this.m_document.getPageSize().getHeight() * topMargin / this.m_pageWidth);
        this.m_bottomMargin = (this.m_document.getPageSize().getHeight() * bottomMargin / this.m_pageWidth);
      }

      // Column width is usable width over pwidth, e.g. (595.3 − 113.4) / 120 ≈ 4.02 points. Line
      // height starts at three column widths, capped by usable height over the pass 1 maximum:
      // 756.9 / 60 ≈ 12.6 leaves 12.05.
      this.m_charWidth = ((this.m_document.getPageSize().getWidth() - this.m_leftMargin - this.m_rightMargin) / getPWidth());
      float charHeightToCountNumberOfLines = (this.m_document.getPageSize().getHeight() - this.m_topMargin - this.m_bottomMargin) / this.m_linesPerPageMax;
      this.m_charHeight = (3.0F * this.m_charWidth);
      if (this.m_charHeight > charHeightToCountNumberOfLines) {
        this.m_charHeight = charHeightToCountNumberOfLines;
      }
      // A cap below 1.5 column widths means too many lines per page: with 150 lines, 756.9 / 150 ≈
      // 5.05 < 6.02, so the height becomes 8.03, the limit int(756.9 / 8.03) − 2 = 92 lines, and
      // pass 2 breaks pages itself.
      if (this.m_charHeight < 1.5F * this.m_charWidth) {
        this.m_charHeight = (2.0F * this.m_charWidth);
        this.m_linesPerPageMax = ((int) ((this.m_document.getPageSize().getHeight() - this.m_topMargin - this.m_bottomMargin) / this.m_charHeight) - 2);
        this.m_doPageBreaksMySelf = true;
      }

      startYPos();

      // Optional properties page in pass 2. Debug is off while it is written, so its grid gets no
      // debug flag, and a 140-column line with a height of one hundredth of the page is used;
      // afterwards debug, height and y are restored.
      if ((this.m_debug) && (getPass() == 2) && (this.m_debugShowProps)) {
        this.m_debug = false;
        this.m_document.newPage();

        setNumberOfCharactersForTheCurrentLine(140, "", true);

        float tempHeight = this.m_charHeight;
        this.m_charHeight = (this.m_document.getPageSize().getHeight() / 100.0F);

        writeDebugText("Contents of PDF.properties:", true);
        writeDebugText("");
        if (prop != null) {
          for (String key : prop.stringPropertyNames()) {
            // Spaces in values become underscores.
            String value = prop.getProperty(key).replaceAll(" ", "_");
            writeDebugText(key + ": " + value);
          }
        } else {
          writeDebugText("None");
        }

        writeDebugText("");
        writeDebugText("");
        writeDebugText("Other properties:", true);
        writeDebugText("");
        writeDebugText("Font size factor: " + getFontSize());
        writeDebugText("Font size factor max: " + FONT_SIZE_FACTOR_MAX);
        writeDebugText("");

        String converterVersion = "<unknown>";
        // Takes the Specification-Build attribute from the named sections of every manifest on the
        // class path; the last one found wins and unreadable manifests are skipped.
        Enumeration en = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (en.hasMoreElements()) {
          try {
            URL url = (URL) en.nextElement();
            Manifest manifest;
            try (InputStream in = url.openStream()) {
              manifest = new Manifest(in);
            }

            for (Object key : manifest.getEntries().keySet()) {
              Attributes attributes = manifest.getAttributes((String) key);
              if (attributes.getValue("Specification-Build") != null) {
                converterVersion = attributes.getValue("Specification-Build");
              }
            }
          } catch (IOException localIOException) {
          }

        }

        writeDebugText("Converter version: " + converterVersion);
        writeDebugText("");
        writeDebugText("");
        writeDebugText("Location of PDF.properties:", true);
        writeDebugText("");

        CodeSource cs = BML2PDF.class.getProtectionDomain().getCodeSource();
        if (cs != null) {
          URL jar = cs.getLocation();
          URL url = new URL(jar, "PDF.properties");

          writeDebugText(url.getFile());

        }

        writeDebugText("");
        writeDebugText("");
        writeDebugText("Font paths:", true);
        writeDebugText("");
        writeDebugText("Path of arialuni.ttf: " + this.m_arialuniFont);
        writeDebugText("Path of arial.ttf: " + this.m_arialFont);
        writeDebugText("Path of courier.ttf: " + this.m_couriernewFont);
        writeDebugText("");
        writeDebugText("");
        writeDebugText("Chinese sample text:", true);
        writeDebugText("");
        writeDebugText("These are the protagonists in 'Hero', a movie by Zhang Yimou:");
        writeDebugText("      " + "\u7121\u540D (Nameless), \u6B98\u528D (Broken Sword), ");
        writeDebugText("      " + "\u98DB\u96EA (Flying Snow), \u5982\u6708 (Moon), ");
        writeDebugText("      " + "\u79E6\u738B (the King) and \u9577\u7A7A (Sky).");

        this.m_debug = true;
        this.m_charHeight = tempHeight;
        startYPos();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void writeDebugText(String msg) throws IOException {
    writeDebugText(msg, false);
  }

  /**
   * Writes a line at column 1 as wide as the text, with bold text also underlined, then moves down
   * one line height.
   */
  private void writeDebugText(String msg, boolean bold) throws IOException {
    writeTextCell(msg, 1, msg.length(), 0, bold, false, false, "", bold, false, null);
    this.m_currentYPos -= this.m_charHeight;
  }

  /**
   * Pass 1 counts the line; pass 2 numbers it and starts a new page when local page breaks are on
   * and the limit is reached. A row with a fixed offset in millimetres from the top jumps there:
   * 50 mm on an 841.9-point page gives 841.9 − 141.7 = 700.2.
   */
  protected void writeStartOfNewLine() throws IOException {
    if (getPass() == 1) {
      this.m_linesPerPage += 1;
      return;
    }
    this.m_lineNr += 1;
    if ((!this.m_useExactPositioning) && (this.m_doPageBreaksMySelf) && (this.m_lineNr >= this.m_linesPerPageMax)) {
      writePageHeader();
    }

    // rows with a fixed offset are positioned from the top of the page
    if (getRowFixedOffset() >= 0.0F) {
      this.m_currentYPos = (this.m_document.getPageSize().getHeight() - convertMmToDocPix(getRowFixedOffset()));
      if (this.m_grid != null) {
        this.m_grid.setCurrentYPos(this.m_currentYPos);
      }
    }
  }

  /**
   * Counts like writeStartOfNewLine, draws a cyan outline of the line area in debug mode and
   * advances one line.
   */
  protected void writeEmptyLine() throws IOException {
    if (getPass() == 1) {
      this.m_linesPerPage += 1;
      return;
    }
    this.m_lineNr += 1;
    if ((!this.m_useExactPositioning) && (this.m_doPageBreaksMySelf) && (this.m_lineNr >= this.m_linesPerPageMax)) {
      writePageHeader();
    }
    if ((this.m_debug) && (getPass() == 2)) {
      PdfContentByte cb = this.m_pdfWriter.getDirectContent();

      cb.setColorStroke(java.awt.Color.CYAN);
      cb.setLineWidth(0.0F);
      cb.moveTo(this.m_leftMargin, this.m_currentYPos);
      cb.lineTo(this.m_document.getPageSize().getWidth() - this.m_rightMargin, this.m_currentYPos);
      cb.lineTo(this.m_document.getPageSize().getWidth() - this.m_rightMargin, this.m_currentYPos - this.m_charHeight);
      cb.lineTo(this.m_leftMargin, this.m_currentYPos - this.m_charHeight);
      cb.lineTo(this.m_leftMargin, this.m_currentYPos);
      cb.stroke();
    }

    calcYPos();
  }

  /**
   * Only pass 1 records the largest page line count; pass 2 breaks pages through writePageHeader.
   */
  protected void writePageBreakIfNeeded() throws IOException {
    if ((getPass() == 1) && (this.m_linesPerPage > this.m_linesPerPageMax))
      this.m_linesPerPageMax = this.m_linesPerPage;
  }

  /**
   * Records the last page's count and flushes the last grid.
   */
  protected void writeReportEnd() throws IOException {
    if ((getPass() == 1) && (this.m_linesPerPage > this.m_linesPerPageMax)) {
      this.m_linesPerPageMax = this.m_linesPerPage;
    }
    writeGrid();
  }

  /**
   * Pass 2 advances one line; pass 1 counts lines only in the start callbacks.
   */
  protected void writeEndOfLine() throws IOException {
    if (getPass() == 1) {
      return;
    }

    calcYPos();
  }

  /**
   * Exact positioning steps by the row height in millimetres, e.g. 5 mm = 14.17 points, and
   * otherwise by m_charHeight; the grid is kept at the same y.
   */
  private void calcYPos() {
    if (this.m_useExactPositioning) {
      float yPos = convertMmToDocPix(getRowHeight());
      this.m_currentYPos -= yPos;
    } else {
      this.m_currentYPos -= this.m_charHeight;
    }

    if (this.m_grid != null) {
      this.m_grid.setCurrentYPos(this.m_currentYPos);
    }
  }

  /**
   * Top of the usable area, kept in sync with an open grid.
   */
  private void startYPos() {
    this.m_currentYPos = (this.m_document.getPageSize().getHeight() - this.m_topMargin);

    if (this.m_grid != null) {
      this.m_grid.setCurrentYPos(this.m_currentYPos);
    }
  }

  /**
   * 72 points per inch and 25.4 mm per inch: 10 mm is about 28.35 points.
   */
  public static float convertMmToDocPix(float mm) {
    return 72.0F * mm / 25.4F;
  }

  public static float convertDocPixToMm(float pc) {
    return 25.4F * pc / 72.0F;
  }

  /**
   * Same with 2.54 cm per inch: 21 cm is about 595.3 points.
   */
  public static float convertCmToDocPix(float cm) {
    return 72.0F * cm / 2.54F;
  }

  /**
   * 0.035277 cm is one point, so the result is close to the input: 10 pt gives about 10.0.
   */
  public static float convertPtToDocPix(float pt) {
    return convertCmToDocPix(0.035277F * pt);
  }

  /**
   * Synchronized because the conversion state lives in fields. The document is closed even when
   * conversion fails, which finishes the PDF file.
   */
  public synchronized void convert(String firstXmlFileName, String PDFFileName) throws SAXException, IOException {
    this.m_pdfFileName = PDFFileName;
    try {
      super.convert(firstXmlFileName, PDFFileName);
    } finally {
      if (this.m_document != null)
        this.m_document.close();
    }
  }

  /**
   * Applies report attributes before the base class handles the element and reads cell and layout
   * data after it, because exact position data is attached to the cell the base class has just
   * added.
   */
  public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes) throws SAXException {
    if (qName.equals("report")) {
      String id = attributes.getValue("id");
      if (id == null) {
        id = "<unknown>";
      }
      // Ids longer than 15 characters are shortened to characters 1 and 2 plus the last 12, so
      // "R0123456789ABCDEFGHI" becomes "01789ABCDEFGHI". Shorter ids, including "<unknown>", leave
      // m_reportId unchanged.
      if (id.length() > 15) {
        this.m_reportId = (id.substring(1, 3) + id.substring(id.length() - 12, id.length()));
      }

      String pageWidth = attributes.getValue("pagewidth");
      String pageHeight = attributes.getValue("pageheight");

      this.m_pageWidth = 21.0F;
      this.m_pageHeight = 29.7F;
      this.m_landscape = ((int) getProperty(getProperties(), "landscape", 150.0F));

      // Exact positioning is chosen by the absence of pwidth.
      this.m_useExactPositioning = (attributes.getValue("pwidth") == null);

      // A page size needs both attributes, since a missing pageheight makes Float.parseFloat
      // throw; in exact positioning they are in millimetres and are scaled to centimetres.
      if ((pageWidth != null) && (!pageWidth.isEmpty())) {
        this.m_pageWidth = Float.parseFloat(pageWidth);
        this.m_pageHeight = Float.parseFloat(pageHeight);

        this.m_landscape = Integer.MAX_VALUE;

        if (this.m_useExactPositioning) {
          this.m_pageWidth *= 0.1F;
          this.m_pageHeight *= 0.1F;
        }
      }
    } else if (qName.equals("input_fields")) {
      // Font lookup runs when an input_fields element starts, before the base class handles it.
      tryToFindArialFonts();
    }
    super.startElement(uri, localName, qName, attributes);

    // Property elements go into the loaded properties with spaces removed from the name,
    // overriding file values for later lookups.
    if (qName.equals("property")) {
      String name = attributes.getValue("name");
      String value = attributes.getValue("value");
      String nameWithoutSpaces = name.replaceAll(" ", "");
      getProperties().setProperty(nameWithoutSpaces, value);
    } else if ((qName.equals("special")) || (qName.equals("field")) || (qName.equals("bgitem")) || (qName.equals("image")) || (qName.equals("barcode")) || (qName.equals("text"))
        || (qName.equals("signature"))) {
      // exact position data of the last added cell
      if (this.m_useExactPositioning) {
        // Millimetre attributes become points, with y negated so it counts downward; a missing
        // position or size gives -1 mm before conversion, and lineheight and multiline default to
        // 1.
        float x = convertMmToDocPix((float) parseDouble(attributes.getValue("xpos"), -1.0D));
        float y = -convertMmToDocPix((float) parseDouble(attributes.getValue("ypos"), -1.0D));
        float width = convertMmToDocPix((float) parseDouble(attributes.getValue("width"), -1.0D));
        float height = convertMmToDocPix((float) parseDouble(attributes.getValue("height"), -1.0D));
        float lineHeight = (float) parseDouble(attributes.getValue("lineheight"), 1.0D);
        int multilineNumberOfLines = parseInt(attributes.getValue("multiline"), 1);
        int valign = BML2HTML.getAlign(attributes.getValue("valign"));
        ExactPosData exactPosData = new ExactPosData(x, y, width, height, lineHeight, multilineNumberOfLines, valign);

        getLastAddedCell().getStyle().setExactPosData(exactPosData);
      }
    } else if (qName.equals("layout")) {
      // Pass 1 starts a line counter per layout id, at 1 in exact positioning and at 0 otherwise;
      // lline elements add to it.
      if (getPass() == 1) {
        this.m_currentCount = new Count();
        if (this.m_useExactPositioning) {
          this.m_currentCount.m_count = 1;
          this.m_numberOfLinesPerLayout.put(attributes.getValue("id"), this.m_currentCount);
        } else {
          this.m_currentCount.m_count = 0;
          this.m_numberOfLinesPerLayout.put(attributes.getValue("id"), this.m_currentCount);
        }
      } else if (getPass() == 2) {
        String id = attributes.getValue("id");
        String backgroundImage = attributes.getValue("backgroundImage");
        String backgroundImagePreserveRatio = attributes.getValue("backgroundImagePreserveRatio");
        // Outside exact positioning the id gets ".1", so layout "L5" is stored as "L5.1", the form
        // rows look it up by.
        if (!this.m_useExactPositioning) {
          id = id + ".1";
        }

        if (backgroundImage != null) {
          BackgroundImage bgi = new BackgroundImage();
          bgi.m_backgroundImage = backgroundImage;
          bgi.m_preserveRatio = parseBoolean(backgroundImagePreserveRatio, true);
          this.m_backgroundImages.put(id, bgi);
        }
      }
    } else if (qName.equals("lline")) {
      if (getPass() == 1) {
        this.m_currentCount.m_count += 1;
      }
    } else if ((qName.equals("row") || (qName.equals("emptyline"))) && (getPass() == 2)) {
      // Rows and empty lines with a registered layout background draw it first. For "L5.1" the
      // last two characters are cut to find the count of "L5", and a failed lookup keeps 1 line.
      // Height is lines × m_charHeight, or the row height in millimetres in exact positioning.
      String layout = attributes.getValue("layout");

      BackgroundImage bgi = (BackgroundImage) this.m_backgroundImages.get(layout);
      if (bgi != null) {
        if (!this.m_useExactPositioning) {
          int numberOfLines = 1;
          try {
            numberOfLines = ((Count) this.m_numberOfLinesPerLayout.get(layout.substring(0, layout.length() - 2))).m_count;
          } catch (Exception localException) {
          }
          float rheight = numberOfLines * this.m_charHeight;
          ExactPosData epd = new ExactPosData(0.0F, 0.0F, convertCmToDocPix(this.m_pageWidth) - this.m_leftMargin - this.m_rightMargin, rheight, -1.0F, 1, 0);
          Style style = new Style();
          style.setExactPosData(epd);
          style.setPreserveRatio(bgi.m_preserveRatio);
          writeImage(-1, -1, -1, bgi.m_backgroundImage, 1, 1, style, null);
        } else {
          float rheight = getRowHeight();
          ExactPosData epd = new ExactPosData(0.0F, 0.0F, convertCmToDocPix(this.m_pageWidth) - this.m_leftMargin - this.m_rightMargin, convertMmToDocPix(rheight), -1.0F, 1, 0);
          Style style = new Style();
          style.setExactPosData(epd);
          style.setPreserveRatio(bgi.m_preserveRatio);
          writeImage(-1, -1, -1, bgi.m_backgroundImage, 1, 1, style, null);
        }
      }
    }
  }

  /**
   * Point size for a column count: factor × usable width / count, e.g. 1.84 × 481.9 / 120 ≈ 7.39.
   */
  protected double getFontSizeInPt(int numberOfCharacters) {
    double width = this.m_document.getPageSize().getWidth() - this.m_leftMargin - this.m_rightMargin;
    return this.m_fontSizeFactor * width / numberOfCharacters;
  }

  /**
   * Converts with a fresh converter and the default properties; any failure is wrapped in
   * RuntimeException.
   */
  public static void convertBML(String BMLFileName, String PDFFileName) {
    try {
      BML2PDF m_converter = new BML2PDF();
      m_converter.convert(BMLFileName, PDFFileName);
    } catch (Exception e) {
      throw new RuntimeException("Cannot create the PDF file", e);
    }
  }

  /**
   * Accepts only "pdfprops=<path>", so "pdfprops=/etc/PDF.properties" gives /etc/PDF.properties;
   * anything else clears the location and the default file is used.
   */
  public void setPdfPropsNameValue(String pdfpropsnamevalue) {
    if ((pdfpropsnamevalue != null) && (pdfpropsnamevalue.startsWith("pdfprops="))) {
      this.m_pdfPropertiesLocation = pdfpropsnamevalue.substring(pdfpropsnamevalue.indexOf("=") + 1);
    } else {
      this.m_pdfPropertiesLocation = null;
    }
  }

  public static void convertBML(String BMLFileName, String PDFFileName, String pdfpropertiespath) {
    try {
      BML2PDF m_converter = new BML2PDF();
      m_converter.setPdfPropsNameValue(pdfpropertiespath);
      m_converter.convert(BMLFileName, PDFFileName);
      // The location is cleared only after a successful conversion.
      m_converter.setPdfPropsNameValue(null);
    } catch (Exception e) {
      throw new RuntimeException("Cannot create the PDF file", e);
    }
  }

  /**
   * Takes the properties path as given, without the pdfprops= prefix, and sets bidi mode before
   * converting.
   */
  public static void convertBML2PDF(String BMLFileName, String PDFFileName, boolean usesCIDFonts, boolean display_locked, String locale, String pdfpropertiespath, boolean isBidi) {
    try {
      BML2PDF m_converter = new BML2PDF();
      m_converter.setBidi(isBidi);
      m_converter.m_pdfPropertiesLocation = pdfpropertiespath;
      m_converter.convert(BMLFileName, PDFFileName);
    } catch (Exception e) {
      throw new RuntimeException("Cannot create the PDF file", e);
    }
  }

  public static String getVersion() {
    return "2051";
  }

  /**
   * Converts as convertBML2PDF does and returns the fixed format name "PDF".
   */
  public static String convertToPDF(String BMLFileName, String PDFFileName, boolean usesCIDFonts, boolean display_locked, String locale, String pdfpropertiespath, boolean isBidi) {
    convertBML2PDF(BMLFileName, PDFFileName, usesCIDFonts, display_locked, locale, pdfpropertiespath, isBidi);
    return "PDF";
  }

  public boolean useExactPosition() {
    return this.m_useExactPositioning;
  }

  /**
   * Counts wrapped lines without writing a text file; as in saveLines, text is the path of a UTF-8
   * file.
   */
  public static int getNumberOfLines(String text, String pathToFont, double fontSize, double linewidth) {
    return saveLines(text, null, pathToFont, fontSize, linewidth);
  }

  /**
   * Mutable holder, so a counter in m_numberOfLinesPerLayout can be incremented through
   * m_currentCount.
   */
  private class Count {
    public int m_count = 0;

    private Count() {
    }
  }

  /**
   * Layout background entry: image path and whether its aspect ratio is kept.
   */
  private class BackgroundImage {
    public String m_backgroundImage;
    public boolean m_preserveRatio = true;

    private BackgroundImage() {
    }
  }
  
  /**
   * Counts how many lines a text wraps to at a given width and font size by laying it out on a
   * throwaway PDF page. text is the path of a UTF-8 file whose contents replace it after reading,
   * and without a font path the Unicode font found by the lookup is used. Any failure, such as a
   * missing font, is logged and returns -1.
   */
  public static int saveLines(String text, String outputTextFileName, String pathToFont, double fontSize, double linewidth) {
    try{
      if (pathToFont == null || pathToFont.isEmpty()) {
        BML2PDF bml2PDFForFontLookup = new BML2PDF();
        bml2PDFForFontLookup.tryToFindArialFonts();
        pathToFont = bml2PDFForFontLookup.m_arialuniFont;
      }
      
      Document document = new Document(PageSize.A4, 0, 0, 0, 0);
  
      File tempPdf = File.createTempFile("pdf", "pdf");
      StringBuffer resultBuf = new StringBuffer();
      // Reads the file in 16-character chunks until the end of the stream.
      FileInputStream fis = new FileInputStream(text);
      InputStreamReader ris = new InputStreamReader(fis, "UTF-8");
      char[] r = new char[16];
      boolean read = true;
      while (read) {
        int i = ris.read(r);
        if (i == -1) {
          read = false;
          continue;
        }
        resultBuf.append(r, 0, i);
      }
      
      ris.close();
      fis.close();
      text = resultBuf.toString();
      MyPdfWriter pdfWriter = MyPdfWriter.getInstance(document, new FileOutputStream(tempPdf));
  
      FileOutputStream fos = null;
      OutputStreamWriter oos = null;
  
      // With an output file, a UTF-8 writer is handed to the PDF writer before the document opens.
      if (outputTextFileName != null) {
        fos = new FileOutputStream(new File(outputTextFileName));
        oos = new OutputStreamWriter(fos, "UTF-8");
        
        pdfWriter.setWriter(oos);
      }
      
      document.open();
      
      document.newPage();
      
      PdfContentByte cb = pdfWriter.getDirectContent();
      
      cb.setColorFill(Color.BLACK);

      // Width in millimetres becomes points: 100 mm gives about 283.5.
      double paragraphWidth = BML2PDF.convertMmToDocPix((float)linewidth);

      BaseFont bf = BaseFont.createFont(pathToFont, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
      
      Font f = new Font(bf, (float)fontSize);

      ColumnText ct = new ColumnText(cb);
      // A column 1e21 points tall never fills, so all of the text is laid out and counted.
      ct.setSimpleColumn(0, 1e21f, (float)paragraphWidth, 0);
      ct.addElement(new PDFTextWrap.TabStopParagraph(text, f, (float)paragraphWidth));
      ct.go();

      document.close();
      
      // The temporary PDF is needed only for layout and is deleted once closed.
      tempPdf.delete();
      
      if(oos != null){
        oos.flush();
        fos.flush();
        oos.close();
        fis.close();
      }

      // Number of lines the column wrote.
      return ct.getLinesWritten();
    } catch (Exception ex) {
      ex.printStackTrace();
      logger.log(Level.SEVERE, "Cannot save the lines: " + ex.getMessage(), ex);
    }
    
    return -1;
  }
}
