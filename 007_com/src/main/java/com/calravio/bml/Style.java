/*
 * Holds the formatting of one element: colours, line and border settings, height, font flags,
 * alignments, exact position data, a preserve-ratio flag and a name. Each colour setter keeps the
 * hex string and an iText DeviceRgb parsed from it by java.awt.Color.decode, so a bad string
 * throws there and null clears both. Optional settings are boxed and stay null until set. That
 * lets merge overlay another style field by field, taking only what the other style sets, while
 * copy duplicates every value except the tag. Two flags record whether the foreground or
 * background colour arrived through a merge marked as coming from a style.
 */
package com.calravio.bml;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;

public class Style 
{
	/**
	 * Border's string constructor matches these names exactly, so only the lowercase words solid,
	 * dashed and dotted parse.
	 */
	public static enum BorderType
	{
		solid,
		dashed,
		dotted
	}
	
	public static class Border
	{
		private double m_thickness;
		private BorderType m_type;
		private Color m_c;
		
		/**
		 * Parses one border from text: the thickness as a number converted by
		 * BML2PDF.convertMmToDocPix, the type by exact enum name and the colour by Color.decode. A
		 * bad number, name or colour throws.
		 */
		public Border(String thickness,String type,String color)
		{
			m_thickness = BML2PDF.convertMmToDocPix((float) Double.parseDouble(thickness));
			
			m_type = BorderType.valueOf(type);
			m_c = new DeviceRgb(java.awt.Color.decode(color));
		}
		/**
		 * Stores the thickness as given, with no conversion, unlike the string constructor.
		 */
		public Border(double thickness,BorderType type,String color)
		{
			m_thickness = thickness;
			m_type = type;
			m_c = new DeviceRgb(java.awt.Color.decode(color));
		}
		public double getThickness()
		{
			return m_thickness;
		}
		public BorderType getType()
		{
			return m_type;
		}
		public Color getColor()
		{
			return m_c;
		}
	}
	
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
	 * Raised by merge and cleared by a direct setForegroundColor or setBackgroundColor call.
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
	/**
	 * Left null until set so merge can tell an unset value from a set one; the getters read an
	 * unset thickness as 0 and an unset height as 1.
	 */
	private Double m_thickness;
	
	private Border m_borderTop;
	private Border m_borderLeft;
	private Border m_borderBottom;
	private Border m_borderRight;
	
	private Integer m_height;
	
	/**
	 * Boxed so that null means not set: merge then leaves the target alone, while an explicit
	 * false can still override a true.
	 */
	private Boolean m_bold;
	private Boolean m_italic;
	private Boolean m_underline;
	private Boolean m_monospace;
	private Integer m_halignment;
	private Integer m_valignment;
	
	private ExactPosData m_exactPosData;
	private boolean m_preserveRatio = true;
	private String m_tag;
	
	/**
	 * Example: "#FF0000" gives red. A direct set clears the style-origin flag, so only merge can
	 * raise it again.
	 */
	public void setForegroundColor(String fgColor)
	{
		m_fgColor = fgColor;
		m_fgC = fgColor == null ? null : new DeviceRgb(java.awt.Color.decode(fgColor));
		m_hasFgColorFromStyle = false;
	}
	
	public void setTag(String tag)
	{
		m_tag = tag;
	}

	public String getForegroundColor()
	{
		return m_fgColor;
	}
	
	public void setBackgroundColor(String bgColor)
	{
		m_bgColor = bgColor;
		m_bgC = bgColor == null ? null : new DeviceRgb(java.awt.Color.decode(bgColor));
		m_hasBgColorFromStyle = false;
	}
	
	public String getBackgroundColor()
	{
		return m_bgColor;
	}
	
	public void setLineForegroundColor(String fgColor)
	{
		m_lineFgColor = fgColor;
		m_lineFgC = fgColor == null ? null : new DeviceRgb(java.awt.Color.decode(fgColor));
	}
	
	public String getLineForegroundColor()
	{
		return m_lineFgColor;
	}
	
	public void setLineBackgroundColor(String bgColor)
	{
		m_lineBgColor = bgColor;
		m_lineBgC = bgColor == null ? null : new DeviceRgb(java.awt.Color.decode(bgColor));
	}
	
	public String getLineBackgroundColor()
	{
		return m_lineBgColor;
	}
	
	public void setBackgroundColor1(String bgColor)
	{
		m_bgColor1 = bgColor;
		m_bgC1 = bgColor == null ? null : new DeviceRgb(java.awt.Color.decode(bgColor));
	}
	
	public String getBackgroundColor1()
	{
		return m_bgColor1;
	}
	
	public void setBackgroundColor2(String bgColor)
	{
		m_bgColor2 = bgColor;
		m_bgC2 = bgColor == null ? null : new DeviceRgb(java.awt.Color.decode(bgColor));
	}
	
	public String getBackgroundColor2()
	{
		return m_bgColor2;
	}
	
	public void setBackgroundColor3(String bgColor)
	{
		m_bgColor3 = bgColor;
		m_bgC3 = bgColor == null ? null : new DeviceRgb(java.awt.Color.decode(bgColor));
	}
	
	public String getBackgroundColor3()
	{
		return m_bgColor3;
	}
	
	public void setBackgroundColor4(String bgColor)
	{
		m_bgColor4 = bgColor;
		m_bgC4 = bgColor == null ? null : new DeviceRgb(java.awt.Color.decode(bgColor));
	}
	
	public String getBackgroundColor4()
	{
		return m_bgColor4;
	}
	
	/**
	 * Only the five background strings count; the line colours are not checked.
	 */
	public boolean hasBgColor()
	{
		return  m_bgColor != null || 
				m_bgColor1 != null || 
				m_bgColor2 != null || 
				m_bgColor3 != null || 
				m_bgColor4 != null;
	}
	
	public void setThickness(double thickness)
	{
		m_thickness = thickness;
	}
	
	public double getThickness()
	{
		if(m_thickness == null)
			return 0;
		
		return m_thickness;
	}
	
	public void setHeight(int height)
	{
		m_height = height;
	}
	
	public int getHeight()
	{
		if(m_height == null)
			return 1;
		
		return m_height;
	}
	
	public void setLineStyle(BorderType type)
	{
		m_lineType = type;
	}
	
	public BorderType getLineStyle()
	{
		return m_lineType;
	}
	
	public com.itextpdf.kernel.colors.Color getFgColor()
	{
		return m_fgC;
	}
	
	public com.itextpdf.kernel.colors.Color getBgColor()
	{
		return m_bgC;
	}
	
	public com.itextpdf.kernel.colors.Color getLineFgColor()
	{
		return m_lineFgC;
	}
	
	public com.itextpdf.kernel.colors.Color getLineBgColor()
	{
		return m_lineBgC;
	}
	
	public com.itextpdf.kernel.colors.Color getBgColor1()
	{
		return m_bgC1;
	}
	
	public com.itextpdf.kernel.colors.Color getBgColor2()
	{
		return m_bgC2;
	}
	
	public com.itextpdf.kernel.colors.Color getBgColor3()
	{
		return m_bgC3;
	}
	
	public com.itextpdf.kernel.colors.Color getBgColor4()
	{
		return m_bgC4;
	}
	
	/**
	 * Sets all four sides, including to null, which clears them. The single-side setters below
	 * ignore null instead, so a missing side keeps its previous border.
	 */
	public void setBorder(Border b)
	{
		m_borderTop = b;
		
		m_borderLeft = b;
		m_borderRight = b;
		m_borderBottom = b;
	}
	
	public void setBorderTop(Border b)
	{
		if(b!=null)
			m_borderTop = b;
	}
	
	public void setBorderLeft(Border b)
	{
		if(b!=null)
			m_borderLeft  = b;
	}
	
	public void setBorderRight(Border b)
	{
		if(b!=null)
			m_borderRight = b;
	}
	
	public void setBorderBottom(Border b)
	{
		if(b!=null)
			m_borderBottom = b;
	}
	
	public Border getBorderLeft()
	{
		return m_borderLeft;
	}
	
	public Border getBorderRight()
	{
		return m_borderRight;
	}
	
	public Border getBorderTop()
	{
		return m_borderTop;
	}
	
	public Border getBorderBottom()
	{
		return m_borderBottom;
	}
	
	/**
	 * Expects a space-separated thickness, type and colour, e.g. "0.5 solid #000000". Null, or
	 * fewer than three tokens, gives null, and tokens past the third are ignored.
	 */
	public static Border createBorder(String value)
	{
		if(value == null)
			return null;
		
		String[] values = value.split(" ");
		if(values.length < 3)
			return null;

		return new Border(values[0], values[1], values[2]);
	}
	
	public void setBold(boolean bold)
	{
		m_bold = new Boolean(bold);
	}
	
	public Boolean getBold()
	{
		return m_bold;
	}
	
	public void setItalic(boolean italic)
	{
		m_italic = new Boolean(italic);
	}
	
	public Boolean getItalic()
	{
		return m_italic;
	}
	
	public void setUnderline(boolean underline)
	{
		m_underline = new Boolean(underline);
	}
	
	public Boolean getUnderline()
	{
		return m_underline;
	}
	
	public void setMonospace(boolean mono)
	{
		m_monospace = new Boolean(mono);
	}
	
	public Boolean getMonospace()
	{
		return m_monospace;
	}
	
	public void setHAlign(int halign)
	{
		m_halignment = new Integer(halign);
	}
	
	public Integer getHAlign()
	{
		return m_halignment;
	}
	
	public void setVAlign(int valign)
	{
		m_valignment = new Integer(valign);
	}
	
	public Integer getVAlign()
	{
		return m_valignment;
	}
	
	public void setExactPosData(ExactPosData data)
	{
		m_exactPosData = data;
	}
	
	public ExactPosData getExactPosData()
	{
		return m_exactPosData;
	}
	
	/**
	 * Shallow: colours, borders and exact position data are shared by reference. The tag is not
	 * copied, so the copy's tag is null.
	 */
	public Style copy()
	{
		Style copy = new Style();
		copy.m_fgColor = m_fgColor;
		copy.m_bgColor = m_bgColor;
		copy.m_lineFgColor = m_lineFgColor;
		copy.m_lineBgColor = m_lineBgColor;
		copy.m_bgColor1 = m_bgColor1;
		copy.m_bgColor2 = m_bgColor2;
		copy.m_bgColor3 = m_bgColor3;
		copy.m_bgColor4 = m_bgColor4;
		
		copy.m_fgC = m_fgC;
		copy.m_bgC = m_bgC;
		copy.m_lineFgC = m_lineFgC;
		copy.m_lineBgC = m_lineBgC;
		copy.m_bgC1 = m_bgC1;
		copy.m_bgC2 = m_bgC2;
		copy.m_bgC3 = m_bgC3;
		copy.m_bgC4 = m_bgC4;	
		
		copy.m_lineType = m_lineType;
		copy.m_thickness = m_thickness;
		
		copy.m_borderTop = m_borderTop;
		copy.m_borderLeft = m_borderLeft;
		copy.m_borderBottom = m_borderBottom;
		copy.m_borderRight = m_borderRight;
		
		copy.m_height = m_height;
		
		copy.m_bold = m_bold;
		copy.m_underline = m_underline;
		copy.m_italic = m_italic;
		copy.m_monospace = m_monospace;
		
		copy.m_halignment = m_halignment;
		copy.m_valignment = m_valignment;
		
		copy.m_exactPosData = m_exactPosData;
		
		copy.m_preserveRatio = m_preserveRatio;
		
		copy.m_name = m_name;
		
		copy.m_hasBgColorFromStyle = m_hasBgColorFromStyle;
		copy.m_hasFgColorFromStyle = m_hasFgColorFromStyle;
		
		return copy;
	}
	
	/**
	 * Overlays this style with each field the other style has set, so the other style wins
	 * wherever its value is not null. For example, an other bold of false overrides this bold of
	 * true, while an other bold of null keeps it. Name, tag, exact position data and
	 * preserve-ratio are not touched, and a null style changes nothing.
	 */
	public void merge(Style style,boolean fromStyle)
	{
		if(style == null)
			return;
		
		if(style.m_fgColor != null)
		{
			m_fgColor = style.m_fgColor;
			// The flag is raised when this merge comes from a style or when the source already had
			// it. For example, merging with fromStyle false a colour that earlier arrived from a
			// style keeps the flag true.
			m_hasFgColorFromStyle = fromStyle || style.m_hasFgColorFromStyle;
		}
		if(style.m_bgColor != null)
		{
			m_bgColor = style.m_bgColor;
			m_hasBgColorFromStyle = fromStyle || style.m_hasBgColorFromStyle;
		}
		if(style.m_lineFgColor != null)
			m_lineFgColor = style.m_lineFgColor;
		if(style.m_lineBgColor != null)
			m_lineBgColor = style.m_lineBgColor;
		if(style.m_bgColor1 != null)
			m_bgColor1 = style.m_bgColor1;
		if(style.m_bgColor2 != null)
			m_bgColor2 = style.m_bgColor2;
		if(style.m_bgColor3 != null)
			m_bgColor3 = style.m_bgColor3;
		if(style.m_bgColor4 != null)
			m_bgColor4 = style.m_bgColor4;
		
		// Parsed colours are merged separately from their strings; the setters set both together,
		// so they stay paired when the source was built through those setters.
		if(style.m_fgC != null)
			m_fgC = style.m_fgC;
		if(style.m_lineBgC != null)
			m_lineBgC = style.m_lineBgC;
		if(style.m_lineFgC != null)
			m_lineFgC = style.m_lineFgC;
		if(style.m_bgC != null)
			m_bgC = style.m_bgC;
		if(style.m_bgC1 != null)
			m_bgC1 = style.m_bgC1;
		if(style.m_bgC2 != null)
			m_bgC2 = style.m_bgC2;
		if(style.m_bgC3 != null)
			m_bgC3 = style.m_bgC3;
		if(style.m_bgC4 != null)
			m_bgC4 = style.m_bgC4;
		
		if(style.m_lineType != null)
			m_lineType = style.m_lineType;
		if(style.m_thickness != null)
			m_thickness = style.m_thickness;
		if(style.m_height != null)
			m_height = style.m_height;
		
		if(style.m_borderTop != null)
			m_borderTop = style.m_borderTop;
		if(style.m_borderLeft != null)
			m_borderLeft= style.m_borderLeft;
		if(style.m_borderBottom != null)
			m_borderBottom = style.m_borderBottom;
		if(style.m_borderRight != null)
			m_borderRight = style.m_borderRight;
		if(style.m_bold != null)
			m_bold = style.m_bold;
		if(style.m_underline != null)
			m_underline = style.m_underline;
		if(style.m_italic != null)
			m_italic = style.m_italic;
		if(style.m_monospace != null)
			m_monospace =  style.m_monospace;
		if(style.m_halignment != null)
			m_halignment = style.m_halignment;
		if(style.m_valignment != null)
			m_valignment = style.m_valignment;
	}
	public boolean isPreserveRatio()
	{
		return m_preserveRatio;
	}
	
	public void setPreserveRatio(boolean preserveRatio)
	{
		m_preserveRatio  = preserveRatio;
	}
	
	public void setName(String name)
	{
		m_name = name;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public boolean hasFgColorFromStyle()
	{
		return m_hasFgColorFromStyle;
	}
	
	public boolean hasBgColorFromStyle()
	{
		return m_hasBgColorFromStyle;
	}
}
