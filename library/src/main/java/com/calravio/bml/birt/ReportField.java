/*
 * Holds one report field built from SAX attributes: a text literal when kind is "text", otherwise
 * a data item. The copy constructor makes the same field's continuation on the next line, with one
 * less line of height and no name, so ReportLine can carry multi-line fields forward. Alignment
 * and width are derived on request rather than stored.
 */
package com.calravio.bml.birt;

import org.xml.sax.Attributes;

public class ReportField {
	private String kind;
	private String id;
	private String fldtype;
	private String align;
	private int col;
	private int height;
	private int width;
	private String bold;
	private String underline;
	private String content;
	private String font;

	public ReportField(String kind, Attributes attributes) {
		this.kind = kind;
		id = null;
		fldtype = attributes.getValue("fldtype");

		align = attributes.getValue("align");
		String s_col = attributes.getValue("col");
		// An absent col, height or width becomes 0; a present but non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		col = (s_col == null) ? 0 : Integer.parseInt(s_col);
		String s_height = attributes.getValue("height");
		height = (s_height == null) ? 0 : Integer.parseInt(s_height);
		String s_width = attributes.getValue("width");
		width = (s_width == null) ? 0 : Integer.parseInt(s_width);
		bold = attributes.getValue("bold");
		underline = attributes.getValue("underline");
		content = attributes.getValue("content");
		font = attributes.getValue("font");
	}

	// Continuation of a multi-line field on the following line
	ReportField(ReportField f) {
		kind = f.kind;
		id = null;
		fldtype = f.fldtype;
		align = f.align;
		col = f.col;
		// Each copy shrinks height by one: a field of height 3 yields copies of height 2 and then
		// 1, and ReportLine stops copying at 1, so the field fills three lines.
		height = f.height - 1;
		width = f.width;
		bold = f.bold;
		underline = f.underline;
		content = f.content;
		font = f.font;
	}

	public int getStartPosition() {
		return col;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		// Text fields are as wide as their content string; data fields use the declared width.
		return kind.equals("text") ? content.length() : width;
	}

	public String getAlignment() {
		// An explicit align wins, matched case-insensitively, with "centered" mapped to "center";
		// without one, double, float, integer and long fields go right and all others left.
		if ("left".equalsIgnoreCase(align)) return "left";
		else if ("right".equalsIgnoreCase(align)) return "right";
		else if ("centered".equalsIgnoreCase(align)) return "center";
		else if ("double".equalsIgnoreCase(fldtype)) return "right";
		else if ("float".equalsIgnoreCase(fldtype)) return "right";
		else if ("integer".equalsIgnoreCase(fldtype)) return "right";
		else if ("long".equalsIgnoreCase(fldtype)) return "right";
		else return "left";
	}

	public boolean hasDataItem() {
		return !hasText();
	}

	public String getName() {
		return id;
	}

	public void setName(String _id) {
		id = _id;
	}

	public boolean hasText() {
		return kind.equals("text");
	}

	public String getText() {
		return (content == null ? "" : content);
	}

	public boolean isBold() {
		// Only "yes" in any case counts, so a missing attribute means not bold.
		return "yes".equalsIgnoreCase(bold);
	}

	public boolean isUnderlined() {
		return "yes".equalsIgnoreCase(underline);
	}
}
