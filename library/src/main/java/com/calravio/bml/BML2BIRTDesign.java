/*
 * Reads a BML file into a ReportModel and then has ReportDesign turn that model into a BIRT design
 * file based on a template. The class is a SAX handler. startElement builds the model as elements
 * arrive: each report starts a model, each layout is added to the current model, each lline to the
 * current layout, and each field, special or text element to the current line. A report element
 * must therefore come before any layout, a layout before its lines, and a line before its fields.
 * Otherwise the null current object fails, and the error is rethrown as a SAXException wrapping a
 * BML2BIRTException.
 */
package com.calravio.bml;

import com.calravio.bml.birt.BML2BIRTException;
import com.calravio.bml.birt.ReportDesign;
import com.calravio.bml.birt.ReportField;
import com.calravio.bml.birt.ReportLayout;
import com.calravio.bml.birt.ReportLine;
import com.calravio.bml.birt.ReportModel;

import java.io.IOException;
import java.io.StringReader;

import org.eclipse.birt.core.framework.Platform;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class converts a BML report file to BIRT format
 */
public class BML2BIRTDesign  extends DefaultHandler 
{
    /**
     * Set by the report element and returned by convert once parsing has ended.
     */
    private ReportModel  m_current_model;
    private ReportLayout  m_current_layout;
    /**
     * Not reset when a new layout starts, so the first line of a layout receives the last line of
     * the previous layout as its predecessor.
     */
    private ReportLine    m_current_line;
    
    public BML2BIRTDesign() {}
    
    public void startElement(String not_used_1, String not_used_2, String name, Attributes attributes) throws SAXException 
    {
        try {
            if (name.equals("report")) 
            {
                m_current_model = new ReportModel(attributes);
            } 
            else if (name.equals("layout")) 
            {
                m_current_layout = new ReportLayout(attributes);
                m_current_model.add(m_current_layout);
            } 
            else if (name.equals("lline")) 
            {
                String id = attributes.getValue("id");
                // The new line is built from the previous current line, which is null only for the
                // first lline in the document.
                m_current_line = new ReportLine(id, m_current_line);
                m_current_layout.add(m_current_line);
            } 
            else if (name.equals("special") || name.equals("field") || name.equals("text")) 
            {
                ReportField field = new ReportField(name, attributes);
                m_current_line.add(field);
            } 
        } catch (Exception e) {
            throw new SAXException(new BML2BIRTException(e));
        }
    }

    /**
     * Closing tags carry no information here; the model is built entirely from opening tags.
     */
    public void endElement(String not_used_1, String not_used_2, String name) throws SAXException 
    {
    }    
  
    /**
     * Parses first, then builds the design, so the design step only starts once a complete model
     * exists. Any failure, including a parse failure, reaches the caller as a BML2BIRTException.
     */
    public static void convertBML(String a_version, String a_bmlFile, String a_designFile, String a_templateFile) throws BML2BIRTException
    {
        try {
            BML2BIRTDesign b2b = new BML2BIRTDesign();
            
            
            ReportModel model = b2b.convert("not_used", a_version, a_bmlFile);
            b2b = null;
    
            
            ReportDesign design = new ReportDesign();
            design.buildDesign(a_templateFile, a_designFile, model);
        } 
        catch (Throwable e) 
        {
            throw new BML2BIRTException(e);  
        }
    }

    private ReportModel convert(String a_user, String a_version, String a_bmlFile) throws SAXException, IOException
    {
        XMLReader saxParser = IOUtils.createXMLReader();
        saxParser.setContentHandler(this);
        // With namespace processing off, the name parameter of startElement holds the raw tag name
        // that the comparisons expect.
        saxParser.setFeature("http://xml.org/sax/features/namespaces", false);
        saxParser.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
       
        // The file text is read with a closing report tag added if missing, and any characters
        // before the first '<' are dropped, so the parser starts at markup.
        String bml = BML2BIRT.BML2String(a_bmlFile);     
        
        StringReader reader = new StringReader(bml);
        InputSource source = new InputSource(reader); 
        saxParser.parse(source);
        reader.close();
        
        return m_current_model;
    }
    
    /**
     * Expects four arguments in the order version, BML file, output design file, template file;
     * fewer than four throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String a_args[])
    {
        String version   = a_args[0];
        String bml = a_args[1];
        String design = a_args[2];
        String template = a_args[3];
        System.out.println("Executing conversion with:");
        System.out.println("BML file:" + bml);
        System.out.println("Version:" + version);
        System.out.println("Output design file:" + design);
        System.out.println("Birt template file:" + template);

        System.out.println("Start");
        
        try {
            convertBML(version, bml, design, template);
        }
        catch (Throwable t) 
        {
            System.out.println("Error converting: " + design);
            t.printStackTrace();
        }
      
        // Runs whether or not the conversion failed, because the catch above swallows the error.
        Platform.shutdown();
        System.out.println("Finished");
    }
}
