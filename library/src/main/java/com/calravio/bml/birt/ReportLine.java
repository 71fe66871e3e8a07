/*
 * Keeps one output line's fields sorted by start column and numbers its data items. A new line
 * first receives continuation copies of every field of height above 1 on the previous line, so
 * multi-line fields reappear until their height runs out.
 */
package com.calravio.bml.birt;

import java.util.Iterator;
import java.util.Vector;

public class ReportLine {
	String id;
	Vector<ReportField> fields;
	int count;

	public ReportLine(String id, ReportLine line) {
		fields = new Vector<ReportField>();
		this.count = 0;

		this.id = id;
		if (line != null) {
			Iterator<ReportField> iter = line.fields.iterator();
			while (iter.hasNext()) {
				ReportField f = iter.next();
				if (f.getHeight() > 1) {
					add(new ReportField(f));
				}
			}
		}
	}

	// Inserts the field ordered by start column
	public void add(ReportField field) {
		boolean done = false;
		for (int index = 0; index < fields.size(); index++) {
			ReportField f = fields.get(index);
			// Strict less-than puts a field after any existing field with the same column.
			if (field.getStartPosition() < f.getStartPosition()) {
				fields.insertElementAt(field, index);
				done = true;
				break;
			}
		}
		if (!done) {
			fields.add(field);
		}
		// Only data items are numbered, starting at 1: the second on line "L3" becomes "L3.2", and
		// carried-over copies are renumbered here too.
		if (field.hasDataItem()) {
			count++;
			field.setName(id + "." + count);
		}
	}
}
