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
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Div;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.property.BaseDirection;
import com.itextpdf.licensekey.LicenseKey;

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
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This program converts BML to PDF format.<br/>
 * <br/>
 * This program extends BML2HTML and redefines several methods.<br/>
 *
 */
public class BML2PDF extends BML2HTML {
    private static boolean s_licenseLoaded = false;
    private String m_pdfFileName;
    private long m_free;
    private long m_total;
    private long m_max;
    private Document m_document;
    private PdfWriter m_pdfWriter;
    private HashMap<String, Grid.SizedFont> m_fonts;
    private float m_currentYPos;
    private float m_charWidth;
    private float m_charHeight;
    private float m_leftMargin;
    private float m_rightMargin;
    private float m_topMargin;
    private float m_bottomMargin;
    private int m_linesPerPage;
    private int m_linesPerPageMax;
    private boolean m_doPageBreaksMySelf;
    private int m_lineNr;
    private String m_arialuniFont;
    private String m_arialFont;
    private String m_couriernewFont;
    private Color m_lineColor;
    private boolean m_debug;
    private boolean m_debugShowProps;
    private boolean m_negativeSignsArePresent;
    private String m_reportId;
    /**
     * This is a public static field, so changing it affects every converter created afterwards.
     */
    public static float DEFAULT_FONT_SIZE_FACTOR = 1.84f;
    private static final float FONT_SIZE_FACTOR_MAX = 3.5f;
    private float m_fontSizeFactor;
    private float m_dynamicFactor;
    private int m_landscape;
    private Grid m_grid;
    private CellWidths m_cellWidths;
    private int m_layoutStrategy;
    private Properties m_properties;
    private String m_pdfPropertiesLocation;
    private float m_pageWidth;
    private float m_pageHeight;
    private PageSize m_pageSize;
    private boolean m_useExactPositioning;
    private String m_backgroundImage;
    private HashMap<String, BackgroundImage> m_backgroundImages;
    private HashMap<String, Count> m_numberOfLinesPerLayout;
    private Count m_currentCount;
    private PdfPage m_currentPage;
    private NotoMapper m_notoMapper;
    private boolean m_signaturePrinted;

    private static final Logger logger = Logger.getLogger(BML2PDF.class.getName());

    /**
     * Loads the iText license keys, once.<br/>
     */
    protected static void loadLicense() {
        if (s_licenseLoaded) {
            return;
        }
        // The flag is set before the keys are loaded. A failing load therefore throws only for the
        // first caller, and later calls return at once without retrying.
        s_licenseLoaded = true;
        try {
            String pdfFactLicense = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><license date=\"2019-10-03\" issuer=\"iText Group NV\" library=\"3\"><licensee expire=\"2069-10-03\"><name>Sample Licensee</name><email>licensee@licensing.example</email><company>Sample Company</company><version>7.1</version><key>LICENSE_KEY_1_PLACEHOLDER</key><licensetype>oem</licensetype><signature>LICENSE_SIGNATURE_1_PLACEHOLDER</signature></licensee></license>";
            loadLicense(pdfFactLicense);
            String serverLicense = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><license date=\"2019-10-09\" issuer=\"iText Group NV\" library=\"3\"><licensee expire=\"2069-10-09\"><name>Sample Licensee</name><email>licensee@licensing.example</email><company>Sample Company</company><version>7.1</version><key>LICENSE_KEY_2_PLACEHOLDER</key><licensetype>oem</licensetype><signature>LICENSE_SIGNATURE_2_PLACEHOLDER</signature></licensee><product deploymenttype=\"\" expire=\"2069-10-09\" licensetype=\"oem\" major=\"2\" name=\"pdfCalligraph\" platform=\"java\"><signature>PRODUCT_SIGNATURE_PLACEHOLDER</signature></product></license>";
            loadLicense(serverLicense);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Cannot load the license", e);
        }
    }

    /**
     * Loads a specific license file.<br/>
     *
     *
     * @param p_licenseXml The license XML.
     */
    private static void loadLicense(String p_licenseXml) throws UnsupportedEncodingException {
        byte[] inputBytes = null;
        try {
            // The license XML is passed as ISO-8859-1 bytes. The platform default encoding is used
            // only if that charset is unavailable.
            inputBytes = p_licenseXml.getBytes("ISO-8859-1");
        } catch (Exception e) {
            inputBytes = p_licenseXml.getBytes(); //use the default system's encoding
        }
        LicenseKey.loadLicenseFile(new ByteArrayInputStream(inputBytes));
    }

    /**
     * Gets the default font, in case no font is specified through a property in
     * PDF.properties.<br/>
     *
     * For monospaced text Courier New is tried first. Otherwise Arial Unicode MS is used,
     * and if that file was not found, Arial. If none was found, null is returned.<br/>
     *
     * @return The default font.
     */
    private String getDefaultFont(boolean p_monospaced) {
        String defaultFont = null;
        // Courier New is tried first for monospaced text. Otherwise Arial Unicode MS is used, then
        // Arial, and null if none was found.
        if (p_monospaced && defaultFont == null && m_couriernewFont != null) { defaultFont = m_couriernewFont; }
        if (defaultFont == null && m_arialuniFont != null) { defaultFont = m_arialuniFont; }
        if (defaultFont == null && m_arialFont != null) { defaultFont = m_arialFont; }
        return defaultFont;
    }

    /**
     * Gets the encoding for iText. Currently we always use Identity-H.<br/>
     *
     * @return The encoding.
     */
    private String getITextEncoding() {
        return "Identity-H";
    }

    /**
     * Gets the locale. In bi-directional mode this is ISO88596.<br/>
     *
     */
    @Override
    public String getLocale() {
        if (isBidi()) { return "ISO88596"; }
        return super.getLocale();
    }

    /**
     * Initializes the instance.<br/>
     *
     */
    @Override
    public void init() {
        super.init();
        loadLicense();
        m_fonts = new HashMap<String, Grid.SizedFont>();
        m_currentYPos = 0;
        m_charWidth = 0;
        m_charHeight = 0;
        m_leftMargin = 0;
        m_rightMargin = 0;
        m_topMargin = 0;
        m_bottomMargin = 0;
        m_linesPerPage = 0;
        m_linesPerPageMax = 0;
        m_doPageBreaksMySelf = false;
        // The line number starts at -1 and is set to 0 by each page header in pass 2.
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
        m_dynamicFactor = 1.6f;
        // This is the column count at or above which the page is turned to landscape.
        m_landscape = 150;
        m_grid = null;
        m_cellWidths = new CellWidths();
        m_layoutStrategy = 1;
        m_properties = null;
        m_pageWidth = 21; //A4 paper width
        m_pageHeight = 29.7f; //A4 paper height
        m_pageSize = null;
        m_useExactPositioning = false;
        m_backgroundImage = "";
        m_backgroundImages = new HashMap<String, BackgroundImage>();
        m_numberOfLinesPerLayout = new HashMap<String, Count>();
        m_currentCount = null;
        m_currentPage = null;
        m_notoMapper = null;
        m_signaturePrinted = false;
    }

    /**
     * Tries to find the full path of arialuni and other fonts we would like to use.<br/>
     */
    private void tryToFindArialFonts() {
        // Fonts are located only once per converter.
        if (m_arialuniFont != null) { return; }
        //check for the default fonts as specified in PDF.properties
        String defaultFont = getProperty(getProperties(), "default-proportional-font", null);
        String defaultMonoSpacedFont = getProperty(getProperties(), "default-monospaced-font", null);
        // A configured proportional font also serves as the monospaced default when none is
        // configured.
        if (defaultFont != null) {
            m_arialuniFont = defaultFont;
            if (defaultMonoSpacedFont == null) { defaultMonoSpacedFont = defaultFont; }
            m_couriernewFont = defaultMonoSpacedFont;
            return;
        }
        //check for the default Noto font folder
        File notoFontFolder = getLocalFileNoException("c:/notosans/");
        if (notoFontFolder.exists()) {
            m_arialuniFont = notoFontFolder.getAbsolutePath();
            m_couriernewFont = notoFontFolder.getAbsolutePath();
            return;
        }
        //use a weird and shaky way to find the font file
        String operatingSystem = System.getProperty("os.name").toLowerCase();
        String fontFolder = "";
        if (operatingSystem.indexOf("windows") > -1) {
            String windows = System.getenv("windir");
            fontFolder = windows + File.separator + "fonts" + File.separator;
        } else if (operatingSystem.indexOf("solaris") > -1) {
            fontFolder = File.separator + "usr" + File.separator + "openwin" + File.separator + "lib" + File.separator + "X11" + File.separator + "fonts" + File.separator + "TrueType" + File.separator;
        } else if (operatingSystem.indexOf("linux") > -1) {
            fontFolder = File.separator + "usr" + File.separator + "lib" + File.separator + "X11" + File.separator + "fonts" + File.separator + "TrueType" + File.separator;
        } else {
            fontFolder = File.separator + "usr" + File.separator + "share" + File.separator + "fonts" + File.separator + "default" + File.separator + "TrueType" + File.separator;
        }
        // A configured ttf-font-path replaces the folder chosen per operating system, with a
        // trailing separator added.
        String fontPath = getFontPath(); //the configured font path has priority over the defaults we figured out above
        if (fontPath != null) {
            fontFolder = fontPath;
            if (!fontFolder.endsWith(File.separator)) { fontFolder = fontFolder + File.separator; }
        }
        String arialuniFont = fontFolder + "arialuni.ttf";
        if (getLocalFileNoException(arialuniFont).exists()) {
            m_arialuniFont = arialuniFont;
        } else if (getLocalFileNoException(fontFolder + "ARIALUNI.TTF").exists()) {
            m_arialuniFont = fontFolder + "ARIALUNI.TTF";
        }
        // Arial is looked for only when Arial Unicode MS is missing. Lower- and upper-case file
        // names are both tried.
        if (m_arialuniFont == null) {
            String arialFont = fontFolder + "arial.ttf";
            if (getLocalFileNoException(arialFont).exists()) {
                m_arialFont = arialFont;
            } else if (getLocalFileNoException(fontFolder + "ARIAL.TTF").exists()) {
                m_arialFont = fontFolder + "ARIAL.TTF";
            }
        }
        String couriernewFont = fontFolder + "cour.ttf";
        if (getLocalFileNoException(couriernewFont).exists()) {
            m_couriernewFont = couriernewFont;
        } else if (getLocalFileNoException(fontFolder + "COUR.TTF").exists()) {
            m_couriernewFont = fontFolder + "COUR.TTF";
        }
    }

    /**
     * Gets the page width, which is determined by the converter settings.<br/>
     *
     * @return The page width.
     */
    @Override
    public int getPWidth() {
        return super.getPWidth();
    }

    /**
     * Gets the application's number of passes required to convert a BML document.<br/>
     *
     * This application needs 2 passes.<br/>
     *
     * @return 2.
     */
    @Override
    public int getNumberOfPasses() {
        return 2; //derived application may override this
    }

    /**
     * Returns the flag as to whether we want to re-encode character data to entity
     * references.<br/>
     *
     * We need to disable this because we want to use the iText Unicode functionality,
     * so the flag has to be false.<br/>
     *
     * @return false.
     */
    @Override
    public boolean getReencodeCharacters() {
        return false;
    }

    /**
     * Returns the flag as to whether we want to re-encode character data to entity
     * references, and more specifically the apostrophe.<br/>
     *
     * We want to preserve the apostrophe.<br/>
     *
     * @return false.
     */
    @Override
    public boolean getReencodeCharacterApos() {
        return false;
    }

    /**
     * Set the number of characters for the current line, which should be equal to or less
     * than the page width.<br/>
     *
     * @param p_characters The number of characters.
     * @param p_font The font of the line.
     * @param p_justify The flag as to whether the line is justified.
     */
    @Override
    protected void setNumberOfCharactersForTheCurrentLine(int p_characters, String p_font, boolean p_justify) {
        super.setNumberOfCharactersForTheCurrentLine(p_characters, p_font, p_justify);
        // The column count is clamped to between half the page width and the full page width. For
        // example, with a page width of 132, a 40-character line is laid out as 66 columns.
        if (p_characters < 0.5 * getPWidth()) {
            p_characters = (int)(0.5 * getPWidth());
        }
        if (p_characters > getPWidth()) {
            p_characters = getPWidth();
        }
        if (m_document != null) {
            // This is the usable width divided by the columns. For example, (595.28 - 56.69 -
            // 56.69) / 80 = 6.02 pt per column.
            m_charWidth = ((m_pageSize.getWidth() - m_leftMargin) - m_rightMargin) / p_characters;
        }
        // In pass 1 a grid is needed only with dynamic columns, which measure text to compute cell
        // widths.
        if (getPass() == 2 || useDynamicCols()) {
            createGrid(p_characters, p_justify);
        }
    }

    /**
     * Creates the grid for a new block of text. If the number of characters is the same
     * as for the previous block of text, and its justification is also the same, we
     * reuse the grid.<br/>
     *
     * @param p_width The width.
     * @param p_justify The flag as to whether the lines are justified.
     */
    private void createGrid(int p_width, boolean p_justify) {
        // The grid is rebuilt when none exists, when the column count changes, or when the
        // justification flag changes. A justification change does not count in exact mode.
        boolean gridNeedsUpdate = m_grid == null || p_width != m_grid.getWidth() || (p_justify != m_grid.getJustify() && !m_useExactPositioning);
        if (gridNeedsUpdate) {
            // The pending grid must be flushed before it is replaced. Otherwise its lines and text
            // blocks would be lost.
            writeGrid();
            float[] cellWidthArray = null;
            float sizePixDynamic = -1f;
            if (m_layoutStrategy == 1) {
                if (getPass() == 1 || getPass() == 2) {
                    // Cell widths are keyed by the column count followed by the justification
                    // flag, for example "80true". Strategy 1 loads them in both passes, strategy 3
                    // only in pass 2, and strategy 2 never.
                    cellWidthArray = m_cellWidths.load("" + p_width + p_justify);
                    sizePixDynamic = m_cellWidths.getFontSize(p_width);
                }
            } else if (m_layoutStrategy == 2) {

            } else if (m_layoutStrategy == 3) {
                if (getPass() == 2) {
                    cellWidthArray = m_cellWidths.load("" + p_width + p_justify);
                    sizePixDynamic = m_cellWidths.getFontSize(p_width);
                }
            }
            float fsFactor = getFontSize();
            // The font size factor is capped at 3.5 so that a large configured factor cannot
            // overflow the columns. For example, a factor of 1.84 and a char width of 6.02 give an
            // 11.08 pt font.
            if (fsFactor > FONT_SIZE_FACTOR_MAX) {
                fsFactor = FONT_SIZE_FACTOR_MAX;
            }
            float sizePix = fsFactor * m_charWidth;
            if (m_useExactPositioning) {
                m_grid = new Grid(
                    m_document,
                    m_pageSize.getWidth(),
                    m_pageSize.getHeight(),
                    m_leftMargin,
                    m_rightMargin,
                    m_lineColor,
                    isBidi() ? true : false,
                    isMonospaced() ? true : false,
                    m_debug,
                    sizePixDynamic,
                    m_currentYPos);
            } else {
                m_grid = new Grid(
                    m_document,
                    p_width,
                    m_charWidth,
                    m_charHeight,
                    m_pageSize.getWidth(),
                    m_leftMargin,
                    m_rightMargin,
                    m_lineColor,
                    isBidi() ? true : false,
                    useDynamicCols(),
                    isMonospaced() ? true : false,
                    m_debug,
                    cellWidthArray,
                    sizePix,
                    sizePixDynamic,
                    m_fontSizeFactor,
                    p_justify);
            }
        }
    }

    /**
     * Gets the flag as to whether dynamic columns should be used. This depends on the
     * value of the dynamic factor.<br/>
     *
     * @return The flag.
     */
    public boolean useDynamicCols() {
        if (m_useExactPositioning) { return false; }
        // With the defaults, 1.84 >= 1.6, so dynamic columns are on unless font-size-factor or
        // dynamic-factor is changed. They are always off in exact mode.
        return getFontSize() >= m_dynamicFactor;
    }
    /**
     * Writes an empty cell with borders. This method is called from the base class.<br/>
     *
     * @param p_x The column of the border, in characters.
     * @param p_width The width of the border, in characters.
     * @param p_borderType The border type.
     * @param p_style The style.
     */
    @Override
    protected void writeBorderCell(int p_x, int p_width, int p_borderType, Style p_style) throws IOException {
        if (getPass() == 1) { return; }
        m_grid.addLine(m_grid.new Line(p_x, m_currentYPos, p_width, p_borderType, p_style));
    }


    /**
     * Gets the font size factor.<br/>
     *
     */
    public float getFontSize() {
        return m_fontSizeFactor;
    }

    /**
     * Shows text on the page, with a particular alignment.<br/>
     *
     * @param p_align The horizontal alignment.
     * @param p_text The text.
     * @param p_x The x-position of the text box.
     * @param p_y The y-position of the text box.
     * @param p_angleInDegrees The text box rotation angle.
     * @param p_baseDirection The base direction of the text.
     * @param p_width The number of 'characters', that is text cells, that is fixed width columns.
     * This is the width of the text box that has to be removed from the grid.
     * @param p_font The font of the text.
     * @param p_style The style.
     */
    private void showTextAligned(int p_align, String p_text, int p_x, float p_y, float p_angleInDegrees, BaseDirection p_baseDirection, int p_width, String p_font, Style p_style) {
        if (getPass() == 2 || useDynamicCols()) {
            Grid.SizedFont font = null;
            // A monospaced font is used when the whole document is monospaced or when the style
            // asks for monospace. A null style falls into the proportional case unless the
            // document is monospaced.
            if (!isMonospaced() && (p_style == null || (p_style.getMonospace() == null || !p_style.getMonospace()))) {
                font = getFont(p_font, false, p_style != null ? p_style.getForegroundColor() : null, p_text);
            } else {
                font = getFont(p_font, true, p_style != null ? p_style.getForegroundColor() : null, p_text);
            }
            if (p_style != null) {
                // Bold, italic and underline are set on a SizedFont that getFont creates fresh for
                // each call. They therefore do not change the cached base font.
                if (p_style.getBold() != null) { font.setBold(p_style.getBold()); }
                if (p_style.getItalic() != null) { font.setItalic(p_style.getItalic()); }
                if (p_style.getUnderline() != null) { font.setUnderline(p_style.getUnderline()); }
                // The style's horizontal alignment overrides the alignment passed in.
                if (p_style.getHAlign() != null) { p_align = p_style.getHAlign(); }
            }
            m_grid.addTextBlock(m_grid.new TextBlock(
                p_align,
                p_text,
                font,
                p_x,
                p_y,
                p_angleInDegrees,
                p_baseDirection,
                p_width,
                p_font,
                p_style));
        }
    }

    /**
     * Gets the font to use.<br/>
     *
     * @param p_font The font.
     * @param p_monospaced The flag as to whether the font should be monospaced.
     * @param p_foregroundColor Color of the foreground.
     */
    private Grid.SizedFont getFont(String p_font, boolean p_monospaced, String p_foregroundColor, String p_text) {
        Grid.SizedFont sizedFont = getFont(p_monospaced, p_font, p_text);
        if (p_foregroundColor != null) {
            // java.awt.Color.decode expects forms such as "#RRGGBB" or "0xRRGGBB". Any other value
            // throws a NumberFormatException.
            Color color = new DeviceRgb(java.awt.Color.decode(p_foregroundColor));
            sizedFont.setColor(color);
        }
        return sizedFont;
    }

    /**
     * This is the method called upon to write a text cell. See also the SAX parser.<br/>
     *
     * The alignment is 0 for left, 1 for center and 2 for right.<br/>
     *
     * @param p_text The text.
     * @param p_x The x-position of the text box, in characters.
     * @param p_width The number of 'characters', that is text cells, that is fixed width columns.
     * This is the width of the text box that has to be removed from the grid.
     * @param p_align The horizontal alignment.
     * @param p_dynFont The flag as to whether a dynamic font should be used, which can be
     * scaled in size.
     * @param p_font The font of the text.
     * @param p_style The style.
     */
    @Override
    protected void writeTextCell(String p_text, int p_x, int p_width, int p_align, boolean p_dynFont, String p_font, Style p_style) throws IOException {
        if (p_text == null) { return; }
        if (p_text.equals("&nbsp;")) { p_text = " "; }
        float newYPos = m_currentYPos;
        boolean drawNegativeSign = false;
        boolean hasMonoStyle = isMonospaced() || (p_style != null && p_style.getMonospace() != null && p_style.getMonospace()) ? true : false;
        // Only right-aligned numbers in a proportional dynamic font get this treatment. A trailing
        // non-digit such as a minus sign is split off so that the digits of a column line up.
        if (p_dynFont && !hasMonoStyle && p_align == TextCellLayout.RIGHT) {
            // In pass 2 the split is skipped when pass 1 found no trailing signs at all. This
            // keeps widths the same as the cell widths measured in pass 1.
            if (getPass() == 2 && !m_negativeSignsArePresent) {
                drawNegativeSign = false;
            } else {
                //a trailing non-digit is drawn separately, in its own column
                char lastChar;
                boolean lastCharIsDigit = true;
                String value = p_text;
                if (value.length() != 0) {
                    lastChar = value.charAt(value.length() - 1);
                    lastCharIsDigit = Character.isDigit(lastChar);
                    if (!lastCharIsDigit) {
                        value = value.substring(0, value.length() - 1);
                        m_negativeSignOnNumbersOnTheRight = "" + lastChar;
                    }
                }
                p_text = value;
                // The width shrinks by one column even when the last character is a digit. This
                // reserves the sign column for every value in the column. For example, "1,234.56-"
                // at width 10 becomes "1,234.56" at width 9, and "-" goes at p_x + 9 with width 1.
                p_width = p_width - 1;
                if (!lastCharIsDigit) {
                    drawNegativeSign = true;
                    m_negativeSignsArePresent = true;
                }
            }
        }
        BaseDirection baseDirection = BaseDirection.LEFT_TO_RIGHT;
        // Right-to-left text swaps left and right alignment. The sign column therefore also has to
        // be drawn after left-aligned text, since a right-aligned value may have become
        // left-aligned here.
        if (isBidi() || (isRtlText(p_text) && isFirstTextOfCurrentLineRtl())) {
            //right-to-left text: swap left and right alignment
            if (p_align == TextCellLayout.LEFT) {
                p_align = TextCellLayout.RIGHT;
            } else if (p_align == TextCellLayout.RIGHT) {
                p_align = TextCellLayout.LEFT;
            }
            baseDirection = BaseDirection.RIGHT_TO_LEFT;
        }
        if (p_align == TextCellLayout.LEFT) {
            showTextAligned(TextCellLayout.LEFT, p_text, p_x, newYPos, 0, baseDirection, p_width, p_font, p_style);
            if (drawNegativeSign) {
                showTextAligned(TextCellLayout.LEFT, m_negativeSignOnNumbersOnTheRight, p_x + p_width, newYPos, 0, baseDirection, 1, p_font, p_style);
            }
        } else if (p_align == TextCellLayout.CENTERED) {
            showTextAligned(TextCellLayout.CENTERED, p_text, p_x, newYPos, 0, baseDirection, p_width, p_font, p_style);
        } else if (p_align == TextCellLayout.RIGHT) {
            showTextAligned(TextCellLayout.RIGHT, p_text, p_x, newYPos, 0, baseDirection, p_width, p_font, p_style);
            if (drawNegativeSign) {
                showTextAligned(TextCellLayout.LEFT, m_negativeSignOnNumbersOnTheRight, p_x + p_width, newYPos, 0, baseDirection, 1, p_font, p_style);
            }
        }
    }

    /**
     * Gets the font file to use, given a document property.<br/>
     *
     * If the property was set and the font file exists, we use that rather than the default font.<br/>
     *
     * @param p_monospaced The flag as to whether we want a monospaced font.
     * @param p_propName The property that holds the name of the font file.
     * @param p_text The text to render.
     *
     * @return The font file.
     */
    private File getFontFile(boolean p_monospaced, String p_propName, String p_text) {
        String property = getProperty(getProperties(), p_propName, null);
        File file = null;
        if (property != null) {
            file = getLocalFileNoException(property);
            if (file.exists()) {
                return file;
            }
        }
        property = getDefaultFont(p_monospaced);
        // Without any default font, two distinct file names that do not exist are returned. The
        // font cache then keeps separate Courier and Helvetica fallbacks under their paths.
        if (property == null) {
            if (p_monospaced) {
                file = new File("some_non_existing_monospace_font_file");
            } else {
                file = new File("some_non_existing_font_file");
            }
        } else {
            file = getLocalFileNoException(property);
        }
        return file;
    }

    /**
     * Builds the iText font, based on PDF.properties and the font value specified for the
     * text cell that we need a font object for.<br/>
     *
     * If that font was not found, the default font is used.<br/>
     *
     * @param p_monospaced The flag as to whether we want a monospaced font.
     * @param p_font The font that was used in the <i>TEXTCELL</i> tag.
     *
     * @param p_text The text.
     * @return The base font, not yet sized.
     */
    private Grid.SizedFont getBaseFont(boolean p_monospaced, String p_font, String p_text) {
        File file = getFontFile(p_monospaced, getFontName(p_font), p_text);
        // Base fonts are cached by absolute file path. Each path is therefore loaded at most once
        // per converter.
        Grid.SizedFont bf = m_fonts.get(file.getAbsolutePath());
        if (bf == null) {
            try {
                if (!file.exists()) {
                    //no font file found, use a standard font
                    PdfFont iTextFont = null;
                    if (p_monospaced) {
                        iTextFont = PdfFontFactory.createFont("Courier");
                    } else {
                        iTextFont = PdfFontFactory.createFont("Helvetica");
                    }
                    // The size of 12 is only a placeholder. getFont wraps the base font with the
                    // real size for each text cell.
                    bf = new Grid.SizedFont(iTextFont, 12, false, p_monospaced);
                } else {
                    if (file.isDirectory()) {
                        FontProvider provider;
                        // A font folder containing NotoSans-Regular.ttf is served by one shared
                        // NotoMapper. Any other folder gets a FontProvider over all its fonts.
                        File outerNotoSansFileExists = new File(file, "NotoSans-Regular.ttf");
                        File outerNotoSansFileExists2 = getLocalFileNoException(outerNotoSansFileExists.getAbsolutePath());
                        if (outerNotoSansFileExists2.exists()) {
                            if (m_notoMapper == null) { m_notoMapper = new NotoMapper(file, m_debug); }
                            provider = m_notoMapper;
                        } else {
                            provider = new FontProvider();
                            provider.addDirectory(file.getAbsolutePath());
                        }
                        bf = new Grid.SizedFont(provider, 12, false, p_monospaced);
                    } else {
                        PdfFont iTextFont = createFont(file);
                        //a font other than the default font falls back to the default font for missing characters
                        File notoFile = getLocalFileNoException(getDefaultFont(false));
                        // The default proportional font is used as is. Any other font file is
                        // wrapped so that characters missing from it come from the default font.
                        if (file.getAbsolutePath().equals(notoFile.getAbsolutePath())) {
                            bf = new Grid.SizedFont(iTextFont, 12, false, p_monospaced);
                        } else {
                            //this is not the default font
                            Grid.SizedFont notoSizedFont = getBaseFont(false, "default.please", null);
                            FontProvider provider = notoSizedFont.getProvider();
                            if (provider == null) {
                                provider = new SimpleFontProvider(notoSizedFont.getFont());
                            }
                            provider = new FallbackFontProvider(iTextFont, provider);
                            bf = new Grid.SizedFont(provider, 12, false, p_monospaced);
                        }
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Cannot create the font: " + file.getAbsolutePath() , e);
            }
            m_fonts.put(file.getAbsolutePath(), bf);
        }
        return bf;
    }

    /**
     * Creates a font object from a file.
     * @param p_file The font file.
     * @return The font object.
     * @throws IOException
     */
    private PdfFont createFont(File p_file) throws IOException {
        return PdfFontFactory.createFont(p_file.getAbsolutePath(), getITextEncoding(), false);
    }

    /**
     * Gets the font to use for writing text.<br/>
     *
     * See getBaseFont for more information on how a PDF font is determined.<br/>
     *
     * @param p_monospaced The flag as to whether we want a monospaced font.
     * @param p_font The font that was used in the <i>TEXTCELL</i> tag.
     * @param p_text The text string to render.
     * @return The font.
     */
    private Grid.SizedFont getFont(boolean p_monospaced, String p_font, String p_text) {
        String fontName = getFontName(p_font);
        float fontSizeInPt = getFontSizeInPt(p_font);
        // Spaces are removed to form the property name. For example, "Courier New (10 pt)" looks
        // up the property "CourierNew" and uses an absolute size of 10 pt.
        Grid.SizedFont bf = getBaseFont(p_monospaced, fontName.replaceAll(" ", ""), p_text);
        // Without an explicit size, the font is scaled to the column width, for example 1.84 x
        // 6.02 = 11.08.
        if (fontSizeInPt < 0) {
            float fsFactor = getFontSize();
            if (fsFactor > FONT_SIZE_FACTOR_MAX) {
                fsFactor = FONT_SIZE_FACTOR_MAX;
            }
            float sizePix = fsFactor * m_charWidth;
            return new Grid.SizedFont(bf, sizePix, false, p_monospaced);
        }
        return new Grid.SizedFont(bf, fontSizeInPt, true, p_monospaced);
    }

    /**
     * Gets the name of the font, without any font-size information in case it was given.<br/>
     * So for 'Helvetica (22 pt)' this method will return 'Helvetica'.<br/>
     *
     * @param p_font The font, with possibly a font-size in points in case it was given.
     * @return The name of the font, without any font-size information.
     */
    private String getFontName(String p_font) {
        if (getFontSizeInPt(p_font) < 0) {
            return p_font;
        }
        // This expects one space before "(". Trimming removes any extra spaces, so "Helvetica (22
        // pt)" gives "Helvetica".
        return p_font.substring(0, p_font.indexOf('(') - 1).trim();
    }

    /**
     * Gets the font size in points, in case one was given.<br/>
     * So for 'Helvetica (22 pt)' this method will return 22.
     * For 'Helvetica', this method will return -1.
     *
     * @param p_font The font, with possibly a font-size in points.
     * @return The font size. -1 indicates that not font size was specified.
     */
    private float getFontSizeInPt(String p_font) {
        int startIndex = p_font.indexOf('(');
        if (startIndex == -1) { return -1; }
        String fontSubString = p_font.substring(startIndex + 1);
        int endIndex = fontSubString.indexOf(')');
        if (endIndex == -1) { return -1; }
        String sizeSubString = fontSubString.substring(0, endIndex);
        // The text inside the parentheses must be exactly a number, one space and "pt", in any
        // case. "(22pt)" and "(22  pt)" both give -1.
        String[] parts = sizeSubString.split(" ");
        if (parts.length != 2) { return -1; }
        if (!parts[1].toLowerCase().equals("pt")) { return -1; }
        try {
            return Float.parseFloat(parts[0]);
        } catch (Exception e) { }
        return -1;
    }

    /**
     * This is the method called upon to write a barcode.<br/>
     *
     * This method is called by the base class.<br/>
     *
     * @param p_x The offset from the left, in characters.
     * @param p_width The number of 'characters', that is text cells, that is fixed width columns.
     * This is the width of the text box that has to be removed from the grid.
     * @param p_barcode The barcode.
     * @param p_font The font.
     * @param p_style The style.
     */
    @Override
    protected void writeBarcode(int p_x, int p_width, BarCode p_barcode, String p_font, Style p_style) throws IOException {
        // Barcodes are drawn only in pass 2. The width in columns is not used here.
        if (getPass() < 2) { return; }
        writeBarcodeJ4L(p_x, p_barcode, p_font, p_style);
    }

    /**
     * This method is called by the base class.<br/>
     * This is the method called upon to write an image, which is added to the grid.
     * @param p_x The offset from the left, in characters.
     * @param p_width The number of 'characters', that is text cells, that is fixed width columns.
     * @param p_height The image height, in lines.
     * @param p_imageName The image name.
     * @param p_halign The horizontal alignment.
     * @param p_valign The vertical alignment.
     * @param p_style The style.
     * @param p_signatureImageName - Optional signature image name, maybe null;
     */
    @Override
    protected void writeImage(int p_x, int p_width, int p_height, String p_imageName, int p_halign, int p_valign, Style p_style, String p_signatureImageName) {
        if (getPass() < 2) return;

        try {
            // Only the first signature image of a conversion is drawn. Its block carries the
            // signature name and no image data.
            if (p_signatureImageName != null && !m_signaturePrinted) { //only do this once
                m_signaturePrinted = true;
                Grid.ImageBlock imageBlock = m_grid.new ImageBlock(p_x, m_currentYPos,
                        p_width, p_height, null, false, false,
                        p_halign, p_valign, p_style, p_signatureImageName);
                m_grid.addImage(imageBlock);
                return;
            }
            // An empty or blank image name draws nothing. Load failures are rethrown unchecked.
            if (!p_imageName.trim().isEmpty()) {
                ImageData imgData = ImageDataFactory.create(getLocalFile(p_imageName).getAbsolutePath());
                Image pdfImg = new Image(imgData);
                Grid.ImageBlock imageBlock = m_grid.new ImageBlock(p_x, m_currentYPos,
                        p_width, p_height, pdfImg, false, false,
                        p_halign, p_valign, p_style, p_signatureImageName);
                m_grid.addImage(imageBlock);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a barcode, using j4l.<br/>
     *
     * @param p_x The offset from the left, in characters.
     * @param p_barcode The barcode.
     * @param p_font The font.
     * @param p_style The style.
     */
    protected void writeBarcodeJ4L(int p_x, BarCode p_barcode, String p_font, Style p_style) throws IOException {
        if (p_barcode == null || p_barcode.getValue() == null || p_barcode.getValue().isEmpty()) { return; }
        float newYPos = m_currentYPos;
        String type = getBarcodeType(p_barcode);
        if (type != null) {
            Properties props = getProperties();
            BufferedImage image = getBufferedImage(p_barcode, type);
            if (image != null) {
                ImageData imgData = ImageDataFactory.create(image, null);
                Image pdfImg = new Image(imgData);
                // getBufferedImage sets the barcode's rotated flag. The flag must therefore be
                // read only after the image is built. An image that is already rotated is not
                // rotated again.
                boolean autoRotate = !p_barcode.isRotated();
                Grid.ImageBlock imageBlock = m_grid.new ImageBlock(p_x, newYPos,
                        p_barcode.getWidth(), p_barcode.getHeight(), pdfImg, autoRotate,
                        "yes".equals(getProperty(props, "extend-barcodes", "no")) ? true : false, 0, 0, p_style, null);
                m_grid.addImage(imageBlock);
            }
        } else {
            // Unsupported barcode types are shown as text 30 columns wide at the barcode's
            // position.
            writeTextCell("Unsupported bar code: " + p_barcode.getType(), p_x, 30, 0, false, "", null);
        }
    }

    /**
     * Gets the j4l barcode type for a barcode. Types not listed here are not supported
     * and give null.<br/>
     */
    private String getBarcodeType(BarCode p_barcode) {
        String type = null;
        // An explicit j4l type takes priority over the numeric type. Several numeric types map to
        // the same j4l type.
        if (p_barcode.getJ4LType() != null) {
            type = p_barcode.getJ4LType();
        } else if (p_barcode.getType() == 1) {
            type = "EAN13";
        } else if (p_barcode.getType() == 2) {
            type = "EAN8";
        } else if (p_barcode.getType() == 5) {
            type = "UPCA";
        } else if (p_barcode.getType() == 6) {
            type = "UPCE";
        } else if (p_barcode.getType() == 7) {
            type = "INTERLEAVED25";
        } else if (p_barcode.getType() == 9) {
            type = "BAR39";
        } else if (p_barcode.getType() == 10) {
            type = "CODE128";
        } else if (p_barcode.getType() == 11) {
            type = "EAN128";
        } else if (p_barcode.getType() == 14) {
            type = "BAR39";
        } else if (p_barcode.getType() == 16) {
            type = "CODE11";
        } else if (p_barcode.getType() == 17) {
            type = "CODABAR";
        } else if (p_barcode.getType() == 19) {
            type = "BAR39EXT";
        } else if (p_barcode.getType() == 29) {
            type = "POSTNET";
        } else if (p_barcode.getType() == 30) {
            type = "POSTNET";
        } else if (p_barcode.getType() == 31) {
            type = "POSTNET";
        } else if (p_barcode.getType() == 37) {
            type = "CODE93";
        } else if (p_barcode.getType() == 38) {
            type = "CODE93EXT";
        } else if (p_barcode.getType() == 1003) {
            type = "PDF417";
        } else if (p_barcode.getType() == 1004) {
            type = "AZTECCODE";
        } else if (p_barcode.getType() == 1005) {
            type = "DATAMATRIX";
        } else if (p_barcode.getType() == 1010) {
            type = "QRCODE";
        }
        return type;
    }

    /**
     * Writes (draws) the culmination of the grid information to the PDF page.<br/>
     */
    private void writeGrid() {
        if (getPass() == 2 || useDynamicCols()) {
            if (m_grid != null) {
                if (useDynamicCols()) {
                    // In pass 1 the grid is only measured, never drawn. Strategy 1 saves the
                    // widths and font size here so that pass 2 can reload them by the same key.
                    if (getPass() == 1) {
                        if (m_layoutStrategy == 1) {
                            m_grid.calculateCellDimensions(null);
                            m_cellWidths.save("" + m_grid.getWidth() + m_grid.getJustify(), m_grid.getCellWidths());
                            m_cellWidths.setFontSize("" + m_grid.getWidth() + m_grid.getJustify(), m_grid.getFontSize());
                        } else if (m_layoutStrategy == 2) {

                        } else if (m_layoutStrategy == 3) {

                        }
                    } else {
                        if (m_layoutStrategy == 1) {

                        } else if (m_layoutStrategy == 2) {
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
            // The grid is dropped after writing, so the next block starts a new one through
            // createGrid.
            m_grid = null;
        }
    }

    /**
     * Checks the orientation of the current page. If landscape, width and height have
     * to be swapped.<br/>
     */
    protected void checkPageSize() {
        // Pages whose width in columns reaches the landscape threshold (default 150) get width and
        // height swapped, and narrower ones get them swapped back. For example, at 160 columns A4
        // becomes 29.7 x 21 cm. A threshold of 0 or -1 disables this.
        if (m_landscape  > 0 && getPWidth() >= m_landscape && m_pageWidth < m_pageHeight) {
            float w = m_pageWidth;
            m_pageWidth = m_pageHeight; m_pageHeight = w; //switchem' now!
        }
        else if (m_landscape > 0 && getPWidth() < m_landscape && m_pageWidth > m_pageHeight) {
            float w = m_pageWidth;
            m_pageWidth = m_pageHeight; m_pageHeight = w; //switchem' now!
        }
    }

    /**
     * Builds the page size object to use.<br/>
     *
     */
    protected void createPageSize() {
        float width = convertCmToDocPix(m_pageWidth);
        // This builds the page size in points. For example, 21 x 29.7 cm gives 595.28 x 841.89.
        float height = convertCmToDocPix(m_pageHeight);
        Rectangle r = new Rectangle(width, height);
        m_pageSize = new PageSize(r);
    }

    /**
     * Writes the page header to the PDF file.<br/>
     *
     */
    @Override
    protected void writePageHeader() throws IOException {
        // The previous page's grid is written before a new page is added, because the grid draws
        // on m_currentPage.
        writeGrid();
        if (getPass() == 1) {
            m_linesPerPage = 0;
            m_doPageBreaksMySelf = false;
            return;
        }
        m_lineNr = 0;
        // The finished page is flushed so that its content does not stay in memory for the rest of
        // the document.
        if (m_currentPage != null) { m_currentPage.flush(true); }
        m_currentPage = m_document.getPdfDocument().addNewPage(m_pageSize);
        startYPos();
        //do the background image
        if (getPass() == 2) {
            if (!m_backgroundImage.isEmpty()) {
                // The background image spans the area inside the margins on every new page, with
                // its ratio preserved unless backgroundImagePreserveRatio says otherwise.
                createGrid(getPWidth(), true);
                m_grid.setCurrentYPos(m_currentYPos);
                Style style = new Style();
                style.setExactPosData(new ExactPosData(
                    0,
                    0,
                    (convertCmToDocPix(m_pageWidth) - m_leftMargin) - m_rightMargin,
                    (convertCmToDocPix(m_pageHeight) - m_topMargin) - m_bottomMargin,
                    -1,
                    1,
                    0));
                style.setPreserveRatio(parseBoolean(getProperty(getProperties(), "backgroundImagePreserveRatio", "true"), true));
                writeImage(-1, -1, -1, m_backgroundImage, 1, 1, style, null);
            }
        }
    }

    /**
     * Creates the document. We need to do this ourselves because we want a custom page size.
     * @param p_writer The PDF writer.
     * @return The document.
     */
    protected Document createDocument(PdfWriter p_writer) {
        float width = 0, height = 0;
        if (m_useExactPositioning) {
            width = convertCmToDocPix(m_pageWidth);
            height = convertCmToDocPix(m_pageHeight);
        } else {
            width = convertCmToDocPix(m_pageWidth);
            height = convertCmToDocPix(m_pageHeight);
        }
        Rectangle r = new Rectangle(width, height);
        PdfDocument pdf = new PdfDocument(p_writer);
        // The converter version is stored in the document info as "Converter-Version".
        setMoreInfo(pdf);
        return new Document(pdf, new PageSize(r));
    }

    /**
     * Set some more info about the generated PDF document, particularly the converter
     * version that was used to produce the file.<br/>
     *
     * @param p_document The iText PDF document instance.
     */
    private void setMoreInfo(PdfDocument p_document) {
        HashMap<String, String> moreInfo = new HashMap<String, String>();
        moreInfo.put("Converter-Version", getConverterVersion());
        p_document.getDocumentInfo().setMoreInfo(moreInfo);
    }

    /**
     * Gets the converter version.<br/>
     *
     * @return The converter version, as set in the <i>/bml.version.properties</i> file.
     */
    private String getConverterVersion() {
        HashMap<String, String> map = new HashMap<String, String>();
        IOUtils.read(getClass().getResourceAsStream("/bml.version.properties"), map);
        return String.format("%s.%s", map.get("version"), map.get("build"));
    }

    /**
     * Gets a property, in float format.<br/>
     *
     * @param p_props The properties.
     * @param p_name The name of the property.
     * @param p_default The default value.
     *
     * @return The float property value, or the default value if it was not found or
     * could not be converted into a float value.<br/>
     */
    private float getProperty(Properties p_props, String p_name, float p_default) {
        try {
            // The default is passed through as a string, so a missing value or one that does not
            // parse yields the default.
            String v = getProperty(p_props, p_name, "" + p_default);
            if (v == null || v.equals("")) { return p_default; }
            return Float.parseFloat(v);
        } catch (Exception e) { return p_default; }
    }

    /**
     * Gets a property, in string format.<br/>
     *
     * If a report specific property was not found, we look for a more generic property, named
     * according to p_name.<br/>
     *
     * @param p_props The properties.
     * @param p_name The name of the property.
     * @param p_default The default value.
     *
     * @return The property value, or the default value if it was not found or could not
     * be converted into a string value.<br/>
     */
    private String getProperty(Properties p_props, String p_name, String p_default) {
        try {
            // The report-specific key "<reportId>.<name>" wins over the plain name. Blank values
            // count as missing, and any exception gives the default.
            String v = p_props.getProperty(m_reportId + "." + p_name);
            if (v == null) { v = p_props.getProperty(p_name); }
            if (v != null) { v = v.trim(); }
            if (v == null || v.equals("")) { return p_default; }
            return v;
        } catch (Exception e) { return p_default; }
    }

    /**
     * Gets the font path.<br/>
     *
     * This is the path for finding TTF files.<br/>
     *
     * @return The font path. Null if none was found.
     */
    private String getFontPath() {
        try {
            Properties props = getProperties();
            if (props == null) { return null; }
            String w = getProperty(props, "ttf-font-path", "");
            if ("".equals(w)) { return null; }
            return w;
        } catch (Exception e) { return null; }
    }

    /**
     * Gets the properties.<br/>
     *
     * @return The properties.
     */
    public Properties getProperties() {
        try {
            // Properties are loaded once and cached. Setting a pdfprops location after the first
            // call has no effect.
            if (m_properties == null) {
                if (m_pdfPropertiesLocation != null && !m_pdfPropertiesLocation.isEmpty()) {
                    File propertiesFile = getLocalFile(m_pdfPropertiesLocation);
                    // An explicitly given properties file must exist. Otherwise the conversion
                    // fails.
                    if (!propertiesFile.exists()) { throw new RuntimeException("Cannot load PDF.properties: " + m_pdfPropertiesLocation); }
                    m_properties = getPropertiesForFile(propertiesFile);
                    return m_properties;
                }
                m_properties = getPDFProperties();
                return m_properties;
            }
            return m_properties;
        } catch (Exception e) {
            throw new RuntimeException("Cannot load PDF.properties: " + e.getMessage());
        }
    }

    /**
     * Gets the PDF properties, from the folder that contains the JAR archive.<br/>
     *
     * @return The properties. An empty property set if none was found.
     */
    private Properties getPDFProperties() throws IOException {
        //first check if we can find a PDF.properties file next to the JAR
        CodeSource codeSource = BML2PDF.class.getProtectionDomain().getCodeSource();
        if (codeSource != null) {
            try {
                URL location = codeSource.getLocation();
                // This resolves PDF.properties relative to the code source. For a JAR that is the
                // folder holding the JAR. A missing file gives an empty property set.
                URL url = new URL(location, "PDF.properties");
                return getPropertiesForFile(getLocalFile(url.toURI().getPath()));
            } catch (Exception e) { }
        }
        return new Properties();
    }

    /**
     * Gets a buffered image of a barcode, subject to the properties that were read
     * from a PDF.properties file.
     * @param p_barcode The barcode.
     * @param p_propertiesFile The PDF.properties file.
     * @return The image or null in case of an error.
     */
    public BufferedImage getBarcodeImage(BarCode p_barcode, String p_propertiesFile) {
        // The location only takes effect if the properties have not been loaded yet.
        m_pdfPropertiesLocation = p_propertiesFile;
        BufferedImage image = null;
        String type = getBarcodeType(p_barcode);
        if (type != null) {
            image = getBufferedImage(p_barcode, type);
        }
        return image;
    }

    /**
     * Gets the buffered image.<br/>
     *
     * @param p_barcode The barcode.
     * @param p_barcodeType The barcode type.
     *
     * @return The image.
     */
    private BufferedImage getBufferedImage(BarCode p_barcode, String p_barcodeType) {
        Properties pdfProperties = getProperties();
        String globalProperties = getProperty(pdfProperties, "BARCODE", "");
        String originalReportId = m_reportId;
        // m_reportId is cleared so that the global "BARCODE" and type keys are read without the
        // report prefix. The report-specific type key is read separately, and only when present.
        m_reportId = null;
        String barcodeProperties = getProperty(pdfProperties, p_barcodeType, "");
        String reportIdBarcodeProperties = null;
        if (originalReportId != null) {
            String barcodeKey = originalReportId + "." + p_barcodeType;
            if (pdfProperties != null && pdfProperties.containsKey(barcodeKey)) {
                reportIdBarcodeProperties = getProperty(pdfProperties, barcodeKey, "");
            }
        }
        m_reportId = originalReportId;
        String barcodeOptions = p_barcode.getOptions();
        BarcodeImage barcodeImage = new BarcodeImage(p_barcodeType, p_barcode.getValue(), globalProperties, barcodeProperties, reportIdBarcodeProperties, barcodeOptions);
        BufferedImage image = barcodeImage == null ? null : barcodeImage.getBarcodeImage(p_barcode.getWidth(), p_barcode.getHeight());
        if (barcodeImage != null) {
            p_barcode.setRotated(barcodeImage.isRotated());
        }
        return image;
    }

    private static Properties getPropertiesForFile(File p_propertiesFile) {
        try {
            // A missing file gives an empty set rather than an error.
            if (p_propertiesFile.exists()) {
                try (FileInputStream input = new FileInputStream(p_propertiesFile)) {
                    Properties p = new Properties();
                    p.load(input);
                    return p;
                }
            }
            return new Properties();
        } catch (Exception e) {
            throw new RuntimeException("Cannot load PDF.properties: " + e.getMessage());
        }
    }

    /**
     * Gets a boolean value.<br/>
     *
     * @param p_stringValue The string value.
     * @param p_default The default.
     *
     * @return The boolean value.
     */
    private boolean parseBoolean(String p_stringValue, boolean p_default) {
        // Only yes/no/true/false in any case are recognised. Anything else gives the default.
        if (p_stringValue == null) { return p_default; }
        if (p_stringValue.equalsIgnoreCase("no")) { return false; }
        if (p_stringValue.equalsIgnoreCase("false")) { return false; }
        if (p_stringValue.equalsIgnoreCase("yes")) { return true; }
        if (p_stringValue.equalsIgnoreCase("true")) { return true; }
        return p_default;
    }

    /**
     * Write the report header information to the PDF file.<br/>
     *
     */
    @Override
    protected void writeReportHeader(String p_reportTitle) throws IOException {
        try {
            // The PDF writer and document are created only once, on the first call. Pass 2 writes
            // into the same document.
            if (m_document == null) {
                m_pdfWriter = new PdfWriter(m_pdfFileName);
                m_document = createDocument(m_pdfWriter);
            }
            m_pageSize = null;
            checkPageSize();
            createPageSize();
            if (getPass() == 1) {
                m_linesPerPage = 0;
                m_doPageBreaksMySelf = false;
            }
            float defaultLeftMargin = 2f; //in cm
            float defaultRightMargin = 2f; //in cm
            float defaultTopMargin = 1.5f; //in cm
            float defaultBottomMargin = 1.5f; //in cm
            int defaultLineColorRGB_R = 192;
            int defaultLineColorRGB_G = 192;
            int defaultLineColorRGB_B = 192;
            Properties pdfProperties = getProperties();
            if (pdfProperties != null) {
                // PDF.properties gives the margins in mm in exact mode but in cm otherwise. The cm
                // defaults are therefore scaled up before the lookup and the result scaled back.
                // For example, a left-margin of 25 in exact mode means 2.5 cm.
                if (m_useExactPositioning) {
                    defaultLeftMargin = 10 * defaultLeftMargin;
                    defaultRightMargin = 10 * defaultRightMargin;;
                    defaultTopMargin = 10 * defaultTopMargin;
                    defaultBottomMargin = 10 * defaultBottomMargin;
                }
                defaultLeftMargin = getProperty(pdfProperties, "left-margin", defaultLeftMargin);
                defaultRightMargin = getProperty(pdfProperties, "right-margin", defaultRightMargin);
                defaultTopMargin = getProperty(pdfProperties, "top-margin", defaultTopMargin);
                defaultBottomMargin = getProperty(pdfProperties, "bottom-margin", defaultBottomMargin);
                if (m_useExactPositioning) {
                    defaultLeftMargin = 0.1f * defaultLeftMargin;
                    defaultRightMargin = 0.1f * defaultRightMargin;;
                    defaultTopMargin = 0.1f * defaultTopMargin;
                    defaultBottomMargin = 0.1f * defaultBottomMargin;
                }
                defaultLineColorRGB_R = (int)getProperty(pdfProperties, "line-color-r", defaultLineColorRGB_R);
                defaultLineColorRGB_G = (int)getProperty(pdfProperties, "line-color-g", defaultLineColorRGB_G);
                defaultLineColorRGB_B = (int)getProperty(pdfProperties, "line-color-b", defaultLineColorRGB_B);
                m_debug = "yes".equalsIgnoreCase(getProperty(pdfProperties, "debug", "no"));
                m_debugShowProps = "yes".equalsIgnoreCase(getProperty(pdfProperties, "debug.show.properties", "no")) ? true : false;
                m_fontSizeFactor = getProperty(pdfProperties, "font-size-factor", DEFAULT_FONT_SIZE_FACTOR);
                m_dynamicFactor = getProperty(pdfProperties, "dynamic-factor", 1.6f);
                m_layoutStrategy = (int)getProperty(pdfProperties, "layout-strategy", 1);
                if (m_layoutStrategy < 1 || m_layoutStrategy > 3) {
                     m_layoutStrategy = 1;
                }
                m_backgroundImage = getProperty(pdfProperties, "backgroundImage", "");
            }
            m_lineColor = new DeviceRgb(defaultLineColorRGB_R, defaultLineColorRGB_G, defaultLineColorRGB_B);
            //Define the margins
            m_leftMargin   = ((m_pageSize.getWidth()  * defaultLeftMargin)  / m_pageWidth);
            m_rightMargin  = ((m_pageSize.getWidth()  * defaultRightMargin) / m_pageWidth);
            m_topMargin    = ((m_pageSize.getHeight() * defaultTopMargin)   / m_pageHeight);
            m_bottomMargin = ((m_pageSize.getHeight() * defaultBottomMargin)/ m_pageHeight);
            //Define the char width and height in pixels
            m_charWidth = (m_pageSize.getWidth()  - m_leftMargin - m_rightMargin)  / getPWidth();
            // m_linesPerPageMax comes from pass 1. On the first call of pass 1 it is still 0, so
            // the float division gives infinity and the 3 x char width below stands.
            float minCharHeight = (m_pageSize.getHeight() - m_topMargin  - m_bottomMargin) / m_linesPerPageMax;
            // Line height is three char widths, capped so that the measured number of lines fits
            // between the margins. For example, on A4 with 2 cm/1.5 cm margins and 80 columns, the
            // char width is 6.02 and 3 x 6.02 = 18.06. For 60 lines the cap is 756.85 / 60 =
            // 12.61.
            m_charHeight = 3 * m_charWidth;
            if (m_charHeight > minCharHeight) {
                m_charHeight = minCharHeight;
            }
            // If the cap makes lines shorter than 1.5 char widths, the line height becomes 2 char
            // widths and page breaks are counted here. For example, 120 lines give 6.31 < 9.03, so
            // the height becomes 12.04 and the maximum becomes int(756.85 / 12.04) - 2 = 60 lines.
            if (m_charHeight < 1.5f * m_charWidth) {
                //lines too narrow: use a fixed line height and do the page breaks ourselves
                m_charHeight = 2 * m_charWidth;
                m_linesPerPageMax = (int)((m_pageSize.getHeight() - m_topMargin - m_bottomMargin) / m_charHeight) - 2;
                m_doPageBreaksMySelf = true;
            }
            startYPos();
            if (m_debug && getPass() == 2 && m_debugShowProps) {
                // Debug output is switched off while the debug page itself is written, so those
                // lines get no debug markup. The line height is saved here and restored
                // afterwards.
                m_debug = false; //do not write debug info for the contents of the debug lines themselves
                m_currentPage = m_document.getPdfDocument().addNewPage(m_pageSize);
                // This sets the debug page to 150 columns, clamped to the page width by the
                // override, and forces a fresh grid for it.
                setNumberOfCharactersForTheCurrentLine(150, "", true);
                float charHeight = m_charHeight;
                m_charHeight = m_pageSize.getHeight() / 120;
                writeDebugText("Contents of PDF.properties:", true);
                writeDebugText("");
                if (pdfProperties != null) {
                    Set<String> names = pdfProperties.stringPropertyNames();
                    for (String name : names) {
                        String value = pdfProperties.getProperty(name);
                        value = value.replaceAll(" ", "_");
                        writeDebugText(name + ": " + value);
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
                writeDebugText("Converter version: " + getConverterVersion());
                writeDebugText("");
                writeDebugText("");
                writeDebugText("Location of PDF.properties:", true);
                writeDebugText("");
                if (m_pdfPropertiesLocation != null) {
                    writeDebugText(m_pdfPropertiesLocation);
                } else {
                    CodeSource codeSource = BML2PDF.class.getProtectionDomain().getCodeSource();
                    if (codeSource != null) {
                        URL location = codeSource.getLocation();
                        URL url = new URL(location, "PDF.properties");
                        writeDebugText(url.getFile());
                    }
                }
                writeDebugText("");
                writeDebugText("");
                writeDebugText("Font paths:", true);
                writeDebugText("");
                writeDebugText("Default proportional font: " + m_arialuniFont);
                writeDebugText("Default fixed font: " + m_couriernewFont);
                writeDebugText("");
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
                writeDebugText("free memory (inital): " + m_free / (1024L * 1024L) + "m");
                writeDebugText("total memory (initial): " + m_total / (1024L * 1024L) + "m");
                writeDebugText("max memory (initial): " + m_max / (1024L * 1024L) + "m");
                writeDebugText("free memory: " + Runtime.getRuntime().freeMemory() / (1024L * 1024L) + "m");
                writeDebugText("total memory: " + Runtime.getRuntime().totalMemory() / (1024L * 1024L) + "m");
                writeDebugText("max memory: " + Runtime.getRuntime().maxMemory() / (1024L * 1024L) + "m");
                if (m_notoMapper != null) {
                    for (int i = 0; i < m_notoMapper.getDebugLines().size(); i++) {
                        writeDebugText(m_notoMapper.getDebugLines().get(i));
                    }
                }
                RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
                List<String> arguments = runtimeMXBean.getInputArguments();
                for (int i = 0; i < arguments.size(); i++) {
                    writeDebugText("vm arg " + i + ": " + arguments.get(i));
                }
                m_debug = true;
                m_charHeight = charHeight;
                startYPos();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private void writeDebugText(String p_text) throws IOException {
        writeDebugText(p_text, false);
    }

    private void writeDebugText(String p_text, boolean p_header) throws IOException {
        // A text such as "name: value" is split at the first ": ". Only the value part is checked
        // as a file path.
        int indexed = p_text.indexOf(": ");
        String name = indexed == -1 ? "" : p_text.substring(0, indexed);
        String value = indexed == -1 ? p_text : p_text.substring(indexed + 1, p_text.length());
        //do not show the full path of existing files
        java.io.File valueAsFileAsItMayBeAFile = new File(value.trim());
        // Values that are existing file paths are shown by file name only.
        if (valueAsFileAsItMayBeAFile.exists()) {
            value = " <some path>/" + valueAsFileAsItMayBeAFile.getName();
        }
        String text = indexed == -1 ? value : (name + ":" + value);
        Style style = null;
        if (m_useExactPositioning) {
            float xPos = 0;
            float yPos = 0;
            float width = convertMmToDocPix(200);
            float height = 1;
            float lineHeight = 1;
            int multiline = 10;
            int valign = 0;
            ExactPosData exactPosData = new ExactPosData(xPos, yPos, width, height, lineHeight, multiline, valign);
            style = new Style();
            style.setExactPosData(exactPosData);
        }
        // The debug text uses an absolute 7 pt font, so it does not depend on the column width.
        writeTextCell(text, 1, text.length(), 0, false, "Small (7 pt)", style);
        m_currentYPos = m_currentYPos - m_charHeight;
        if (m_grid != null) { m_grid.setCurrentYPos(m_currentYPos); }
    }

    /**
     * This is the method that is called whenever a new line is encountered.<br/>
     *
     */
    @Override
    protected void writeStartOfNewLine() throws IOException {
        if (getPass() == 1) {
            // Pass 1 only counts lines. The count becomes the lines-per-page estimate used for the
            // line height in pass 2.
            m_linesPerPage++;
            return;
        }
        m_lineNr++;
        if (!m_useExactPositioning) {
            if (m_doPageBreaksMySelf) {
                // When page breaks are counted here, a new page starts once the line number
                // reaches the maximum. writePageHeader resets the number to 0.
                if (m_lineNr >= m_linesPerPageMax) {
                    writePageHeader();
                }
            }
        }
        //if the row has a fixed offset, position the line there
        if (getRowFixedOffset() >= 0) {
            // A fixed row offset is in mm from the top of the page. For example, 10 mm places the
            // row at 28.35 pt below the top edge.
            m_currentYPos =  m_pageSize.getHeight() - convertMmToDocPix(getRowFixedOffset());
            if (m_grid != null) { m_grid.setCurrentYPos(m_currentYPos); }
        }
    }

    /**
     * This is the method that is called whenever an empty line is encountered.<br/>
     *
     */
    @Override
    protected void writeEmptyLine() throws IOException {
        if (getPass() == 1) {
            m_linesPerPage++;
            return;
        }
        m_lineNr++;
        if (!m_useExactPositioning) {
            if (m_doPageBreaksMySelf) {
                if (m_lineNr >= m_linesPerPageMax) {
                    writePageHeader();
                }
            }
        }

        if (m_debug && getPass() == 2) {
            // In debug mode an empty line is written as a blank cell across the full page width,
            // so that it appears in the grid.
            if (m_grid == null) { createGrid(getPWidth(), true); }

            int lb = 1;
            int len = getPWidth();
            String val = " ";
            writeTextCell(val, lb, len, 1, false, "", null);
        }

        calcYPos();
    }

    /**
     * This is the method that is called to find out whether a page break should be caused.<br/>
     * This method looks at the current max number of lines per page, and resets it to the
     * actual number of lines per page if that was larger.<br/>
     *
     */
    @Override
    protected void writePageBreakIfNeeded() throws IOException {
        // The largest line count of any page in pass 1 is kept.
        if (getPass() == 1 && m_linesPerPage > m_linesPerPageMax) {
            //this gives the more precise estimate
            m_linesPerPageMax = m_linesPerPage;
        }
    }
    /**
     * This is the method that is called when the complete report has been converted.<br/>
     * This method is called by the base class.<br/>
     *
     */
    @Override
    protected void writeReportEnd() throws IOException {
        if (getPass() == 1) {
            if (m_linesPerPage > m_linesPerPageMax) {
                //this gives the more precise estimate
                m_linesPerPageMax = m_linesPerPage;
            }
        }
        // The last grid of the report is still pending and must be written here.
        writeGrid();
    }
    /**
     * This is the method that is called whenever a line is finished.<br/>
     *
     */
    @Override
    protected void writeEndOfLine() throws IOException {
        if (getPass() == 1) { return; }
        calcYPos();
    }

    /**
     * Re-calculates the current y-position.<br/>
     */
    private void calcYPos() {
        if (m_useExactPositioning) {
            float rowHeight = convertMmToDocPix(getRowHeight());
            // PDF y grows upwards, so each line moves the position down. Exact mode uses the row
            // height in mm, and grid mode uses the line height.
            m_currentYPos = m_currentYPos - rowHeight;
        } else {
            m_currentYPos = m_currentYPos - m_charHeight;
        }
        if (m_grid != null) { m_grid.setCurrentYPos(m_currentYPos); }
    }

    /**
     * Sets the current y-position to the top of the page, below the top margin.<br/>
     */
    private void startYPos() {
        m_currentYPos = m_pageSize.getHeight() - m_topMargin;
        if (m_grid != null) { m_grid.setCurrentYPos(m_currentYPos); }
    }

    /**
     * Converts millimeter to the PDF default density (72 pixels to the inch).<br/>
     *
     * @param p_mm The value in millimeter.
     * @return The value in the PDF pixels density.
     */
    public static float convertMmToDocPix(float p_mm) {
        // For example, 10 mm gives 28.35 points.
        return 72f * p_mm / 25.4f;
    }

    /**
     * Converts PDF pixel density to millimeter.
     * @return The value in millimeter.
     */
    public static float convertDocPixToMm(float p_docPix) {
        return 25.4f * p_docPix / 72f;
    }

    /**
     * Converts centimeter to the PDF default density (72 pixels to the inch).<br/>
     *
     * @param p_cm The value in centimeters.
     * @return The value in the PDF pixels density.
     */
    public static float convertCmToDocPix(float p_cm) {
        return 72f * p_cm / 2.54f;
    }

    /**
     * Converts points to the PDF default density (72 pixels to the inch).<br/>
     *
     * @param p_points The value in points (the BML value).
     * @return The value in the PDF pixels density.
     */
    public static float convertPtToDocPix(float p_points) {
        // One point is 0.035277 cm, so 10 points give about 10 PDF pixels.
        return convertCmToDocPix(0.035277f * p_points);
    }

    /**
     * Converts the BML file to a PDF file.<br/>
     *
     * @param p_inputFile The input file.
     * @param p_outputFile The output file.
     */
    @Override
    public void convert(String p_inputFile, String p_outputFile) throws SAXException, IOException {
        m_pdfFileName = p_outputFile;
        // Memory figures are taken before the conversion so that the debug page can show them next
        // to the current ones.
        m_free = Runtime.getRuntime().freeMemory();
        m_total = Runtime.getRuntime().totalMemory();
        m_max = Runtime.getRuntime().maxMemory();
        try {
            super.convert(p_inputFile, p_outputFile);
        } finally {
            // The document is closed after both passes, which completes the PDF file, or after a
            // failure.
            if (m_document != null) { m_document.close(); }
        }
    }

    /**
     * This is the method called upon for every xml start tag.<br/>
     *
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        //read the page settings of the report
        if (qName.equals("report")) {
            String reportId = attributes.getValue("id"); //e.g. 'SRHS01.2347245'
            if (reportId == null) {
                reportId = "<unknown>";
            }
            //for long ids keep the 2nd and 3rd and the last 12 characters
            if (reportId.length() > 15) {
                // For ids longer than 15 characters the report id keeps characters 1 and 2 plus
                // the last 12. For example, "ABCDEFGHIJKLMNOPQRST" becomes "BCIJKLMNOPQRST".
                // Shorter ids leave m_reportId as it was, so no report-specific property keys are
                // used for them.
                m_reportId = reportId.substring(1, 3) + reportId.substring(reportId.length() - 12, reportId.length());
            }
            String pwidth  = attributes.getValue("pagewidth");
            String pheight = attributes.getValue("pageheight");
            Properties properties = getProperties();
            m_pageWidth = getProperty(properties, "page-width", 21);
            m_pageHeight = getProperty(properties, "page-height", 29.7f);
            m_landscape = (int)getProperty(properties, "landscape", 150);
            // Exact positioning is chosen by the absence of a "pwidth" attribute. This is a
            // different attribute from the "pagewidth" read above.
            m_useExactPositioning = attributes.getValue("pwidth") == null;
            // An explicit page size overrides PDF.properties and disables the landscape swap
            // (m_landscape = -1). When "pagewidth" is given, "pageheight" must be given too,
            // because both are parsed.
            if (pwidth != null && !pwidth.isEmpty()) {
                m_pageWidth = Float.parseFloat(pwidth);
                m_pageHeight = Float.parseFloat(pheight);
                m_landscape = -1;
                // In exact mode the page size is given in mm, so it is scaled to cm. For example,
                // 210 x 297 becomes 21 x 29.7.
                if (m_useExactPositioning) {
                    m_pageWidth *= 0.1f;
                    m_pageHeight *= 0.1f;
                }
            }
        } else if (qName.equals("input_fields")) {
            tryToFindArialFonts();
        }
        // The base class must process the element before the code below runs. The exact position
        // data is attached to the cell that the base class has just added.
        super.startElement(uri, localName, qName, attributes);
        //add PDF property
        if (qName.equals("property")) {
            String n = attributes.getValue("name");
            String v = attributes.getValue("value");
            n = n.replaceAll(" ", "");
            // Properties from the BML are stored in the same cached set that getProperties
            // returns, so every later lookup sees them. Both the name and the value attribute are
            // required.
            getProperties().setProperty(n, v);
            //the only actual processing is done in some out-of-the-box functionality in the base class
        } else if (qName.equals("special") || qName.equals("field") || qName.equals("bgitem") || qName.equals("image") || qName.equals("barcode") || qName.equals("text") || qName.equals("signature")) {
            if (m_useExactPositioning) {
                float xpos = convertMmToDocPix((float)parseDouble(attributes.getValue("xpos"), -1.0));
                // The y-position is negated because the BML measures ypos downwards from the top,
                // while PDF coordinates grow upwards.
                float ypos = -convertMmToDocPix((float)parseDouble(attributes.getValue("ypos"), -1.0));
                float width = convertMmToDocPix((float)parseDouble(attributes.getValue("width"), -1.0));
                float height = convertMmToDocPix((float)parseDouble(attributes.getValue("height"), -1.0));
                float lineHeight = (float)parseDouble(attributes.getValue("lineheight"), 1.0);
                int multiline = parseInt(attributes.getValue("multiline"), 1);
                int valign = BML2HTML.getAlign(attributes.getValue("valign"));
                ExactPosData exactPosData = new ExactPosData(xpos, ypos, width, height, lineHeight, multiline, valign);
                getLastAddedCell().getStyle().setExactPosData(exactPosData);
            }
            //the only actual processing is done in some out-of-the-box functionality in the base class
        } else if (qName.equals("layout")) {
            if (getPass() == 1) {
                m_currentCount = new Count();
                // A layout's line count starts at 1 in exact mode and at 0 in grid mode. Each
                // "lline" element inside the layout adds one during pass 1.
                if (m_useExactPositioning) {
                    m_currentCount.m_count = 1;
                    m_numberOfLinesPerLayout.put(attributes.getValue("id"), m_currentCount);
                } else {
                    m_currentCount.m_count = 0;
                    m_numberOfLinesPerLayout.put(attributes.getValue("id"), m_currentCount);
                }
            } else if (getPass() == 2) {
                String id = attributes.getValue("id");
                String backgroundImage = attributes.getValue("backgroundImage");
                String preserveRatio = attributes.getValue("backgroundImagePreserveRatio");
                if (!m_useExactPositioning) {
                    // In grid mode background images are keyed as "<id>.1". A row's "layout"
                    // attribute must use that form to find its image.
                    id = id + ".1";
                }
                if (backgroundImage != null) {
                    BackgroundImage image = new BackgroundImage();
                    image.m_backgroundImage = backgroundImage;
                    image.m_preserveRatio = parseBoolean(preserveRatio, true);
                    m_backgroundImages.put(id, image);
                }
            }
        } else if (qName.equals("lline")) {
            if (getPass() == 1) {
                m_currentCount.m_count++;
            }
        } else if (qName.equals("row") || qName.equals("emptyline")) {
            if (getPass() == 2) {
                String id = attributes.getValue("layout");
                BackgroundImage backgroundImage = (BackgroundImage)m_backgroundImages.get(id);
                if (backgroundImage != null) {
                    if (m_useExactPositioning) {
                        float rowHeight = getRowHeight();
                        ExactPosData exactPosData = new ExactPosData(
                            0,
                            0,
                            (convertCmToDocPix(m_pageWidth) - m_leftMargin) - m_rightMargin,
                            convertMmToDocPix(rowHeight),
                            -1,
                            1,
                            0);
                        Style style = new Style();
                        style.setExactPosData(exactPosData);
                        style.setPreserveRatio(backgroundImage.m_preserveRatio);
                        writeImage(-1, -1, -1, backgroundImage.m_backgroundImage, 1, 1, style, null);
                    } else {
                        int lines = 1;
                        try {
                            // The row's layout id minus its last two characters (the ".1" suffix)
                            // finds the line count from pass 1. If the lookup fails, the row
                            // height stays at one line.
                            lines = ((Count)m_numberOfLinesPerLayout.get(id.substring(0, id.length() - 2))).m_count;
                        } catch (Exception ex) {
                        }
                        // The background image covers all lines of the layout. For example, 3
                        // lines at a line height of 12.6 give a 37.8 pt high image box.
                        float rowHeight = lines * m_charHeight;
                        ExactPosData exactPosData = new ExactPosData(
                            0,
                            0,
                            (convertCmToDocPix(m_pageWidth) - m_leftMargin) - m_rightMargin,
                            rowHeight,
                            -1,
                            1,
                            0);
                        Style style = new Style();
                        style.setExactPosData(exactPosData);
                        style.setPreserveRatio(backgroundImage.m_preserveRatio);
                        writeImage(-1, -1, -1, backgroundImage.m_backgroundImage, 1, 1, style, null);
                    }
                }
            }
        }
    }

    /**
     * Calculate the font size in points, based on the page width in pixels and the number
     * of chars in the line.<br/>
     * See the setNumberOfCharactersForTheCurrentLine method for the p_numberOfCharacters
     * parameter and the m_charWidth field.<br/>
     *
     * @param p_numberOfCharacters The number of characters in the line/page.
     * @return The font size in points.
     */
    @Override
    protected double getFontSizeInPt(int p_numberOfCharacters) {
        double pageWidthInPt = (m_pageSize.getWidth() - m_leftMargin) - m_rightMargin;
        // For example, 1.84 x 481.89 / 80 gives 11.08 pt.
        return m_fontSizeFactor * pageWidthInPt / p_numberOfCharacters;
    }

    /**
     * The static main method for converting from a BML file to a PDF file.<br/>
     *
     * @param p_bmlFile The input BML file.
     * @param p_pdfFile The output PDF file.
     */
    public static void convertBML(String p_bmlFile, String p_pdfFile) {
        try {
            BML2PDF tool = new BML2PDF();
            tool.convert(p_bmlFile, p_pdfFile);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create the PDF file", e);
        }
    }

    /**
     * Handles an additional command line argument.<br/>
     *
     * Additional command line arguments are of the form 'pdfprops=path/PDF.properties'
     * or 'fileservice=name'.<br/>
     *
     * @param p_nameValue The name/value pair, like 'pdfprops=path/PDF.properties'.
     */
     protected void handleNameValue(String p_nameValue) {
         if (p_nameValue == null) { return; }
         // "pdfprops=" sets the properties location. "fileservice=" selects the file cache. Other
         // values are ignored.
         if (p_nameValue != null && p_nameValue.startsWith("pdfprops=")) {
             m_pdfPropertiesLocation = p_nameValue.substring(p_nameValue.indexOf("=") + 1);
         } else if (p_nameValue != null && p_nameValue.startsWith("fileservice=")) {
             String fileService = p_nameValue.substring(p_nameValue.indexOf("=") + 1);
             setFileCache(FileCache.getInstance(fileService));
         }
     }

    /**
     * The static main method for converting from a BML file to a PDF file, with additional command line parameters.<br/>
     *
     * @param p_nameValue1 The command line parameter, like 'pdfprops=path/PDF.properties'.
     * @param p_nameValue2 The command line parameter, like 'fileservice=name'.
     */
    public static void convertBML(String p_bmlFile, String p_pdfFile, String p_nameValue1, String p_nameValue2) {
        BML2PDF tool = new BML2PDF();
        tool.convert(p_bmlFile, p_pdfFile, p_nameValue1, p_nameValue2);
    }

    /**
     * The static main method for converting from a BML file to a PDF file, with an additional command line parameter.<br/>
     *
     * @param p_nameValue1 The command line parameter, like 'pdfprops=path/PDF.properties'.
     */
    public static void convertBML(String p_bmlFile, String p_pdfFile, String p_nameValue1) {
        convertBML(p_bmlFile, p_pdfFile, p_nameValue1, null);
    }

    /**
     * Converts the BML file, with additional command line parameters.<br/>
     *
     * @param p_inputFile The input file.
     * @param p_outputFile The output file.
     * @param p_nameValue1 The name/value pair, like 'pdfprops=path/PDF.properties'.
     * @param p_nameValue2 The name/value pair, like 'fileservice=name'.
     */
    protected void convert(String p_inputFile, String p_outputFile, String p_nameValue1, String p_nameValue2) {
        try {
            handleNameValue(p_nameValue1);
            handleNameValue(p_nameValue2);
            convert(p_inputFile, p_outputFile);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create the PDF file", e);
        }
    }

    /**
     * Converts the BML file, with an additional command line parameter.<br/>
     *
     * @param p_inputFile The input file.
     * @param p_outputFile The output file.
     * @param p_nameValue1 The command line parameter, like 'pdfprops=path/PDF.properties'.
     */
    protected void convert(String p_inputFile, String p_outputFile, String p_nameValue1) {
        convert(p_inputFile, p_outputFile, p_nameValue1, null);
    }

    /**
     * Converts a BML file to a PDF file.<br/>
     *
     * @param p_bmlFile The input BML file.
     * @param p_pdfFile The output PDF file.
     *
     * Only the bidi flag is used; the other 4 parameters are ignored.<br/>
     */
    public static void convertBML2PDF(String p_bmlFile, String p_pdfFile, boolean bml, boolean html, String xsltFile, String xmlFile, boolean bidi) {
        try {
            BML2PDF tool = new BML2PDF();
            // Only the bidi flag is applied. The other flags and files are not used.
            tool.setBidi(bidi);
            tool.convert(p_bmlFile, p_pdfFile);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create the PDF file", e);
        }
    }

    /**
     * Gets the version.<br/>
     */
    public static String getVersion() { return "2051"; }

    /**
     * Converts a BML file to a PDF file, see convertBML2PDF.<br/>
     *
     * @param p_bmlFile The input BML file.
     * @param p_pdfFile The output PDF file.
     * @return "PDF".
     */
    public static String convertToPDF(String p_bmlFile, String p_pdfFile, boolean bml, boolean html, String xsltFile, String xmlFile, boolean bidi) {
        convertBML2PDF(p_bmlFile, p_pdfFile, bml, html, xsltFile, xmlFile, bidi);
        return "PDF";
    }

    /**
     * Tells whether to use exact positioning coordinates.<br/>
     * This method is being accessed from the base class.<br/>
     *
     * @return The flag as to whether to use exact positioning coordinates.
     */
    @Override
    public boolean useExactPosition() { return m_useExactPositioning; }

    /**
     * Gets the number of spaces per tab.<br/>
     *
     * @return The number of spaces, as given in the <i>spaces-per-tab</i> property.
     * Otherwise the value of the base class.<br/>
     */
    @Override
    public int getSpacesPerTab() {
        int spacesPerTab;
        // This reads PDF.properties next to the JAR on each call, not the cached set. A missing or
        // non-numeric value falls back to the base class.
        try { spacesPerTab = Integer.parseInt(getPDFProperties().getProperty("spaces-per-tab")); }
        catch (Exception e) { spacesPerTab = super.getSpacesPerTab(); }
        return spacesPerTab;
    }

    /**
     * This holds a layout's background image name and its preserve-ratio flag, keyed by layout id.
     */
    private class BackgroundImage {
        public String m_backgroundImage;
        public boolean m_preserveRatio = true;

        public BackgroundImage() { }
    }

    /**
     * Gives the number of lines that a piece of text would require when it
     * would have to be put into a box of a particular width.<br/>
     *
     * @param p_textFile The text file.
     * @param p_fontFile Font file.
     * @param p_fontSize The font size.
     * @param p_width The width, in mm.
     * @return The number of lines.
     */
    public static int getNumberOfLines(String p_textFile, String p_fontFile, double p_fontSize, double p_width) {
        return saveLines(p_textFile, null, p_fontFile, p_fontSize, p_width);
    }

    /**
     * Saves wrapped text to a file and/or gives back the number of lines that
     * a text would take when it would have to be put into a box of a particular width.<br/>
     *
     * @param p_textFile The text file.
     * @param p_wrappedTextFile The wrapped text file.
     * @param p_fontFileOr Font file.
     * @param p_fontSize The font size.
     * @param p_width The width, in mm.
     * @return The number of lines.
     */
    public static int saveLines(String p_textFile, String p_wrappedTextFile, String p_fontFileOr, double p_fontSize, double p_width) {
        return saveLines(null, p_textFile, p_wrappedTextFile, p_fontFileOr, p_fontSize, p_width);
    }

    /**
     * Saves wrapped text to a file and/or gives back the number of lines that
     * a text would take when it would have to be put into a box of a particular width.<br/>
     *
     * @param p_fileService The file service.
     * @param p_textFile The text file.
     * @param p_wrappedTextFile The wrapped text file.
     * @param p_fontFileOr Font file.
     * @param p_fontSize The font size.
     * @param p_width The width, in mm.
     * @return The number of lines.
     */
    public static int saveLines(String p_fileService, String p_textFile, String p_wrappedTextFile, String p_fontFileOr, double p_fontSize, double p_width) {
        try {
            loadLicense();
            FileCache fileCache = null;
            if (p_fileService != null) {
                fileCache = FileCache.getInstance(p_fileService);
                p_textFile = fileCache.getLocalFileName(p_textFile);
                p_fontFileOr = fileCache.getLocalFileName(p_fontFileOr);
            }
            // Without a font file, the default proportional font is located the same way as for a
            // conversion.
            if (p_fontFileOr == null || p_fontFileOr.isEmpty()) {
                BML2PDF pdfTool = new BML2PDF();
                pdfTool.setFileCache(fileCache);
                pdfTool.tryToFindArialFonts();
                p_fontFileOr = pdfTool.m_arialuniFont;
            }
            // The temporary PDF only serves to lay out the text. It is deleted after closing.
            File temp = File.createTempFile("pdf", ".pdf");
            PdfDocument doc = new PdfDocument(new PdfWriter(temp));
            Document document = new Document(doc, PageSize.A4);
            //read the text
            StringBuffer sb = new StringBuffer();
            FileInputStream fis = new FileInputStream(p_textFile);
            InputStreamReader is = new InputStreamReader(fis, "UTF-8");
            char[] cbuf = new char[16];
            boolean done = false;
            while (!done) {
                int len = is.read(cbuf);
                if (len == -1) { done = true; }
                else {
                    sb.append(cbuf, 0, len);
                }
            }
            is.close();
            fis.close();
            String text = sb.toString();
            // The box width is converted from mm to points. For example, 100 mm gives 283.46.
            double w = convertMmToDocPix((float) p_width);
            //use iText
            PdfFont baseFont = PdfFontFactory.createFont(p_fontFileOr, "Identity-H", false);
            Grid.SizedFont font = new Grid.SizedFont(baseFont, (float) p_fontSize, false, false);
            PDFTextWrap.TabStopParagraph p = new PDFTextWrap.TabStopParagraph(text, font);
            Div div = new Div();
            div.setBorder(new SolidBorder(1));
            div.setFixedPosition(1, 0, 600, (float)w);
            div.add(p);
            document.add(div);
            text = p.toString();
            document.close();
            temp.delete();
            FileOutputStream fos = null;
            OutputStreamWriter os = null;
            if (p_wrappedTextFile != null) {
                fos = new FileOutputStream(new File(p_wrappedTextFile));
                os = new OutputStreamWriter(fos, "UTF-8");
                os.write(text);
                os.flush();
                fos.flush();
                os.close();
                fis.close();
            }
            // The line count is the number of newline-separated pieces of the laid-out text.
            // Trailing empty lines are not counted, because String.split drops them. -1 means an
            // error.
            return text.split("\n").length;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Cannot save the lines: " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * This is a mutable line counter, shared through m_numberOfLinesPerLayout so that "lline"
     * elements can increment it in place.
     */
    private class Count {
        public int m_count = 0;

        public Count() { }
    }
}
