/*
 * Stores a report's page settings and its layouts in the order they are added. getAllFields walks
 * each layout's lines and each line's fields, so callers get every field flat, in layout, line and
 * column order.
 */
package com.calravio.bml.birt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.xml.sax.Attributes;

public class ReportModel {
	private String m_name;
	private int m_width;
	private String m_font;

	Vector<ReportLayout> layouts = new Vector<ReportLayout>();

	public ReportModel(Attributes attributes) {
		m_name = attributes.getValue("desc");

		String tmp = attributes.getValue("pwidth");
		// A missing pwidth defaults to 132 columns.
		m_width = (tmp == null) ? 132 : Integer.parseInt(tmp);
		m_font = attributes.getValue("font");
	}

	public String getName() {
		return m_name;
	}

	public int getPageWidth() {
		return m_width;
	}

	public String getFont() {
		return m_font;
	}

	public List<ReportField> getAllFields() {
		// A new list is built on each call, so adding to or removing from it leaves the layouts
		// unchanged.
		List<ReportField> fieldList = new ArrayList<ReportField>();
		for (Iterator<ReportLayout> iter_layouts = layouts.iterator(); iter_layouts.hasNext();) {
			ReportLayout layout = iter_layouts.next();
			for (Iterator<ReportLine> lines = layout.lines.iterator(); lines.hasNext();) {
				ReportLine line = lines.next();
				for (Iterator<ReportField> fields = line.fields.iterator(); fields.hasNext();) {
					ReportField field = fields.next();
					fieldList.add(field);
				}
			}
		}
		return fieldList;
	}

	public void add(ReportLayout layout) {
		layouts.add(layout);
	}
}
