/*
 * Holds the visual attributes of a cell or line and lets styles be layered: colors, borders, font
 * flags, alignments and exact-position data. Each color setter stores the given string together
 * with its decoded iText DeviceRgb, so the string getters and the Color getters stay in step. The
 * boxed Boolean and Integer fields use null to mean "not set". This lets merge overlay only the
 * values another style actually sets, while copy transfers every field reference into a new
 * instance. The foreground and background from-style flags record whether a color arrived through
 * merge rather than through a direct setter.
 */
package com.calravio.bml;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;

/**
 * Represents a Style
 */

public class Style {

	/**
	 * Shared default instance; every field starts at its declared default.
	 */
	public static final Style EMPTY_STYLE = new Style();

	private String m_name;

	private String m_fgColor;

	private String m_bgColor;

	private String m_bgColor1;

	private String m_bgColor2;

	private String m_bgColor3;

	private String m_bgColor4;

	private String m_lineFgColor;

	private String m_lineBgColor;

	/**
	 * Set by merge and cleared by the direct color setters; callers read them through
	 * hasFgColorFromStyle and hasBgColorFromStyle.
	 */
	private boolean m_hasFgColorFromStyle = false;

	private boolean m_hasBgColorFromStyle = false;

	private Color m_fgC;

	private Color m_bgC;

	private Color m_bgC1;

	private Color m_bgC2;

	private Color m_bgC3;

	private Color m_bgC4;

	private Color m_lineFgC;

	private Color m_lineBgC;

	private BorderType m_lineType;

	private double m_thickness;

	/**
	 * Defaults to 1. copy keeps the value, but merge never changes it.
	 */
	private int m_height = 1;

	/**
	 * Boxed so that null can mean "not set", which merge relies on to skip the value.
	 */
	private Boolean m_bold;

	private Boolean m_italic;

	private Boolean m_underline;

	private Boolean m_monospace;

	private Integer m_halignment;

	private Integer m_valignment;

	private Border m_borderTop;

	private Border m_borderLeft;

	private Border m_borderBottom;

	private Border m_borderRight;

	private ExactPosData m_exactPosData;
	
	private boolean m_preserveRatio = true;

	public Style() {
	}

	public void setForegroundColor(String s) {
		m_fgColor = s;
		// java.awt.Color.decode accepts forms such as #RRGGBB or 0x-prefixed hex and throws
		// NumberFormatException on other text. A direct set clears the from-style flag.
		m_fgC = s == null ? null : new DeviceRgb(java.awt.Color.decode(s));
		m_hasFgColorFromStyle = false;
	}

	public String getForegroundColor() {
		return m_fgColor;
	}

	public void setBackgroundColor(String s) {
		m_bgColor = s;
		m_bgC = s == null ?  null : new DeviceRgb(java.awt.Color.decode(s));
		m_hasBgColorFromStyle = false;
	}

	public String getBackgroundColor() {
		return m_bgColor;
	}
	
	public void setLineForegroundColor(String s) {
		m_lineFgColor = s;
		m_lineFgC = s == null ? null : new DeviceRgb(java.awt.Color.decode(s));
	}

	public String getLineForegroundColor() {
		return m_lineFgColor;
	}

	public void setLineBackgroundColor(String s) {
		m_lineBgColor = s;
		m_lineBgC = s == null ? null : new DeviceRgb(java.awt.Color.decode(s));
	}

	public String getLineBackgroundColor() {
		return m_lineBgColor;
	}

	public void setBackgroundColor1(String s) {
		m_bgColor1 = s;
		m_bgC1 = s == null ? null : new DeviceRgb(java.awt.Color.decode(s));
	}

	public String getBackgroundColor1() {
		return m_bgColor1;
	}

	public void setBackgroundColor2(String s) {
		m_bgColor2 = s;
		m_bgC2 = s == null ? null : new DeviceRgb(java.awt.Color.decode(s));
	}

	public String getBackgroundColor2() {
		return m_bgColor2;
	}

	public void setBackgroundColor3(String s) {
		m_bgColor3 = s;
		m_bgC3 = s == null ? null : new DeviceRgb(java.awt.Color.decode(s));
	}

	public String getBackgroundColor3() {
		return m_bgColor3;
	}

	public void setBackgroundColor4(String s) {
		m_bgColor4 = s;
		m_bgC4 = s == null ? null : new DeviceRgb(java.awt.Color.decode(s));
	}

	public String getBackgroundColor4() {
		return m_bgColor4;
	}

	public boolean hasBgColor() {
		// Only the string fields are checked. Any one of the five background colors being set
		// counts.
		return m_bgColor != null || m_bgColor1 != null || m_bgColor2 != null
				|| m_bgColor3 != null || m_bgColor4 != null;
	}
	
	public void setThickness(double thickness) {
		m_thickness = thickness;
	}

	public double getThickness() {
		return m_thickness;
	}

	public void setHeight(int height) {
		m_height = height;
	}

	public int getHeight() {
		return m_height;
	}
	
	public void setLineStyle(BorderType lineType) {
		m_lineType = lineType;
	}

	public BorderType getLineStyle() {
		return m_lineType;
	}
	
	public Color getFgColor() {
		return m_fgC;
	}

	public Color getBgColor() {
		return m_bgC;
	}

	public Color getLineFgColor() {
		return m_lineFgC;
	}

	public Color getLineBgColor() {
		return m_lineBgC;
	}

	public Color getBgColor1() {
		return m_bgC1;
	}

	public Color getBgColor2() {
		return m_bgC2;
	}

	public Color getBgColor3() {
		return m_bgC3;
	}

	public Color getBgColor4() {
		return m_bgC4;
	}

	public void setBorder(Border border) {
		// All four sides share the same Border instance. Passing null clears every side, whereas
		// the per-side setters below ignore null.
		m_borderTop = m_borderLeft = m_borderRight = m_borderBottom = border;
	}

	public void setBorderTop(Border b) {
		if (b != null)
			m_borderTop = b;
	}

	public void setBorderLeft(Border b) {
		if (b != null)
			m_borderLeft = b;
	}

	public void setBorderRight(Border b) {
		if (b != null)
			m_borderRight = b;
	}

	public void setBorderBottom(Border b) {
		if (b != null)
			m_borderBottom = b;
	}

	public Border getBorderLeft() {
		return m_borderLeft;
	}

	public Border getBorderRight() {
		return m_borderRight;
	}

	public Border getBorderTop() {
		return m_borderTop;
	}

	public Border getBorderBottom() {
		return m_borderBottom;
	}

	/**
	 * Parses space-separated "thickness type color" text. For example, "0.5 dashed #336699" yields
	 * a dashed border 0.5 mm thick, converted to document pixels. Fewer than three tokens returns
	 * null, and extra tokens are ignored.
	 */
	public static Border createBorder(String value) {
		if (value == null)
			return null;

		String[] s = value.split(" ");
		if (s.length < 3)
			return null;

		return new Border(s[0], s[1], s[2]);
	}

	public void setBold(boolean bold) {
		m_bold = new Boolean(bold);
	}

	public Boolean getBold() {
		return m_bold;
	}

	public void setItalic(boolean italic) {
		m_italic = new Boolean(italic);
	}

	public Boolean getItalic() {
		return m_italic;
	}

	public void setUnderline(boolean underline) {
		m_underline = new Boolean(underline);
	}

	public Boolean getUnderline() {
		return m_underline;
	}

	public void setMonospace(boolean monospace) {
		m_monospace = new Boolean(monospace);
	}

	public Boolean getMonospace() {
		return m_monospace;
	}

	public void setHAlign(int align) {
		m_halignment = new Integer(align);
	}

	public Integer getHAlign() {
		return m_halignment;
	}

	public void setVAlign(int align) {
		m_valignment = new Integer(align);
	}

	public Integer getVAlign() {
		return m_valignment;
	}

	public void setExactPosData(ExactPosData data) {
		m_exactPosData = data;
	}

	public ExactPosData getExactPosData() {
		return m_exactPosData;
	}

	/**
	 * Creates a shallow copy: Border, Color and ExactPosData objects are shared with the original,
	 * not duplicated.
	 */
	public Style copy() {
		Style s = new Style();
		s.m_fgColor = m_fgColor;
		s.m_bgColor = m_bgColor;
		s.m_lineFgColor = m_lineFgColor;
		s.m_lineBgColor = m_lineBgColor;
		s.m_bgColor1 = m_bgColor1;
		s.m_bgColor2 = m_bgColor2;
		s.m_bgColor3 = m_bgColor3;
		s.m_bgColor4 = m_bgColor4;
		s.m_fgC = m_fgC;
		s.m_bgC = m_bgC;
		s.m_lineFgC = m_lineFgC;
		s.m_lineBgC = m_lineBgC;
		s.m_bgC1 = m_bgC1;
		s.m_bgC2 = m_bgC2;
		s.m_bgC3 = m_bgC3;
		s.m_bgC4 = m_bgC4;
		s.m_lineType = m_lineType;
		s.m_thickness = m_thickness;
		s.m_borderTop = m_borderTop;
		s.m_borderLeft = m_borderLeft;
		s.m_borderBottom = m_borderBottom;
		s.m_borderRight = m_borderRight;
		s.m_height = m_height;
		s.m_bold = m_bold;
		s.m_underline = m_underline;
		s.m_italic = m_italic;
		s.m_monospace = m_monospace;
		s.m_halignment = m_halignment;
		s.m_valignment = m_valignment;
		s.m_exactPosData = m_exactPosData;
		s.m_preserveRatio = m_preserveRatio;
		s.m_name = m_name;
		s.m_hasBgColorFromStyle = m_hasBgColorFromStyle;
		s.m_hasFgColorFromStyle = m_hasFgColorFromStyle;
		
		return s;
	}

	/**
	 * Overlays every set value of s onto this style; null fields in s leave this style unchanged.
	 * Height, exact-position data, preserve-ratio and name are not merged. When forceFromStyle is
	 * true, merged foreground and background colors are marked as coming from a style. Otherwise
	 * the source's own flag is carried over.
	 */
	public void merge(Style s, boolean forceFromStyle) {
		if (s == null)
			return;

		if (s.m_fgColor != null) {
			m_fgColor = s.m_fgColor;
			m_hasFgColorFromStyle = forceFromStyle || s.m_hasFgColorFromStyle;
		}

		if (s.m_bgColor != null) {
			m_bgColor = s.m_bgColor;
			m_hasBgColorFromStyle = forceFromStyle || s.m_hasBgColorFromStyle;
		}

		if (s.m_lineFgColor != null)
			m_lineFgColor = s.m_lineFgColor;

		if (s.m_lineBgColor != null)
			m_lineBgColor = s.m_lineBgColor;
		
		if (s.m_bgColor1 != null)
			m_bgColor1 = s.m_bgColor1;

		if (s.m_bgColor2 != null)
			m_bgColor2 = s.m_bgColor2;

		if (s.m_bgColor3 != null)
			m_bgColor3 = s.m_bgColor3;

		if (s.m_bgColor4 != null)
			m_bgColor4 = s.m_bgColor4;
		
		// The decoded Color fields are merged separately from their strings. Because the setters
		// always fill both or neither, they normally move together.
		if (s.m_fgC != null)
			m_fgC = s.m_fgC;

		if (s.m_lineBgC != null)
			m_lineBgC = s.m_lineBgC;

		if (s.m_lineFgC != null)
			m_lineFgC = s.m_lineFgC;

		if (s.m_bgC != null)
			m_bgC = s.m_bgC;
		
		if (s.m_bgC1 != null)
			m_bgC1 = s.m_bgC1;

		if (s.m_bgC2 != null)
			m_bgC2 = s.m_bgC2;

		if (s.m_bgC3 != null)
			m_bgC3 = s.m_bgC3;

		if (s.m_bgC4 != null)
			m_bgC4 = s.m_bgC4;
		
		if (s.m_lineType != null)
			m_lineType = s.m_lineType;

		// A thickness of 0.0 is treated as unset, so a merge can never reset the thickness to
		// zero.
		if (s.m_thickness != 0.0)
			m_thickness = s.m_thickness;

		if (s.m_borderTop != null)
			m_borderTop = s.m_borderTop;

		if (s.m_borderLeft != null)
			m_borderLeft = s.m_borderLeft;

		if (s.m_borderBottom != null)
			m_borderBottom = s.m_borderBottom;

		if (s.m_borderRight != null)
			m_borderRight = s.m_borderRight;
		
		if (s.m_bold != null)
			m_bold = s.m_bold;
		
		if (s.m_underline != null)
			m_underline = s.m_underline;
		
		if (s.m_italic != null)
			m_italic = s.m_italic;
		
		if (s.m_monospace != null)
			m_monospace = s.m_monospace;
		
		if (s.m_halignment != null)
			m_halignment = s.m_halignment;
		
		if (s.m_valignment != null)
			m_valignment = s.m_valignment;
	}

	public boolean isPreserveRatio() {
		return m_preserveRatio;
	}

	public void setPreserveRatio(boolean preserveRatio) {
		m_preserveRatio = preserveRatio;
	}

	public void setName(String nm) {
		m_name = nm;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * One side of a cell border: thickness in document pixels, line type and decoded color.
	 */
	public static class Border {

		private double m_thickness;

		private BorderType m_type;

		private Color m_c;

		public Border(String thickness, String type, String color) {
			// The thickness string is read in millimetres and converted. A malformed number throws
			// NumberFormatException.
			m_thickness = BML2PDF.convertMmToDocPix((float) Double
					.parseDouble(thickness));
			// Enum lookup is case-sensitive, so only solid, dashed or dotted are accepted; any
			// other value throws IllegalArgumentException.
			m_type = BorderType.valueOf(type);
			m_c = new DeviceRgb(java.awt.Color.decode(color));
		}

		public Border(double thickness, BorderType type, String color) {
			// Unlike the string constructor, the thickness here is stored as given, with no
			// millimetre conversion.
			m_thickness = thickness;
			m_type = type;
			m_c = new DeviceRgb(java.awt.Color.decode(color));
		}

		public double getThickness() {
			return m_thickness;
		}

		public BorderType getType() {
			return m_type;
		}

		public Color getColor() {
			return m_c;
		}

	}

	public enum BorderType {
		solid, dashed, dotted;
	}

	public boolean hasFgColorFromStyle() {
		return m_hasFgColorFromStyle;
	}
	
	public boolean hasBgColorFromStyle() {
		return m_hasBgColorFromStyle;
	}
}
