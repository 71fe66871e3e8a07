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

/**
 * SAX handler that builds the line layout from the head section and then writes one CSV line per
 * printed line of the body. The column order is fixed by m_fieldnames: pagebreak, emptyline, then
 * each line id followed by its field ids.
 */
public class BML2BIRTData extends DefaultHandler 
{
    private static final char SEPARATOR = ',';
    private static final String PAGEBREAK = "pagebreak";
    private static final String EMPTYLINE = "emptyline";
      
    private Writer m_writer;
    
    private StringBuffer m_characters = null;
    
    private Model m_current_model;
    private Line m_current_line;
    private Layout m_current_layout;
    private Row m_current_row;
    private Value m_current_value;
    
    private Vector<String> m_fieldnames; // fielnames of lines and values
    private Hashtable<String, String> m_fieldvalues;  // row values
        
    private class Field 
    {
        String id;
        String fldtype;
        String difo;
        int col;
        int height;
        
        /**
         * Copies a field to the next line with the height reduced by one. The id is cleared
         * because Line.add assigns a new one. For example, height 3 is carried as 2 and then as 1,
         * and is not carried after that.
         */
        Field transfer()
        {
            Field f = new Field();
            
            f.id     = null; // id is not duplicated
            f.fldtype = this.fldtype;
            f.difo   = this.difo;
            f.col    = this.col;
            f.height = this.height - 1;
        
            return f;
        }
    }
    
    private class Line 
    {
        String   id;         // id of current line
        Vector<Field>  v = new Vector<Field>(); // line values
        
        Line(String id)
        {
            this.id = id;
        }
        
        // add field to line
        void add(Field field)
        {
            // columns has to be sorted
            boolean done = false;
            // Fields are kept sorted by col. A field with an equal col goes after the existing
            // ones because the test is strict.
            for (int index = 0; index < v.size(); index++) 
            {
                Field f = v.get(index);
                if (field.col < f.col) 
                {
                    v.insertElementAt(field, index);
                    done = true;
                    break;
                }    
            }    
            if (!done)
            {
                v.add(field);
            }
            // The id uses the count after adding, not the position. For line "L1", a field at col
            // 10 gets "L1.1", and a later field at col 5 is placed in front but gets "L1.2".
            field.id = this.id + "." + v.size();
        }
    }
    
    private class Layout 
    {
        String id;     // id of current layout
        Vector<Line> v = new Vector<Line>();  
        Layout(String id)
        {
            this.id = id;
        }
        
        // add line to layout
        void add(Line line)
        {
            v.add(line);
        }
    }
    
    private class Model 
    {
        String desc; // report description
        Vector<Layout> v = new Vector<Layout>();  
        
        // add layout to model
        void add(Layout layout)
        {
            v.add(layout);
        }
    }
    
    private class Row // row data (counterpart of 'line')
    {
        String id;
        Vector<Value> v = new Vector<Value>();  
        
        Row(String id)
        {
            this.id = id;
        }
        
        void add(Value value) 
        {
            v.add(value);
        }
    }

    private class Value 
    {
        String difo;
        String pv; // for pre-formatted values 
        String characters;
    }

    // id of first line of a page, and report description, are used to determine
    // when the header of a page has to be skipped
    String m_idOfFirstLineOfPage = null;
    
    /**
     * This function transfers lines from one page to the next page.
     * The most generic case is the reprint of repeat lines on the next page.
     * The repeat count is, at page creation, copied. When the repeats are
     * needed, the repeat count is decremented. This strategy makes it possible
     * to print repeat lines and overlay lines. 
     *      
     * A transfer is only allowed if there is at least one line left to be printed (height > 1).
     *   
     * @param id id of new line
     * @param line line to transfer
     * @return a new line containing the fields to transfer to the next page
     */
    Line transfer(String id, Line line)
    {
        // A null line, at the start of a layout, gives an empty line. Otherwise only fields with
        // height > 1 are carried.
        Line next_line = new Line(id);
       
        if (line != null) 
        {
            Iterator<Field> iter = line.v.iterator();
            while (iter.hasNext())
            {
                Field f = iter.next();
                if (f.height > 1) 
                {
                    next_line.add(f.transfer());
                }
            }
        }
        
        return next_line;
    }
    
    public void startElement(String not_used_1, String not_used_2, String name, Attributes attributes) throws SAXException 
    {
        try {
            if (name.equals("report")) 
            {
                m_current_model = new Model();
                m_current_model.desc = attributes.getValue("desc");
            } 
            else if (name.equals("layout")) 
            {
                String id = attributes.getValue("id");
                m_current_layout = new Layout(id);
                m_current_model.add(m_current_layout);
                // Reset so that the first lline of a layout inherits no fields from the previous
                // layout.
                m_current_line = null;
            } 
            else if (name.equals("lline")) 
            {
                String id = attributes.getValue("id");
                m_current_line = transfer(id, m_current_line);
                m_current_layout.add(m_current_line);
            } 
            else if (name.equals("special") || name.equals("field")) 
            {
                Field field = new Field();
                String tmp = attributes.getValue("col");
                // A missing col or height counts as 0. A non-numeric value throws
                // NumberFormatException, which the catch below wraps.
                field.col = (tmp == null ? 0 : Integer.parseInt(tmp));
                tmp = attributes.getValue("height");
                field.height = (tmp == null ? 0 : Integer.parseInt(tmp));
                field.fldtype = attributes.getValue("fldtype"); // may be null
                field.difo = attributes.getValue("difo"); // may be null
                // Requires an enclosing lline; without one this throws, and the exception is
                // wrapped as well.
                m_current_line.add(field);
            } 
            else if (name.equals("row")) 
            {
                String id = attributes.getValue("layout");
                m_current_row = new Row(id);
                // first line of page?
                if (m_idOfFirstLineOfPage == null) // first line of page not yet set
                {
                    Line line = getLine(id);
                    // Only a row whose layout id names a known line becomes the first line of the
                    // page.
                    if (line != null) // is this really a header ?
                    {
                        m_idOfFirstLineOfPage = id;
                    }
                }                
            } 
            else if (name.equals("e")) 
            {
                m_current_value = new Value();
                m_current_value.pv = attributes.getValue("pv"); // may be null
                m_current_value.difo = attributes.getValue("difo"); // may be null
                // Text is collected only inside e elements; characters elsewhere are dropped while
                // m_characters is null.
                this.startCharacters();
                m_current_row.add(m_current_value);
            } 
            else if (name.equals(PAGEBREAK)) 
            {
                // write line if data on this line
                pagebreak();
                // reset first line of page value
                m_idOfFirstLineOfPage = null;
            }
            else if (name.equals(EMPTYLINE)) 
            {
                // write line if data on this line
                emptyline();
            }
        } catch (Exception ex) {
            throw new SAXException(new BML2BIRTException(ex));
        }
    }

    public void endElement(String not_used_1, String not_used_2, String name) throws SAXException 
    {
       try {
            if (name.equals("head")) 
            {
                m_current_line = null;
                m_current_layout = null;
                // The column list is fixed when head ends, so body rows can only fill lines
                // declared in the head.
                m_fieldnames = getFieldNames();
                writeHeaderLine();
                // The value table exists only from here on, so row, pagebreak and emptyline
                // elements must come after the head.
                m_fieldvalues = new Hashtable<String, String>();
            } 
            else if (name.equals("e")) 
            {
                m_current_value.characters = getCharacters();
                this.stopCharacters();
                m_current_value = null;
            } 
            else if (name.equals("row")) 
            {
                row();
                m_current_row = null;
            } 
            else if (name.equals("body")) 
            {
                finish();
            }
        } catch (Exception ex) {
                throw new SAXException(new BML2BIRTException(ex));
        }
    }

    
    private void startCharacters() 
    {
        m_characters = new StringBuffer();
    }

    private void stopCharacters() 
    {
        m_characters = null;
    }

    private String getCharacters() 
    {
        String result = "";
        if (m_characters != null) 
        {
            result = m_characters.toString();
        }
        return result;
    }

    public void characters(char chars[], int start, int length) 
    {
        if (m_characters != null) 
        {
            String s = new String(chars, start, length);
            m_characters.append(s);
        }
    }

    /**
     * Create list with fieldnames 
     */
    private Vector<String> getFieldNames() 
    {
        Vector<String> fieldnames = new Vector<String>();
        fieldnames.add(PAGEBREAK);
        fieldnames.add(EMPTYLINE);
        

        Iterator<Layout> layouts = m_current_model.v.iterator();

        while (layouts.hasNext()) 
        {
            Layout layout = layouts.next();
            Iterator<Line> lines = layout.v.iterator();
            while (lines.hasNext()) 
            {
                Line line = lines.next();
                fieldnames.add(line.id);

                Iterator<Field> fields = line.v.iterator();
                while (fields.hasNext()) 
                {
                    Field field = fields.next();
                    fieldnames.add(field.id);
                }
            }
        }
        return fieldnames;
    }

    /**
     * Write header line
     */
    private void writeHeaderLine() throws IOException 
    {
        String row = "";
        Iterator<String> names = m_fieldnames.iterator();
        while (names.hasNext()) {
            String name = names.next();
            row += name;
            row += SEPARATOR;
        }
        m_writer.write(row);
        m_writer.write(System.getProperty("line.separator"));

    }

    /** 
     * handle page break 
     */
    private void pagebreak() throws IOException 
    {
        flush();
        m_fieldvalues.put(PAGEBREAK, PAGEBREAK);
    }
    
    /**
     * handle emptyline
     */
    private void emptyline() throws IOException 
    {
        // Flushes only when something besides a pagebreak marker is pending. An empty line
        // directly after a page break therefore shares its CSV line.
        boolean pagebreak = PAGEBREAK.equals(m_fieldvalues.get(PAGEBREAK));
        
        int count = (pagebreak ? 1 : 0);
        if (m_fieldvalues.size() > count)  
        {
           flush(); 
        }
        
        m_fieldvalues.put(EMPTYLINE, EMPTYLINE);
    }
    
    /**
     * Handle end of data
     */
    private void finish() throws IOException 
    {
        // write line if data on this line
        boolean pagebreak = PAGEBREAK.equals(m_fieldvalues.get(PAGEBREAK));   
        boolean emptyline = EMPTYLINE.equals(m_fieldvalues.get(EMPTYLINE));

        // if data on this line
        int count = 0;
        if (pagebreak) 
        {
            count++;
        }
        if (emptyline) 
        {
            count++;
        }
        // Flushes only if something besides the markers is pending; a lone pagebreak or emptyline
        // marker at the end is not written.
        if (m_fieldvalues.size() > count) 
        {   
            flush();
        }
    }

    /** 
     * handle row
     */
    private void row() throws IOException 
    {
        // write a line if there is data on the line
        String rowid = m_current_row.id;
        Line line = getLine(rowid);
        if (line == null) 
        {
            // Rows whose layout id matches no known line are ignored completely.
            return;
        }

        // look for the first fieldname that has a value
        // if there is one, flush the line
        int index = m_fieldnames.indexOf(rowid);
        int size = m_fieldnames.size();
        for (int i = index; i < size; i++)
        {
            String name = m_fieldnames.get(i);
            String value = m_fieldvalues.get(name);
            if (value != null) 
            {
                this.flush();
                break;
            }
        }

        // store new line-id in hashtable
        m_fieldvalues.put(rowid, rowid);

        Iterator<Value>  fields = m_current_row.v.iterator();
        int count = 0;
        
        // Values are paired with fields by position, in column order. Extra e values are dropped,
        // and fields without a value stay empty.
        while (fields.hasNext()  && count < line.v.size()) 
        {
            Value value = fields.next();
            Field field = line.v.get(count++);
            
            String result = getFormatted(value, field);
            
            m_fieldvalues.put(field.id, result.trim()); // store field-id in hashtable with value
        }
    }    
    
    /**
     * Returns the pre-formatted value if there is one, otherwise the element text
     */
    private String getFormatted(Value value, Field field)
    {
        // for pre-formatted values return it as it is
        if (value.pv == null) 
        {
            return value.characters;
        }
        return value.pv;
    }
 
    /**
     *  Write all line contents to the data file
     */
    private void flush() throws IOException 
    {
        if (m_fieldvalues.isEmpty()) 
        {
            // An empty table writes no CSV line at all.
            return; // no data
        }

        // Write the line in the right order
        String row = "";
        Iterator<String> iter = m_fieldnames.iterator();        
        while (iter.hasNext()) 
        {
            String id = iter.next();
            String value = m_fieldvalues.get(id);
            if (value != null) 
            {
                boolean skip = false;
                
                // On the first line of the page, a field equal to the report description (ignoring
                // case) is written as an empty column.
                if (id.startsWith(m_idOfFirstLineOfPage + ".")) 
                {
                    // skip header, which is literal of report description
                    if (value.equalsIgnoreCase(m_current_model.desc)) 
                    {
                        skip = true;
                    }
                }
                if (!skip) 
                {
                    row += escape(value);
                }
            }
            
            // A separator follows every column, including the last one, so data lines match the
            // header, e.g. "a,b,c,".
            row += SEPARATOR;
        }

        m_writer.write(row);
        m_writer.write(System.getProperty("line.separator"));
        // Clearing the table starts the next CSV line with no markers or values.
        m_fieldvalues.clear();
    }
    
    private Line getLine(String id) 
    {
        Iterator<Layout> layouts = m_current_model.v.iterator();
        while (layouts.hasNext()) 
        {
            Layout layout = layouts.next();
            Iterator<Line> lines = layout.v.iterator();
            while (lines.hasNext()) 
            {
                Line line = lines.next();
                if (line.id.equals(id)) 
                {
                    return line;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns a valid csv value for a String with value 
     */
    private String escape(String value)
    {
        char QUOTE = '"';
        String result;
        
        int posQuote     = value.indexOf(QUOTE);
        int posSeparator = value.indexOf(SEPARATOR); 
        
        // Standard CSV quoting: a value holding a quote or comma is enclosed in quotes and inner
        // quotes are doubled, so a"b becomes "a""b".
        if (posQuote >= 0 || posSeparator >= 0) 
        {
            result = "" + QUOTE;
            int len = value.length();
            for (int i = 0; i < len; i++) 
            {
                char c = value.charAt(i);
                if (c == QUOTE) 
                {
                    result = result + QUOTE;
                }
                result = result + c;
            }
            result = result + QUOTE;
        } 
        else 
        {
            result = value;
        }
            
        return result;
    }

    
    private void convertData(String a_bmlFile, String a_dataFile) throws SAXException, IOException
    {
        XMLReader saxParser = IOUtils.createXMLReader();
        saxParser.setContentHandler(this);
        // With namespaces off, the element name arrives as the qName argument, which is the one
        // startElement compares.
        saxParser.setFeature("http://xml.org/sax/features/namespaces", false);
        saxParser.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

        // The CSV file is written as UTF8, matching how the BML file is read.
        m_writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(a_dataFile), "UTF8"));
        
        try {
            parse(saxParser, a_bmlFile);
        } finally {
            m_writer.close();
        }
    }

    private void parse(XMLReader a_saxParser, String a_bmlFile) throws SAXException, IOException
    {
        String bml = BML2BIRT.BML2String(a_bmlFile);
        StringReader reader = new StringReader(bml);
        InputSource source = new InputSource(reader);
        a_saxParser.parse(source);
        reader.close();
    }
    
    public static void convertBML(String a_userName, String a_version, String a_bmlFile, String a_dataFile) throws BML2BIRTException
    {
        try {
            BML2BIRTData b2d = new BML2BIRTData();
            b2d.convertData(a_bmlFile, a_dataFile);
        } 
        catch (Throwable e) 
        {
            // Any Throwable, including Errors, is wrapped into BML2BIRTException.
            throw new BML2BIRTException(e);  
        }
    }
    
    public static void main(String a_args[])
    {
        // Expects four arguments in this order: user, version, BML file, output data file.
        String user   = a_args[0];
        String version = a_args[1];
        String dataIn = a_args[2];
        String dataOut = a_args[3];
        System.out.println("Executing Data conversion with:");
        System.out.println("User:" + user);
        System.out.println("BML file:" + dataIn);
        System.out.println("Version:" + version);
        System.out.println("Output data file:" + dataOut);

        System.out.println("Start");
        
        try {
            convertBML(user, version, dataIn, dataOut);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        System.out.println("Finished");
    }
}
