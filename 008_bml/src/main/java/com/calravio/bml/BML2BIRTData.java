/*
 * Converts a BML report XML file into a comma-separated data file using SAX callbacks. Start tags
 * under the report head build a Model of layouts, lines and fields. When head ends, the column
 * list is fixed and written as the header row: two marker columns, then each line id followed by
 * its field ids. Each later row element is matched to a line by its layout attribute, and its e
 * values are placed in that line's field columns of a pending record held in m_fieldvalues. That
 * record is written when a line repeats or goes back in column order, at a page break, at an empty
 * line that follows content, and at the end of body. head must close before any row, pagebreak or
 * emptyline, because m_fieldvalues is created there.
 */
package com.calravio.bml;

import com.calravio.bml.birt.BML2BIRTException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BML2BIRTData extends DefaultHandler {

    private static final char SEPARATOR = ',';

    private Writer m_writer;

    /**
     * Text buffer for the open e element. It is null outside one, so characters() drops text found
     * between elements.
     */
    private StringBuffer m_characters = null;

    private Model m_current_model;

    private Line m_current_line;

    private Layout m_current_layout;

    private Row m_current_row;

    private Value m_current_value;

    /**
     * Header column order, built once at the end of head. It decides both where row() breaks
     * records and the column order that flush() writes.
     */
    private Vector<String> m_fieldnames;

    /**
     * Pending record, mapping column name to value. Line ids and the two markers map to
     * themselves, so their presence only shows that the record touched that line.
     */
    private Hashtable<String, String> m_fieldvalues;

    /**
     * Id of the first known line seen since the last page break. Values in that line's fields that
     * equal the report desc are left blank in the output.
     */
    String m_idOfFirstLineOfPage = null;

    private static final String PAGEBREAK = "pagebreak";

    private static final String EMPTYLINE = "emptyline";

    public BML2BIRTData() {
        super();
    }

    /**
     * Starts a line and carries over each field of the previous line whose height is above 1, with
     * the height reduced by one. A field of height 3 therefore also appears on the next two lines.
     * Carried fields get new ids from Line.add.
     */
    Line transfer(String id, Line line) {
        Line nextLine = new Line(id);
        if (line != null) {
            for (Field f : line.v) {
                if (f.height > 1) {
                    nextLine.add(f.transfer());
                }
            }
        }
        return nextLine;
    }

    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        try {
            if (name.equals("report")) {
                m_current_model = new Model();
                m_current_model.desc = attributes.getValue("desc");
            } else if (name.equals("layout")) {
                String id = attributes.getValue("id");
                m_current_layout = new Layout(id);
                m_current_model.add(m_current_layout);
                // Reset so that the first line of a layout carries nothing over from the previous
                // layout.
                m_current_line = null;
            } else if (name.equals("lline")) {
                String id = attributes.getValue("id");
                m_current_line = transfer(id, m_current_line);
                m_current_layout.add(m_current_line);
            } else if (name.equals("special") || name.equals("field")) {
                Field f = new Field();
                String a = attributes.getValue("col");
                // A missing col or height counts as 0. A non-numeric value throws and is rethrown
                // below as a SAXException.
                f.col = (a == null) ? 0 : Integer.parseInt(a);
                a = attributes.getValue("height");
                f.height = (a == null) ? 0 : Integer.parseInt(a);
                f.fldtype = attributes.getValue("fldtype");
                f.difo = attributes.getValue("difo");
                m_current_line.add(f);
            } else if (name.equals("row")) {
                String id = attributes.getValue("layout");
                m_current_row = new Row(id);
                // Only a row whose layout names a defined line fixes the page's first line.
                // Unknown layouts leave it open for the next row.
                if (m_idOfFirstLineOfPage == null) {
                    Line l = getLine(id);
                    if (l != null) {
                        m_idOfFirstLineOfPage = id;
                    }
                }
            } else if (name.equals("e")) {
                m_current_value = new Value();
                m_current_value.pv = attributes.getValue("pv");
                m_current_value.difo = attributes.getValue("difo");
                // Text is collected until the matching end tag, where endElement stores it in this
                // value.
                startCharacters();
                m_current_row.add(m_current_value);
            } else if (name.equals(PAGEBREAK)) {
                pagebreak();
                // Cleared after pagebreak(), so that flush still uses the previous page's first
                // line.
                m_idOfFirstLineOfPage = null;
            } else if (name.equals(EMPTYLINE)) {
                emptyline();
            }
        } catch (Exception e) {
            throw new SAXException(new BML2BIRTException(e));
        }
    }

    public void endElement(String uri, String localName, String name) throws SAXException {
        try {
            if (name.equals("head")) {
                m_current_line = null;
                m_current_layout = null;
                // Lines and layouts are complete here. Later rows only look lines up by id.
                m_fieldnames = getFieldNames();
                writeHeaderLine();
                m_fieldvalues = new Hashtable<String, String>();
            } else if (name.equals("e")) {
                m_current_value.characters = getCharacters();
                stopCharacters();
                m_current_value = null;
            } else if (name.equals("row")) {
                row();
                m_current_row = null;
            } else if (name.equals("body")) {
                finish();
            }

        } catch (Exception e) {
            throw new SAXException(new BML2BIRTException(e));
        }
    }

    private void startCharacters() {
        m_characters = new StringBuffer();
    }

    private void stopCharacters() {
        m_characters = null;
    }

    private String getCharacters() {
        String result = "";
        if (m_characters != null)
            result = m_characters.toString();
        return result;
    }

    public void characters(char ch[], int start, int length) {
        if (m_characters != null) {
            String str = new String(ch, start, length);
            m_characters.append(str);
        }
    }

    /**
     * For line L1 with two fields and line L2 with one, the list is pagebreak, emptyline, L1,
     * L1.1, L1.2, L2, L2.1.
     */
    private Vector<String> getFieldNames() {
        Vector arr = new Vector();
        arr.add(PAGEBREAK);
        arr.add(EMPTYLINE);

        for (Layout layout : m_current_model.v) {
            for (Line line : layout.v) {
                arr.add(line.id);
                for (Field f : line.v) {
                    arr.add(f.id);
                }
            }
        }
        return arr;
    }

    /**
     * Each name is followed by a comma, so the header ends with a trailing separator, the same as
     * each record written by flush().
     */
    private void writeHeaderLine() throws IOException {
        String headerLine = "";
        for (String id : m_fieldnames) {
            headerLine += id + SEPARATOR;
        }
        m_writer.write(headerLine);
        m_writer.write(System.getProperty("line.separator"));
    }

    /**
     * Writes the pending record, then starts the next one already carrying the pagebreak marker.
     */
    private void pagebreak() throws IOException {
        flush();
        m_fieldvalues.put(PAGEBREAK, PAGEBREAK);
    }

    /**
     * n discounts a pagebreak marker. An empty line directly after a page break therefore only
     * adds its marker to the same record, instead of writing a record that holds nothing but the
     * marker.
     */
    private void emptyline() throws IOException {
        int n = (PAGEBREAK.equals(m_fieldvalues.get(PAGEBREAK))) ? 1 : 0;
        if (m_fieldvalues.size() > n) { // there is content => flush
            flush();
        }
        m_fieldvalues.put(EMPTYLINE, EMPTYLINE);
    }

    /**
     * Runs at the end of body and writes the last record unless it holds only markers.
     */
    private void finish() throws IOException {
        int n = 0;
        if (PAGEBREAK.equals(m_fieldvalues.get(PAGEBREAK)))
            n++;
        if (EMPTYLINE.equals(m_fieldvalues.get(EMPTYLINE)))
            n++;
        if (m_fieldvalues.size() > n) { // there is content => flush
            flush();
        }
    }

    /**
     * Rows naming an unknown line are dropped. If any column from this line's position onward is
     * already filled, the pending record is written first. With columns pagebreak, emptyline, L1,
     * L1.1, L2, L2.1, rows L1 then L2 share one record, but a second L1, or an L1 after L2, starts
     * a new one. Values are then paired with the line's fields by position. Extra values are
     * ignored, and missing ones leave their columns empty.
     */
    private void row() throws IOException {
        String id = m_current_row.id;
        Line line = getLine(id);
        if (line == null)
            return;

        int idx = m_fieldnames.indexOf(id);
        int size = m_fieldnames.size();
        for (int i = idx; i < size; i++) {
            String s = m_fieldnames.get(i);
            if (m_fieldvalues.get(s) != null) {
                flush();
                break;
            }
        }
        m_fieldvalues.put(id, id);

        Iterator vi = m_current_row.v.iterator();
        int i = 0;
        int nofline = line.v.size();
        while (vi.hasNext() && i < nofline) {
            Value v = (Value) vi.next();
            Field f = line.v.get(i++);
            String e = getFormatted(v, f);
            m_fieldvalues.put(f.id, e.trim());
        }
    }

    /**
     * The pv attribute wins over the element text when it is present.
     */
    private String getFormatted(Value v, Field f) {
        String result;
        if (v.pv == null) {
            result = v.characters;
        } else {
            result = v.pv;
        }
        return result;
    }

    /**
     * Every column gets a trailing comma, filled or not, so each record has as many separators as
     * the header. A value is blanked when its column belongs to the page's first line and it
     * equals the report desc, ignoring case.
     */
    private void flush() throws IOException {
        if (m_fieldvalues.isEmpty())
            return; // nothing to do
        String outLine = "";
        for (String id : m_fieldnames) {
            String s = m_fieldvalues.get(id);
            if (s != null) {
                boolean inDescriptionField = id.startsWith(m_idOfFirstLineOfPage + ".") && s.equalsIgnoreCase(m_current_model.desc);
                if (!inDescriptionField)
                    outLine += escape(s);
            }
            outLine += SEPARATOR;
        }
        m_writer.write(outLine);
        m_writer.write(System.getProperty("line.separator"));
        m_fieldvalues.clear();
    }

    private Line getLine(String id) {

        Iterator li = m_current_model.v.iterator();
        while (li.hasNext()) {
            Layout layout = (Layout) li.next();
            for (Line line : layout.v) {
                if (line.id.equals(id)) {
                    return line;
                }
            }
        }
        return null;
    }

    /**
     * CSV-style quoting. Only values containing a double quote or a comma are wrapped in quotes,
     * with each inner quote doubled, so a"b,c becomes "a""b,c".
     */
    private String escape(String s) {
        String result;
        int i = s.indexOf('"');
        int j = s.indexOf(SEPARATOR);
        if (i < 0 && j < 0) {
            result = s;
        } else {
            result = "\"";
            for (i = 0, j = s.length(); i < j; i++) {
                char c = s.charAt(i);
                if (c == '\"')
                    result += c;
                result += c;
            }
            result += '\"';
        }
        return result;
    }

    /**
     * Namespace processing is off, so the qualified name passed to the handler is the plain tag
     * name it compares. Output is UTF-8, and the writer is closed in finally even if parsing
     * fails.
     */
    private void convertData(String inputPath, String outputPath) throws SAXException, IOException {

        // Process XML file
        XMLReader xmlReader = IOUtils.createXMLReader();
        xmlReader.setContentHandler(this);
        xmlReader.setFeature("http://xml.org/sax/features/namespaces", false);
        xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

        m_writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputPath), "UTF8"));
        try {
            parse(xmlReader, inputPath);
        } finally {
            m_writer.close();
        }
    }

    /**
     * Reads the whole input into a string through BML2BIRT.BML2String, then parses it from memory.
     */
    private void parse(XMLReader xmlReader, String inputPath) throws SAXException, IOException {

        // get input file in memory
        String content = BML2BIRT.BML2String(inputPath);
        // connect a SAX listener to the in memory data file
        StringReader stringReader = new StringReader(content);
        // start parsing
        xmlReader.parse(new InputSource(stringReader));
        // close the data file
        stringReader.close();
    }

    /**
     * Any failure, errors included, is wrapped in a BML2BIRTException.
     */
    public static void convertBML(String uid, String reportName, String input, String output)
            throws BML2BIRTException {

        try {
            BML2BIRTData b2d = new BML2BIRTData();
            b2d.convertData(input, output);
        } catch (Throwable ex) {
            throw new BML2BIRTException(ex);
        }
    }

    /**
     * Expects four arguments: user, report name, input BML path and output data path. Failures are
     * printed, not rethrown.
     */
    public static void main(String[] args) {

        String username = args[0];
        String reportname = args[1];
        String inputFileName = args[2];
        String outputDataFileName = args[3];

        System.out.println("Executing Data conversion with:");
        System.out.println("User:" + username);
        System.out.println("BML file:" + inputFileName);
        System.out.println("Version:" + reportname);
        System.out.println("Output data file:" + outputDataFileName);
        System.out.println("Start");

        try {
            convertBML(username, reportname, inputFileName, outputDataFileName);
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
        System.out.println("Finished");
    }

    /**
     * One e element of a row: its pv and difo attributes and its collected text.
     */
    private class Value {
        String difo;

        String pv;

        String characters;
    }

    private class Row {
        String id;

        Vector<Value> v = new Vector<Value>();

        Row(String id) {
            this.id = id;
        }

        void add(Value c) {
            v.add(c);
        }
    }

    private class Model {
        String desc;

        Vector<Layout> v = new Vector<Layout>();

        void add(Layout l) {
            v.add(l);
        }
    }

    private class Layout {
        String id;

        Vector<Line> v = new Vector<Line>();

        Layout(String id) {
            this.id = id;
        }

        void add(Line l) {
            v.add(l);
        }
    }

    private class Line {
        String id;

        Vector<Field> v = new Vector<Field>();

        Line(String id) {
            this.id = id;
        }

        /**
         * Inserts the field before the first field with a greater col, so fields stay in col order
         * and fields with equal cols keep their arrival order. The id is the line id plus the
         * field count after insertion, not the field's position: the third field added to L1 is
         * L1.3 wherever it lands.
         */
        void add(Field f) {
            boolean a = false;
            for (int i = 0; i < v.size(); i++) {
                Field u = v.get(i);
                if (f.col < u.col) {
                    v.insertElementAt(f, i);
                    a = true;
                    break;
                }
            }
            if (!a)
                v.add(f);
            f.id = id + "." + v.size();
        }
    }

    private class Field {
        String id;

        String fldtype;

        String difo;

        int col;

        int height;

        /**
         * Copy for the next line, with height one less and id cleared until Line.add sets it.
         */
        Field transfer() {
            Field f = new Field();
            f.id = null;
            f.fldtype = fldtype;
            f.difo = difo;
            f.col = col;
            f.height = height - 1;
            return f;
        }
    }
}
