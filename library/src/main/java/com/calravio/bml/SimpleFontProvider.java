/*
 * A font provider bound to one font. Its strategy ignores the requested families and
 * characteristics and always reports that font as current. On every nextGlyphs call it returns one
 * NotoMapper.DUMMY glyph for each character of the text it was created with.
 */
package com.calravio.bml;

import com.itextpdf.io.font.otf.Glyph;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.font.FontCharacteristics;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.font.FontSelectorStrategy;
import com.itextpdf.layout.font.FontSet;

import java.util.ArrayList;
import java.util.List;

public class SimpleFontProvider extends FontProvider
{
	/**
	 * An inner class so it can read the provider's m_font; the text given at creation is never
	 * shortened.
	 */
	private class Strategy extends FontSelectorStrategy
	{
		private String m_text;
		public Strategy(String text,FontProvider provider,FontSet tempFonts) 
		{
			super(text, provider, tempFonts);
			m_text = text;
		}

		@Override
		public PdfFont getCurrentFont() 
		{
			return m_font;
		}

		@Override
		public List<Glyph> nextGlyphs() 
		{
	        ArrayList<Glyph> glyphs = new ArrayList<>();
	        
	        for(int i=0;i<m_text.length();i++)
	        	glyphs.add(NotoMapper.DUMMY);
	        
	        return glyphs;
		}
	}
	
	private PdfFont m_font;
	
	public SimpleFontProvider(PdfFont font)
	{
		m_font = font;
	}
	
	@Override
	public FontSelectorStrategy getStrategy(String text, List<String> fontFamilies, FontCharacteristics fc)
	{
		return new Strategy(text,this,null);
	}
}
