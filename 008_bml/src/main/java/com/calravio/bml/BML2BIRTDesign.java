/*
 * Builds a report design from a BML file in two steps. A SAX pass turns report, layout, lline and
 * field, special or text start tags into a ReportModel tree. ReportDesign.buildDesign then writes
 * the design from that model and a template file. End tags change nothing, so the current layout
 * and line stay set until the next one begins.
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

public class BML2BIRTDesign extends DefaultHandler {

	private ReportModel m_current_model;
	private ReportLayout m_current_layout;
	private ReportLine m_current_line;

	public BML2BIRTDesign() {
		super();
	}

	public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
		try {
			if (tag.equals("report")) {
				m_current_model = new ReportModel(attributes);
			} else if (tag.equals("layout")) {
				m_current_layout = new ReportLayout(attributes);
				m_current_model.add(m_current_layout);
			} else if (tag.equals("lline")) {
				String id = attributes.getValue("id");
				// Each new line receives the line created before it. This value is not reset when
				// a new layout starts, so the first line of a layout receives the last line of the
				// previous layout.
				m_current_line = new ReportLine(id, m_current_line);
				m_current_layout.add(m_current_line);
			} else if (tag.equals("special") || tag.equals("field") || tag.equals("text")) {
				ReportField f = new ReportField(tag, attributes);
				m_current_line.add(f);
			}
		} catch (Exception e) {
			throw new SAXException(new BML2BIRTException(e));
		}
	}

	public void endElement(String uri, String localName, String tag) throws SAXException {
	}

	/**
	 * Any failure in parsing or in building the design, including errors, is reported as one
	 * BML2BIRTException.
	 */
	public static void convertBML(String reportName, String input, String output, String birtTemplateFile) throws BML2BIRTException {

		try {
			BML2BIRTDesign b2b = new BML2BIRTDesign();
			ReportModel model = b2b.convert("not_used", reportName, input);

			ReportDesign designer = new ReportDesign();

			designer.buildDesign(birtTemplateFile, output, model);
		} catch (Throwable ex) {
			throw new BML2BIRTException(ex);
		}
	}

	/**
	 * Namespace features are off so tag holds the plain element name. The whole input is read into
	 * memory before parsing, and the model built by the handler is returned.
	 */
	private ReportModel convert(String uid, String reportName, String input) throws SAXException, IOException {

		// Process XML file
		XMLReader xmlReader = IOUtils.createXMLReader();
		xmlReader.setContentHandler(this);
		xmlReader.setFeature("http://xml.org/sax/features/namespaces", false);
		xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);

		// get input file in memory
		String content = BML2BIRT.BML2String(input);
		// connect a SAX listener to the in memory data file
		StringReader stringReader = new StringReader(content);
		// start parsing
		xmlReader.parse(new InputSource(stringReader));
		// close the data file
		stringReader.close();
		return m_current_model;
	}

	/**
	 * Platform.shutdown runs whether the conversion failed or not, because the failure is caught
	 * and printed first.
	 */
	public static void main(String[] args) {

		String reportname = args[0];
		String inputFileName = args[1];
		String outputDesignFileName = args[2];
		String birtTemplateFileName = args[3];

		System.out.println("Executing conversion with:");
		System.out.println("BML file:" + inputFileName);
		System.out.println("Version:" + reportname);
		System.out.println("Output design file:" + outputDesignFileName);
		System.out.println("Birt template file:" + birtTemplateFileName);
		System.out.println("Start");

		try {
			convertBML(reportname, inputFileName, outputDesignFileName, birtTemplateFileName);
		} catch (Throwable ex) {
			System.out.println("Error converting: " + outputDesignFileName);
			ex.printStackTrace();
		}

		Platform.shutdown();
		System.out.println("Finished");
	}
}
