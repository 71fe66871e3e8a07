/*
 * Builds a BIRT report design file from a ReportModel by opening a template, filling in its title
 * and metadata, and adding a comma-separated flat-file data source and data set. Its table has one
 * column per gap between the sorted field boundary positions from getAllFieldPositions, which is
 * computed once and cached. The page, column widths and font size are scaled from a
 * characters-per-inch value found in the model's font string. Every report line becomes one detail
 * row with a hide rule, so a data row shows only the detail row whose id column holds that same
 * id. A design engine is created once and shared by all instances.
 */
package com.calravio.bml.birt;

import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.IDesignEngine;
import org.eclipse.birt.report.model.api.IDesignEngineFactory;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ReportElementHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.SharedStyleHandle;
import org.eclipse.birt.report.model.api.SimpleMasterPageHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.TextItemHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.elements.structures.HideRule;
import org.eclipse.birt.report.model.api.metadata.DimensionValue;
import org.eclipse.birt.report.model.api.util.DimensionUtil;
import org.xml.sax.SAXException;

public class ReportDesign {

    /**
     * Shared by all instances; init creates it on the first construction and later constructions
     * reuse it.
     */
    static IDesignEngine cEngine = null;
    ReportDesignHandle mReportDesignHandle = null;
    ElementFactory mElementFactory = null;
    /**
     * Cached, sorted boundary positions of all fields; it reads mReportModel, so it is only valid
     * once buildDesign has set the model.
     */
    SortedSet<Integer> mAllFieldPositions = null;
    ReportModel mReportModel = null;
    /**
     * Width of one character position in mStandardUnits, set in buildDesign before setColumnWidth
     * uses it.
     */
    double mCharWidth;
    /**
     * Units of the template master page width; all derived lengths are expressed in these units.
     */
    String mStandardUnits;

    public ReportDesign() throws BirtException {
        init();
    }

    /**
     * Starts the BIRT platform and creates the design engine while cEngine is still null;
     * backslashes in BIRT_HOME are turned into forward slashes before use.
     */
    private synchronized void init() throws BirtException {
        if (cEngine == null) {

            // Start the platform once, using BIRT_HOME when it is set
            DesignConfig config = new DesignConfig();
            String sBirtHome = System.getenv("BIRT_HOME");
            if (sBirtHome != null) {
                sBirtHome = sBirtHome.replace("\\", "/");
                config.setBIRTHome(sBirtHome);
            }
            Platform.startup(config);

            IDesignEngineFactory factory = (IDesignEngineFactory) Platform
                    .createFactoryObject("org.eclipse.birt.report.model.DesignEngineFactory");
            cEngine = factory.createDesignEngine(config);
        }
    }

    /**
     * Keeps only digits and dots from the font string and turns commas into dots, then parses the
     * result: "Courier 10" gives 10.0 and "Mono 12,5" gives 12.5. If nothing parses (no digits, or
     * "1.2.3"), it falls back to 17.1. Digits from anywhere in the string are joined, so "F2 10"
     * gives 210.
     */
    private double getCpi(String font) {
        int len = font == null ? 0 : font.length();
        String value = "";
        for (int i = 0; i < len; i++) {
            char c = font.charAt(i);
            if ( c=='.' || c=='0' || (c>='1' && c<='9') ) {
                value = value + c;
            } else if ( c==',' ) {
                value = value + '.';
            }
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            return 17.1;
        }
    }

    /**
     * Precondition: the template must have at least one master page (a simple one), at least one
     * shared style and a text element named "Title" placed in a table cell. Steps run in order,
     * because the column widths need mCharWidth and the binding and row steps need the table and
     * its data set.
     */
    public void buildDesign(String sReportTemplateFile, String sOutputReportFile,
            ReportModel sReportModel) throws BirtException,
            ParserConfigurationException, SAXException, IOException
    {

        mReportModel = sReportModel;

        ULocale locale = ULocale.getDefault();
        SessionHandle session = cEngine.newSessionHandle(locale);
        mReportDesignHandle = session.openDesign(sReportTemplateFile);

        String createdBy = System.getProperty("user.name");
        mReportDesignHandle.setCreatedBy(createdBy);

        String title = mReportModel.getName();
        mReportDesignHandle.setDescription(title);
        mReportDesignHandle.setDisplayName(title);
        mReportDesignHandle.setProperty("title", title);

        mElementFactory = mReportDesignHandle.getElementFactory();
        // The flat-file source reads a UTF-8 comma-separated file whose first line holds column
        // names and which has no type line.
        OdaDataSourceHandle mDataSourceHandle = mElementFactory.newOdaDataSource("Data_Source",
                "org.eclipse.datatools.connectivity.oda.flatfile");
        mDataSourceHandle.setProperty("HOME", ".");
        mDataSourceHandle.setProperty("DELIMTYPE", "COMMA");
        mDataSourceHandle.setProperty("CHARSET", "UTF-8");
        mDataSourceHandle.setProperty("INCLCOLUMNNAME", "YES");
        mDataSourceHandle.setProperty("INCLTYPELINE", "NO");
        // At run time HOME is replaced by the parent directory of the file given in the DS report
        // parameter.
        String script = "var ds = params[\"DS\"];var f = new java.io.File(ds);var fn = \""
                + "\" + f.getParent();this.setExtensionProperty(\"HOME\", fn);";
        mDataSourceHandle.setBeforeOpen(script);
        String delete_data_file = System.getenv("DELETE_DATA_FILE");
        // The data file is deleted after the source closes unless DELETE_DATA_FILE is exactly
        // "NO"; unset or any other value leads to deletion.
        if ( !"NO".equals(delete_data_file) ) {
            script = "var cf = new Packages.com.infor.studio.reporting.StoreXMLInFile();"
            + "var ds = params[\"DS\"];cf.DeleteFile(ds);";
            mDataSourceHandle.setAfterClose(script);
        }
        mReportDesignHandle.getDataSources().add(mDataSourceHandle);

        SimpleMasterPageHandle masterPage = (SimpleMasterPageHandle) mReportDesignHandle
                .getMasterPages().get(0);
        masterPage.setComments("Original font: " + mReportModel.getFont());
        // Worked example: last boundary 81 gives 80 characters; at 10 cpi they need 8 inches,
        // converted to the page units, and each character gets one eightieth of that, reduced by
        // the factor 0.95.
        mStandardUnits = masterPage.getPageWidth().getUnits();
        int numChars = getPageWidth();
        double cpi = getCpi(mReportModel.getFont());
        double ipc = 1.0 / cpi;
        double requiredInches = numChars * ipc;
        double requiredWidth = convertToStandardUnits( requiredInches, "in" );
        mCharWidth = requiredWidth / numChars;
        mCharWidth *= 0.95;

        double margins = convertToStandardUnits(masterPage.getLeftMargin().getAbsoluteValue())
                + convertToStandardUnits(masterPage.getRightMargin().getAbsoluteValue());
        double availableWidth = convertToStandardUnits( masterPage.getPageWidth() ) - margins;
        // Landscape is chosen only when the character grid is wider than the page width minus both
        // margins.
        if (requiredWidth > availableWidth) {
            masterPage.setOrientation("landscape");
        } else {
            masterPage.setOrientation("portrait");
        }
        // Width is read again after the orientation is set; if the grid still does not fit, the
        // page becomes a custom size.
        availableWidth = convertToStandardUnits( masterPage.getPageWidth() ) - margins;
        if ( availableWidth < requiredWidth ) {
            double oldPageWidth = convertToStandardUnits( masterPage.getPageWidth() );
            double oldPageHeight = convertToStandardUnits( masterPage.getPageHeight() );
            // Height grows by the same factor as width: an 8.5 by 11 inch page needing 10 inches
            // plus 1 inch of margins becomes 11 wide, factor about 1.294, and about 14.24 high.
            double newPageWidth = requiredWidth + margins;
            double factor = newPageWidth / oldPageWidth;
            double newPageHeight = oldPageHeight * factor;
            masterPage.setPageType("custom");
            masterPage.setProperty("width",
                    NumberFormat.getInstance().format(newPageWidth) + mStandardUnits);
            masterPage.setProperty("height",
                    NumberFormat.getInstance().format(newPageHeight) + mStandardUnits);
        }

        createBanner();
        TableHandle table = createTable();
        setColumnWidth(table);

        SharedStyleHandle reportStyle = (SharedStyleHandle) mReportDesignHandle.getStyles().get(0);
        DimensionValue font = reportStyle.getFontSize().getAbsoluteValue();
        font = DimensionUtil.convertTo(font.getMeasure(), font.getUnits(), "pt");
        double oldfont = font.getMeasure();
        // Font size in points is scaled by 17.1 divided by cpi, then by 0.9, and truncated (not
        // rounded) to one decimal: 10pt at 10 cpi gives 17.1, then 15.39, then 15.3.
        double newfont = oldfont * 17.1 / cpi;
        newfont *= 0.9;
        int times10 = (int) (newfont * 10.0);
        newfont = times10 / 10.0;
        reportStyle.setProperty("fontSize", NumberFormat.getInstance().format(newfont) + "pt");
        table.setStyle(reportStyle);
        OdaDataSetHandle dataset = createDataSet();
        // At run time the query becomes "select * from " plus the file name of the DS parameter,
        // read from the HOME directory set on the data source.
        script = "var ds = params[\"DS\"];var f = new java.io.File(ds);var fn = f.getName();this.queryText=\"select * from \""
            + " + fn;";
        dataset.setBeforeOpen(script);
        table.setDataSet(dataset);

        // Bindings are added before the rows, because hide rules and data items refer to these
        // bound columns by name.
        createComputedColumns(table);

        createCells(table);

        mReportDesignHandle.saveAs(sOutputReportFile);
        mReportDesignHandle.close();
    }

    /**
     * Puts the model name into the Title element; a title longer than one fifth of the report
     * width (integer division, so 17 or more characters for width 80) takes over the next cell in
     * its row, when there is one, by spanning two columns.
     */
    private void createBanner() throws BirtException {
        TextItemHandle text = (TextItemHandle) mReportDesignHandle.findElement("Title");
        String title = mReportModel.getName();
        text.setContent(title);
        CellHandle titleCell = (CellHandle) text.getContainer();
        RowHandle titleRow = (RowHandle) titleCell.getContainer();
        int titleIndex = titleCell.getIndex();
        int reportWidth = getPageWidth();
        int titleWidth = title.length();
        if (titleWidth > reportWidth / 5) {
            // Try to obtain more room for the title
            int nCells = titleRow.getCells().getCount();
            if (nCells > 1 + titleIndex) {
                CellHandle empty = (CellHandle) titleRow.getCells().get(1 + titleIndex);
                empty.dropAndClear();
                titleCell.setColumnSpan(2);
            }
        }
    }

    private double convertToStandardUnits(double measure, String fromUnits) {
        return DimensionUtil.convertTo(measure, fromUnits, mStandardUnits).getMeasure();
    }

    private double convertToStandardUnits(DimensionValue dimension) {
        return convertToStandardUnits(dimension.getMeasure(), dimension.getUnits());
    }

    /**
     * Character width of the report is the last boundary minus one: boundaries ending at 81 give
     * 80. The set always holds at least the final position, so last() does not fail.
     */
    private int getPageWidth() {
        SortedSet<Integer> allPositions = getAllFieldPositions();
        return allPositions.last().intValue() - 1;
    }

    /**
     * Each column gets the width of the gap between two adjacent boundaries times mCharWidth:
     * boundaries {1, 11, 21, 81} give 10, 10 and 60 characters. The number of gaps equals the
     * column count made by createTable.
     */
    private void setColumnWidth(TableHandle table) throws SemanticException {
        SortedSet<Integer> allPositions = getAllFieldPositions();
        Iterator<Integer> iter = allPositions.iterator();
        int left=0, right=0, col=0;
        if (iter.hasNext()) {
            left = iter.next().intValue();
        }
        while (iter.hasNext()) {
            right = iter.next().intValue();
            int columnwidth = right - left;
            double width = mCharWidth * columnwidth;
            String value = NumberFormat.getInstance().format(width) + mStandardUnits;
            table.getColumns().get(col++).setProperty("width", value);
            left = right;
        }
    }

    /**
     * Binds "pagebreak" and "emptyline", then the id of every line and the name of every field
     * that has a data item, each to the data set column of the same name as a string.
     */
    private void createComputedColumns(TableHandle table) throws SemanticException {
        createComputedColumnForField(table, "pagebreak");
        createComputedColumnForField(table, "emptyline");
        Iterator<ReportLayout> layouts = mReportModel.layouts.iterator();
        while (layouts.hasNext()) {
            ReportLayout layout = layouts.next();
            Iterator<ReportLine> lines = layout.lines.iterator();
            while (lines.hasNext()) {
                ReportLine line = lines.next();
                createComputedColumnForField(table, line.id);
                Iterator<ReportField> fields = line.fields.iterator();
                while (fields.hasNext()) {
                    ReportField field = fields.next();
                    if (field.hasDataItem()) {
                        createComputedColumnForField(table, field.getName());
                    }
                }
            }
        }
    }

    private void createComputedColumnForField(TableHandle table, String name)
        throws SemanticException
    {
        ComputedColumn column = StructureFactory.createComputedColumn();
        String expr = "dataSetRow[\"" + name + "\"]";
        column.setName(name);
        column.setExpression(expr);
        column.setDataType("string");
        table.getColumnBindings().addItem(column);
    }

    /**
     * Detail rows are added in a fixed order: the page-break row, the empty-line row, then one row
     * per line in layout order.
     */
    private void createCells(TableHandle table) throws SemanticException {
        createCellsForPageBreak(table);
        createCellsForEmptyLine(table);
        Iterator<ReportLayout> layouts = mReportModel.layouts.iterator();
        while (layouts.hasNext()) {
            ReportLayout layout = layouts.next();
            Iterator<ReportLine> lines = layout.lines.iterator();
            while (lines.hasNext()) {
                ReportLine line = lines.next();
                createRow(line, table);
            }
        }
    }

    /**
     * Zero padding keeps content on the character grid whose column widths come from mCharWidth.
     */
    private void setPadding(ReportElementHandle elem) throws SemanticException {
        elem.setProperty("paddingTop", "0pt");
        elem.setProperty("paddingBottom", "0pt");
        elem.setProperty("paddingLeft", "0pt");
        elem.setProperty("paddingRight", "0pt");
    }

    /**
     * A single cell spanning every column; the row is shown only when the data row's pagebreak
     * column equals "pagebreak" and always forces a page break after it.
     */
    private void createCellsForPageBreak(TableHandle table) throws SemanticException {
        RowHandle row = mElementFactory.newTableRow(1);
        setPadding(row);
        row.setProperty("pageBreakBefore", "avoid");
        row.setProperty("pageBreakAfter", "always");
        setVisibility(row, "pagebreak");
        CellHandle cell = (CellHandle) row.getCells().get(0);
        cell.setColumnSpan(table.getColumnCount());
        table.getDetail().add(row);
    }

    /**
     * A single cell spanning every column, holding a blank text item, and shown only when the
     * emptyline column equals "emptyline".
     */
    private void createCellsForEmptyLine(TableHandle table) throws SemanticException {
        RowHandle row = mElementFactory.newTableRow(1);
        setPadding(row);
        setVisibility(row, "emptyline");
        CellHandle cell = (CellHandle) row.getCells().get(0);
        setPadding(cell);
        emptyCellForEmptyLine(cell);
        cell.setColumnSpan(table.getColumnCount());
        table.getDetail().add(row);
    }

    private OdaDataSetHandle createDataSet() throws SemanticException {
        OdaDataSetHandle datasetHandle = null;
        datasetHandle = mElementFactory.newOdaDataSet("Data_Set",
                "org.eclipse.datatools.connectivity.oda.flatfile.dataSet");
        datasetHandle.setDataSource("Data_Source");
        mReportDesignHandle.getDataSets().add(datasetHandle);
        return datasetHandle;
    }

    /**
     * Boundaries are field start positions, the end positions of data fields not aligned "left",
     * and the largest end position overall. Left-aligned data fields add no end boundary because
     * their cell stretches to the next field start. The TreeSet drops duplicates and keeps the
     * positions ascending.
     */
    public SortedSet<Integer> getAllFieldPositions() {
        if (mAllFieldPositions == null) {
            // Collect all column boundaries: start positions, end positions of
            // non-left-aligned data items, and the overall end position
            mAllFieldPositions = new TreeSet<Integer>();
            int finalpos = 0;
            for (ReportField field : mReportModel.getAllFields()) {
                int startpos = field.getStartPosition();
                int width = field.getWidth();
                int endpos = startpos + width;
                if (endpos > finalpos) {
                    finalpos = endpos;
                }
                mAllFieldPositions.add(startpos);
                if ( field.hasDataItem() ) {
                    String alignment = field.getAlignment();
                    if (!"left".equals(alignment)) {
                        mAllFieldPositions.add(endpos);
                    }
                }
            }
            mAllFieldPositions.add(finalpos);
        }
        return mAllFieldPositions;
    }

    /**
     * Adds a hide rule for all output formats with expression row["id"]!="id", so the element is
     * visible only when the bound column named id holds its own name as value.
     */
    private void setVisibility(ReportElementHandle rh, String id) throws SemanticException {
        final char QUOTE = '"';
        String expr = "row[" + QUOTE + id + QUOTE + "]!=" + QUOTE + id + QUOTE;
        HideRule hr = StructureFactory.createHideRule();
        hr.setFormat("all");
        hr.setExpression(expr);
        PropertyHandle ph = rh.getPropertyHandle("visibility");
        ph.addItem(hr);
    }

    /**
     * Builds one detail row from a line by walking the boundaries in order, excluding the final
     * one. Cells start as one per column; merged cells are removed, so cellNo always indexes the
     * next cell still to be filled.
     */
    private void createRow(ReportLine line, TableHandle table) throws SemanticException {
        RowHandle row = mElementFactory.newTableRow(table.getColumnCount());
        setPadding(row);
        setVisibility(row, line.id);
        // Keyed by start position; if two fields on a line share a start, the later one wins.
        SortedMap<Integer, ReportField> fieldMap = new TreeMap<Integer, ReportField>();
        Iterator<ReportField> fields = line.fields.iterator();
        while ( fields.hasNext() ) {
            ReportField field = fields.next();
            int startPosition = field.getStartPosition();
            fieldMap.put(startPosition, field);
        }
        SortedSet<Integer> allFieldPositions = getAllFieldPositions();
        int finalPos = allFieldPositions.last().intValue();
        Iterator<Integer> iter = allFieldPositions.iterator();
        int cellNo = 0;
        ReportField field = null;
        int fieldEnd = finalPos;
        // Example with boundaries {1, 11, 21, 31} and a left-aligned data field at 1: defineCell
        // returns -1, so fieldEnd becomes 31; boundary 11 is merged into cell 0 (span 2); a field
        // starting at 21 then fills cell 1.
        while ( iter.hasNext() ) {
            int position = iter.next().intValue();
            if ( position == finalPos ) {
                break;
            }
            CellHandle cell = (CellHandle) row.getCells().get(cellNo);
            setPadding(cell);
            // The field whose start equals this field's end is passed on so horizontal rules can
            // tell if they continue.
            if ( fieldMap.containsKey(position) ) {
                field = fieldMap.get(position);
                int nextpos = position + field.getWidth();
                ReportField nextfield = fieldMap.get(nextpos);
                int width = defineCell(cell, field, nextfield);
                // A negative width lets the cell absorb every following boundary up to the next
                // field start.
                if ( width<0 ) {
                    fieldEnd = finalPos;
                } else {
                    fieldEnd = position + width;
                }
                cellNo++;
            } else if ( position < fieldEnd && cellNo>0 ) {
                cell.dropAndClear();
                cell =(CellHandle) row.getCells().get(cellNo-1);
                int span = cell.getColumnSpan();
                span++;
                cell.setColumnSpan(span);
            } else {
                // Outside any field the cell stays separate; it only gets a blank placeholder when
                // the line has no fields at all, so empty lines still have height.
                if ( line.fields.isEmpty() ) {
                    emptyCell(cell, position);
                }
                fieldEnd = finalPos;
                cellNo++;
            }
        }
        table.getDetail().add(row);
    }

    /**
     * A blank text item named after the start position, in a cell whose font size is cut to 25%.
     */
    private void emptyCell(CellHandle cell, int startPosition)
        throws SemanticException
    {
        cell.setProperty("fontSize", "25%");
        TextItemHandle textHandle = mElementFactory.newTextItem(name(startPosition));
        textHandle.setContent(" ");
        setPadding(textHandle);
        cell.addElement( textHandle, 0 );
    }

    private void emptyCellForEmptyLine(CellHandle cell)
        throws SemanticException
    {
        int startPosition = 1;
        TextItemHandle textHandle = mElementFactory.newTextItem(name(startPosition));
        textHandle.setContent(" ");
        setPadding(textHandle);
        cell.addElement( textHandle, 0 );
    }

    /**
     * Fills the cell for one field and returns how many character positions it covers from its
     * start, or -1 when it should extend to the next field start. A width one less than the
     * field's means the boundary at its last character is not merged and starts a new cell. A
     * field with neither data nor text keeps its full width and an empty cell.
     */
    private int defineCell(CellHandle cell, ReportField field, ReportField nextfield)
        throws SemanticException
    {
        int startPosition = field.getStartPosition();
        int width = field.getWidth();

        // Data item named by start position and bound to the result column of the field name; bold
        // and underline are set on the cell, and the alignment is copied as textAlign.
        if ( field.hasDataItem() ) {
            String name = field.getName();
            DataItemHandle dataItemHandle = mElementFactory.newDataItem(name( startPosition ));
            dataItemHandle.setResultSetColumn( name );
            setPadding(dataItemHandle);
            cell.addElement( dataItemHandle, 0 );
            if ( field.isBold() ) {
                cell.setProperty("fontWeight", "bold");
            }
            if ( field.isUnderlined() ) {
                cell.setProperty("textUnderline", "underline");
            }
            String align = field.getAlignment();
            cell.setProperty("textAlign", align);
            if ( "left".equals(align) ) {
                width = -1;
            }
        } else if ( field.hasText() ) {
            String textContent = field.getText();
            BMLString bmlString = new BMLString(textContent);
            String plainText = null;
            if ( bmlString.hasPlainText() ) {
                plainText = bmlString.getPlainText();
                TextItemHandle textHandle = mElementFactory.newTextItem(name(startPosition));
                textHandle.setContent(plainText);
                setPadding(textHandle);
                cell.addElement( textHandle, 0 );
            }
            BMLString.FORMAT format = bmlString.getFormat();
            // A horizontal rule keeps its full width only when the next adjacent field is also a
            // horizontal rule; otherwise it stops one position short.
            if ( format == BMLString.FORMAT.HORIZONTAL ) {
                boolean horizontal = false;
                if ( nextfield != null && nextfield.hasText() ) {
                    BMLString bml = new BMLString(nextfield.getText());
                    BMLString.FORMAT fmt = bml.getFormat();
                    if ( fmt == BMLString.FORMAT.HORIZONTAL ) {
                        horizontal = true;
                    }
                }
                if ( !horizontal ) {
                    width--;
                }
                setTopBorder(cell);
                if ( plainText==null ) emptyCell(cell, startPosition);
            } else if ( format == BMLString.FORMAT.VERTICAL_LEFT_AND_VERTICAL_RIGHT ) {
                width--;
                setLeftBorder(cell);
                setRightBorder(cell);
            } else if ( format == BMLString.FORMAT.VERTICAL_LEFT ) {
                setLeftBorder(cell);
                width=-1;
            } else if ( format == BMLString.FORMAT.VERTICAL_RIGHT ) {
                width--;
                setRightBorder(cell);
            } else if ( format == BMLString.FORMAT.CORNER_LEFT_TOP ) {
                setLeftBorder(cell);
                setTopBorder(cell);
                if ( plainText==null ) emptyCell(cell, startPosition);
            } else if ( format == BMLString.FORMAT.CORNER_LEFT_BOTTOM ) {
                setTopBorder(cell);
                if ( plainText==null ) emptyCell(cell, startPosition);
            } else if ( format == BMLString.FORMAT.CORNER_RIGHT_TOP ) {
                if ( width>1 ) {
                    width--;
                    setRightBorder(cell);
                    setTopBorder(cell);
                    if ( plainText==null ) emptyCell(cell, startPosition);
                } else {
                    width=-1;
                    setLeftBorder(cell);
                }
            } else if ( format == BMLString.FORMAT.CORNER_RIGHT_BOTTOM ) {
                if ( width>1 ) {
                    width--;
                    setTopBorder(cell);
                    if ( plainText==null ) emptyCell(cell, startPosition);
                } else {
                    width=-1;
                }
            } else if ( format == BMLString.FORMAT.CORNER_LEFT_AND_RIGHT_TOP ) {
                width--;
                setLeftBorder(cell);
                setRightBorder(cell);
                setTopBorder(cell);
                if ( plainText==null ) emptyCell(cell, startPosition);
            } else if ( format == BMLString.FORMAT.CORNER_LEFT_AND_RIGHT_BOTTOM ) {
                width--;
                setTopBorder(cell);
                if ( plainText==null ) emptyCell(cell, startPosition);
            } else if ( format == BMLString.FORMAT.NONE ) {
                width = -1;
            }
        }
        return width;
    }

    /**
     * Element names are "COL_" plus the start position plus "_": position 11 gives "COL_11_".
     */
    private String name( int startPosition ) {
        return "COL_" + startPosition + "_";
    }

    private void setTopBorder(CellHandle cell) throws SemanticException {
        cell.setProperty("borderTopColor", "#000000");
        cell.setProperty("borderTopStyle", "solid");
        cell.setProperty("borderTopWidth", "thin");
    }

    private void setBottomBorder(CellHandle cell) throws SemanticException {
        cell.setProperty("borderBottomColor", "#000000");
        cell.setProperty("borderBottomStyle", "solid");
        cell.setProperty("borderBottomWidth", "thin");
    }

    private void setLeftBorder(CellHandle cell) throws SemanticException {
        cell.setProperty("borderLeftColor", "#000000");
        cell.setProperty("borderLeftStyle", "solid");
        cell.setProperty("borderLeftWidth", "thin");
    }

    private void setRightBorder(CellHandle cell) throws SemanticException {
        cell.setProperty("borderRightColor", "#000000");
        cell.setProperty("borderRightStyle", "solid");
        cell.setProperty("borderRightWidth", "thin");
    }

    /**
     * Creates an empty table with one column per gap between boundaries and no header, detail or
     * footer rows; rows are added later by createCells.
     */
    private TableHandle createTable() throws SemanticException {
        SortedSet<Integer> allPositions = getAllFieldPositions();
        int nPositions = allPositions.size();
        int nColumns = nPositions - 1;
        int headerLines = 0;
        int detailLines = 0;
        int footerLines = 0;
        TableHandle table = mElementFactory.newTableItem("tabledata", nColumns, headerLines,
                detailLines, footerLines);
        setPadding(table);
        mReportDesignHandle.getBody().add(table);
        return table;
    }
}
