package com.calravio.bml.birt;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * A layout of the report: its lines in the order of the BML.
 */
public class ReportLayout {
	Vector<ReportLine> lines = new Vector<ReportLine>();

	public ReportLayout(Attributes attributes) {
	}

	public void add(ReportLine line) {
		lines.add(line);
	}
}
