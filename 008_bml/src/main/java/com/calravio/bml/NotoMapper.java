package com.calravio.bml;

import com.itextpdf.io.font.otf.Glyph;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.font.FontSelectorStrategy;
import com.itextpdf.layout.font.FontSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Autoloads Noto Fonts as needed.
 *
 * Each Noto font only covers the characters of a particular script and some other characters.
 * So this class decides what font to use depending on the text.
 */
public class NotoMapper extends FontProvider
{
	private File m_directory;
	private boolean m_debug = false;
	private ArrayList m_debugLines = new ArrayList();
	private PdfFont m_latinFont;
	private PdfFont m_monospaceLatinFont;
	private HashMap<String, PdfFont> m_fonts = new HashMap<String, PdfFont>();
	/**
	 * Placeholder shared by every run. Only the count matters: one per character sizes the run.
	 */
	public static final Glyph DUMMY = new Glyph(-1, -1, new char[] {'a'});
	private PdfFont m_arialUni;

	/**
	 * By default load the Latin Font.
	 *
	 * @param directory the directory with the fonts
	 * @param debug on debug or not
	 */
	public NotoMapper(File directory, boolean debug)
	{
		m_directory = directory;
		m_debug = debug;

		File file = new File(m_directory, getNotoFileName("LATIN"));
		try
		{
			// Most text uses the Latin font, so the constructor fails if it cannot be loaded.
			m_latinFont = createFont(file);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Cannot load the Latin font " + file, e);
		}
	}

	private PdfFont createFont(File file) throws IOException
	{
		if (m_debug)
		{
			m_debugLines.add("About to load font: " + file.getName());
			m_debugLines.add("free memory before load: " + (Runtime.getRuntime().freeMemory()/1048576) + "m");
		}

		PdfFont font = PdfFontFactory.createFont(file.getAbsolutePath(), "Identity-H", false);

		if (m_debug)
		{
			m_debugLines.add("free memory after load: " + (Runtime.getRuntime().freeMemory()/1048576) + "m");
		}

		return font;
	}

	public List<String> getDebugLines()
	{
		return m_debugLines;
	}

	/**
	 * Picks the font for the next run of text that is in a single script. The run is put in m_txt and
	 * the rest of the text stays in m_remainderTxt. An existing font is reused if already loaded.
	 *
	 * @param currentFont the current font we're using, this method will change this one
	 */
	public void next(CurrentFont currentFont)
	{
		// Empty or null remaining text gives an empty run with the Latin font.
		if (currentFont.m_remainderTxt == null || currentFont.m_remainderTxt.isEmpty())
		{
			currentFont.m_txt = "";
			currentFont.m_font = m_latinFont;
			return;
		}

		int i = 0;
		String block = getUnicodeBlock(currentFont.m_remainderTxt.charAt(i));
		String nextBlock = null;

		// Stops at the first character whose block differs from that of the first character.
		while (i < currentFont.m_remainderTxt.length()-1)
		{
			i++;
			nextBlock = getUnicodeBlock(currentFont.m_remainderTxt.charAt(i));

			if (!block.equals(nextBlock))
				break;
		}

		// Example: "ab한" gives run "ab", then run "한" on the next call, while "abc" gives run
		// "abc". The index is bumped only when the last character belongs to the run or the text
		// is a single character.
		if (i == currentFont.m_remainderTxt.length()-1)
		{
			if (block.equals(nextBlock))
				i++;
			else if (nextBlock == null)
			{
				// we only want a single character
				i++;
			}
		}

		currentFont.m_txt = currentFont.m_remainderTxt.substring(0, i);

		currentFont.m_remainderTxt = currentFont.m_remainderTxt.substring(i);

		// get the font, for the monospace or default Latin

		if (block.equals("LATIN"))
		{
			setLatinFont(currentFont);
		}
		else
		{
			File file = new File(m_directory, getNotoFileName(block));

			if (!file.exists())
			{
				setLatinFont(currentFont);
			}
			else
			{
				try
				{
					// Fonts are cached by file path, so blocks that map to the same file share one
					// font.
					currentFont.m_font = m_fonts.get(file.getAbsolutePath());

					if (currentFont.m_font == null)
					{
						currentFont.m_font = createFont(file);
						m_fonts.put(file.getAbsolutePath(), currentFont.m_font);
					}
				}
				catch (Exception e)
				{
					setLatinFont(currentFont);
					// A failed load caches the Latin font chosen here, so that file is not
					// retried.
					m_fonts.put(file.getAbsolutePath(), currentFont.m_font);
				}
			}
		}
	}

	private void setLatinFont(CurrentFont currentFont)
	{
		// The monospace font is loaded once. On failure the regular Latin font takes its place for
		// good.
		if (currentFont.m_monospace && m_monospaceLatinFont == null)
		{
			try
			{
				m_monospaceLatinFont = createFont(new File(m_directory, getNotoFileName("Mono", "ttf")));
			}
			catch (Exception e)
			{
				// if there's a problem, just use the default one.
				m_monospaceLatinFont = m_latinFont;
			}
		}

		currentFont.m_font = currentFont.m_monospace ? m_monospaceLatinFont : m_latinFont;
	}

	/**
	 * Get the file name of the Noto font.
	 *
	 * @param block the block name
	 * @return the file name
	 */
	private String getNotoFileName(String block)
	{
		if (block.equals("LATIN"))
			return getNotoFileName("", "ttf");
		if (block.equals("KOREAN"))
			return getNotoFileName("CJKkr", "otf");
		if (block.equals("JAPANESE"))
			return getNotoFileName("CJKjp", "otf");
		if (block.equals("CHINESE"))
			return getNotoFileName("CJKsc", "otf");

		// the rest should start with a capital too.
		return getNotoFileName(block.toString().substring(0, 1) + block.toString().toLowerCase().substring(1), "ttf");
	}

	/**
	 * Get the unicode block for the given character.
	 *
	 * @param ch the character
	 * @return the unicode block
	 */
	private String getUnicodeBlock(char ch)
	{
		Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);

		// Order matters because the first match wins. For example, LATIN_1_SUPPLEMENT maps to
		// LATIN, and Hiragana is caught before the CJK check.
		// A character in no assigned block goes with Latin, the default.
		if (block == null || block.toString().contains("LATIN"))
			return "LATIN";
		if (block.toString().contains("HANGUL"))
			return "KOREAN";
		if (block.toString().contains("ARABIC"))
			return "ARABIC";
		if (block == Character.UnicodeBlock.HIRAGANA)
			return "JAPANESE";
		if (block == Character.UnicodeBlock.KATAKANA)
			return "JAPANESE";
		if (block.toString().contains("CJK") ||
			block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
			block == Character.UnicodeBlock.NUMBER_FORMS)
			return "CHINESE";
		if (block == Character.UnicodeBlock.ENCLOSED_ALPHANUMERICS ||
			block == Character.UnicodeBlock.ALPHABETIC_PRESENTATION_FORMS)
			return "SYMBOLS";

		// Other blocks use the name up to the first underscore, so CYRILLIC_SUPPLEMENTARY becomes
		// CYRILLIC.
		String name = block.toString();
		int index = name.indexOf('_');
		if (index != -1)
			name = name.substring(0, index);

		return name;
	}

	/**
	 * Get the file name of the Noto font for the given block plus type, e.g. NotoSans-Regular.ttf.
	 *
	 * @param block the block name
	 * @param type the file extension, ttf or otf
	 * @return the file name
	 */
	private String getNotoFileName(String block, String type)
	{
		return "NotoSans" + block + "-Regular." + type;
	}

	/**
	 * Get a strategy. The strategy to find the best font for a glyph is in this provider.
	 */
	@Override
	public FontSelectorStrategy getStrategy(String text, List<String> fonts)
	{
		// Runs use the monospace Latin font when the fonts list holds "Mono".
		return new NotoFontSelectorStrategy(text, this, null, fonts.contains("Mono"));
	}

	public static class CurrentFont
	{
		public PdfFont m_font;
		public String m_txt;
		public String m_remainderTxt;
		public boolean m_monospace;
	}

	/**
	 * Autoloads the Noto Fonts as needed.
	 */
	public class NotoFontSelectorStrategy extends FontSelectorStrategy
	{
		private CurrentFont m_current = new CurrentFont();

		protected NotoFontSelectorStrategy(String text, FontProvider fontProvider, FontSet fontSet, boolean monospace)
		{
			super(text, fontProvider, fontSet);
			m_current.m_remainderTxt = text;
			m_current.m_monospace = monospace;
		}

		@Override
		public PdfFont getCurrentFont()
		{
			return m_current.m_font;
		}

		/**
		 * Load the Noto Fonts for the next run of text.
		 *
		 * @return a list of dummy glyphs, one per character of the run
		 */
		@Override
		public List<Glyph> nextGlyphs()
		{
			// Each call consumes one single-script run from the remaining text.
			next(m_current);

			ArrayList<Glyph> al = new ArrayList<Glyph>();

			// return an array of glyphs that are the correct size

			for (int i = 0; i < m_current.m_txt.length(); i++)
				al.add(DUMMY);

			return al;
		}
	}

	/**
	 * Uses one font for the whole text. The first nextGlyphs call returns every character, and
	 * later calls return none.
	 */
	public class ArialUniFontSelectorStrategy extends FontSelectorStrategy
	{
		private String m_txt;

		protected ArialUniFontSelectorStrategy(String text, FontProvider fontProvider, FontSet fontSet)
		{
			super(text, fontProvider, fontSet);
			m_txt = text;

			// The font is shared by the mapper and loaded only once. A failed load leaves it null.
			if (m_arialUni == null)
			{
				try
				{
					m_arialUni = createFont(new File("c:/windows/fonts/arialuni.ttf"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public PdfFont getCurrentFont()
		{
			return m_arialUni;
		}

		@Override
		public List<Glyph> nextGlyphs()
		{
			ArrayList<Glyph> al = new ArrayList<Glyph>();

			for (int i = 0; i < m_txt.length(); i++)
				al.add(DUMMY);

			m_txt = "";

			return al;
		}
	}
}
