/*
 * Splits text into runs for iText layout, each run drawn with the main font or with one font
 * picked by the fallback provider. Each nextGlyphs call consumes the longest leading run, stores
 * its font for getCurrentFont, and returns one placeholder glyph per consumed character, so
 * callers learn only the run's length.
 */
package com.calravio.bml;

import com.itextpdf.io.font.otf.Glyph;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.font.FontSelectorStrategy;
import com.itextpdf.layout.font.FontSet;

import java.util.ArrayList;
import java.util.List;

/*
 * Font provider that uses the given font and falls back to another provider for characters the font lacks.
 */
public class FallbackFontProvider extends FontProvider
{
	private PdfFont m_font;
	private FontProvider m_fallback;
	
	public FallbackFontProvider(final PdfFont font, final FontProvider fallback)
	{
		m_font = font;
		m_fallback = fallback;
	}

	@Override
	public FontSelectorStrategy getStrategy(String text, List<String> fontFamilies)
	{
		// The requested font families are ignored; each call returns a fresh strategy over the
		// whole text.
		return new FallbackStrategy(text, this, null);
	}
	
	/*
	 * Splits the text into runs that are rendered either with the main font or with a single fallback font.
	 */
	private class FallbackStrategy extends FontSelectorStrategy
	{
		/**
		 * Loses one character per consumed character; once empty, nextGlyphs returns an empty
		 * list.
		 */
		private String m_remainingText;
		private PdfFont m_currentFont;
		
		public FallbackStrategy(String text, FontProvider fontProvider, FontSet additionalFonts)
		{
			super(text, fontProvider, additionalFonts);
			m_remainingText = text;
		}
		
		@Override
		public PdfFont getCurrentFont()
		{
			return m_currentFont;
		}
		
		@Override
		public List<Glyph> nextGlyphs()
		{
			int glyphsCount = 1;

			final List<Glyph> glyphs = new ArrayList<>();
			if (m_remainingText.length() == 0)
			{
				return glyphs;
			}

			char next = m_remainingText.charAt(0);
			// The first character decides the run's mode and is always consumed, so a call on
			// non-empty text returns at least one glyph.
			boolean fallback = !m_font.containsGlyph(next);
			m_remainingText = m_remainingText.substring(1);

			PdfFont currentFont = null;
			if (fallback)
			{
				// Runs the fallback strategy on this single character to learn which font it
				// picks.
				FontSelectorStrategy strategy = m_fallback.getStrategy("" + next, PDFTextWrap.EMPTY);
				strategy.nextGlyphs();
				currentFont = strategy.getCurrentFont();
			}
			
			while (m_remainingText.length() > 0)
			{
				next = m_remainingText.charAt(0);
				// For example, if the main font covers x and y but not Z, "xyZ" gives a run of 2
				// in the main font, then a run of 1 in the fallback font.
				if (!fallback && m_font.containsGlyph(next))
				{
					m_remainingText = m_remainingText.substring(1);
					++glyphsCount;
				}
				else if (fallback && m_font.containsGlyph(next))
				{
					break;
				}
				else if (!fallback)
				{
					break;
				}
				else
				{
					FontSelectorStrategy strategy = m_fallback.getStrategy("" + next, PDFTextWrap.EMPTY);
					strategy.nextGlyphs();
					// If the first character got no fallback font, the next one's font is adopted.
					if (currentFont == null)
					{
						currentFont = strategy.getCurrentFont();
						m_remainingText = m_remainingText.substring(1);
						++glyphsCount;
					}
					else if (currentFont == strategy.getCurrentFont())
					{
						m_remainingText = m_remainingText.substring(1);
						++glyphsCount;
					}
					else
					{
						break;
					}
				}
			}

			if (fallback)
			{
				m_currentFont = currentFont;
			}
			else
			{
				m_currentFont = m_font;
			}

			// placeholder glyphs, only the count matters
			for (int i = 0; i < glyphsCount; i++)
			{
				glyphs.add(NotoMapper.DUMMY);
			}
			return glyphs;
		}
		
	}
}
