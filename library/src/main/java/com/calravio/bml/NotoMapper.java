/*
 * Splits text into runs of characters that share a Unicode script group and picks a Noto font file
 * for each run, so that iText layout can render mixed scripts. getStrategy creates a
 * NotoFontSelectorStrategy; each nextGlyphs call runs next, which cuts the leading run off the
 * remaining text and sets the font that getCurrentFont then returns. Loaded fonts are cached by
 * path and shared by all strategies. Running counts of Korean, Japanese and Chinese characters,
 * plus the report language, decide which font a CJK ideograph gets; reset clears both.
 */
package com.calravio.bml;

import com.itextpdf.io.font.PdfEncodings;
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

public class NotoMapper extends FontProvider {

 /**
  * Holds one strategy's state between next calls: the run just cut off, its font, the text still
  * to split, and whether Latin runs use the monospace font.
  */
 public static class CurrentFont {
   public PdfFont m_font;
   public String m_txt;
   public String m_remainderTxt;
   public boolean m_monospace;
 }

 public class NotoFontSelectorStrategy extends FontSelectorStrategy {

   private CurrentFont m_current = new CurrentFont();
  
 	protected NotoFontSelectorStrategy(String text, FontProvider fontProvider, FontSet builtinFonts,
     boolean monospace) {
 	  
 	  super(text, fontProvider, builtinFonts);

 	  m_current.m_remainderTxt = text;
 	  m_current.m_monospace = monospace;
 	}

 	public PdfFont getCurrentFont() {
     return m_current.m_font;
   }

  /**
   * Returns one placeholder glyph per character of the run, so layout uses exactly that many
   * characters with the font getCurrentFont returns.
   */
  @Override
   public List<Glyph> nextGlyphs() {
     next(m_current);
     List<Glyph> gl = new ArrayList<Glyph>();
     for (int i = 0; i < m_current.m_txt.length(); i++) {
       gl.add(DUMMY);
     }
     return gl;
   }
  }
 
 public class ArialUniFontSelectorStrategy extends FontSelectorStrategy {
   
   private String m_txt;
   
   protected ArialUniFontSelectorStrategy(String text, FontProvider fontProvider, FontSet builtinFonts) {
     super(text, fontProvider, builtinFonts);
     m_txt = text;
     
     // The font is loaded once and shared; if loading fails the stack trace is printed and
     // getCurrentFont returns null.
     if (null == m_arialUni) {
       try {
         m_arialUni = createFont(new File("c:/windows/fonts/arialuni.ttf"));
       }
       catch (Exception e) {
         e.printStackTrace();
       }
     }
     
   }

  @Override
  public PdfFont getCurrentFont() {
    return m_arialUni;
  }

  @Override
  public List<Glyph> nextGlyphs() {
    List<Glyph> gl = new ArrayList<Glyph>();
    for (int i = 0; i < m_txt.length(); i++) {
      gl.add(DUMMY);
    }
    // Empties the text, so the first call returns the whole text as one run and later calls return
    // an empty list.
    m_txt = "";
    return gl;
  }
  
 }
  public NotoMapper(File directory, boolean debug) {
   m_directory = directory;
   m_debug = debug;
   
   // preload latin font; most stuff will use this
   File file = new File(m_directory, getNotoFileName("LATIN"));
   try {
    // Only the Latin font is required; a failure here stops construction, while other scripts fall
    // back to Latin when their files are missing.
    m_latinFont = createFont(file);
  }
  catch (Exception e) {
    throw new RuntimeException("Cannot load the Latin font " + file, e);
  }
}

  public void reset() {
    m_koreanCount = 0;
    m_japaneseCount = 0;
    m_chineseCount = 0;
    m_reportLang = "2";
  }
  
  public void setReportLanguage(String reportLang) {
    if (null == reportLang)
      reportLang = "2";
    m_reportLang = reportLang;
  }
  
  private PdfFont createFont(File f) throws IOException {
    
    if (m_debug) {
      m_debugLines.add("About to load font: " + f.getName());    
      m_debugLines.add("free memory before load: " + Runtime.getRuntime().freeMemory() / 1048576L + "m");
    }
    // The path goes through FileCache first, and the font is loaded from the local file it
    // returns.
    f = FileCache.getInstance().getLocalFile(f.getAbsolutePath());
  	// Loaded with Identity-H encoding and embedding off.
  	PdfFont font = PdfFontFactory.createFont(f.getAbsolutePath(), PdfEncodings.IDENTITY_H, false);
  	if (m_debug)
  	  m_debugLines.add("free memory after load: " + Runtime.getRuntime().freeMemory() / 1048576L + "m");
  	return font;
  }
  
  public List<String> getDebugLines() {
    return m_debugLines;
  }
    
  public void next(CurrentFont current) {

    // return next chunk with same unicode block and get font for that block
    String block;
    String block2 = null;

    // An empty remainder yields an empty run with the Latin font.
    if (null == current.m_remainderTxt || current.m_remainderTxt.isEmpty()) {
      current.m_txt = "";
      current.m_font = m_latinFont;
      return;
    }

    int i = 0;
    char c = current.m_remainderTxt.charAt(i);
    block = getUnicodeBlock(c);
    // Scans forward until a character's group differs, so i ends at the first character of the
    // next run or at the last index.
    while (i < current.m_remainderTxt.length()-1) {
      i++;
      c = current.m_remainderTxt.charAt(i);
      block2 = getUnicodeBlock(c);
      if (!block.equals(block2)) {
        break;
      }
    }

    // At the last index, i is moved past the end only if that character joins the run, or if the
    // loop never ran (one-character text). Example: "ab" gives i=2 and run "ab"; "aあ" stops at i=1
    // and gives run "a", leaving "あ".
    if (i == current.m_remainderTxt.length()-1) {
      if (block.equals(block2)) {    // if reached end then add 1
        i++;
      }
      else if (null == block2) {
        i++;
      }
    }
    
    current.m_txt = current.m_remainderTxt.substring(0, i);
    current.m_remainderTxt = current.m_remainderTxt.substring(i);
    
    if (block.equals("LATIN")) {
      
      setLatinFont(current);
      return;
    }
    
    File file = new File(m_directory, getNotoFileName(block));
    
    if (!file.exists()) {
      setLatinFont(current);
      return;
    }
    
    try {
      current.m_font = m_fonts.get(file.getAbsolutePath());
      if (null == current.m_font) {
        current.m_font = createFont(file);
        m_fonts.put(file.getAbsolutePath(), current.m_font);
      }
    }
    catch (Exception e) {
      setLatinFont(current);
      // The Latin fallback is cached under the failed path, so that file is not loaded again.
      m_fonts.put(file.getAbsolutePath(), current.m_font);
    }
  }
  
  private void setLatinFont(CurrentFont current) {
    
    // The monospace font is loaded on first use; if that fails, the regular Latin font is stored
    // instead, so the load is tried only once.
    if (current.m_monospace && null == m_monospaceLatinFont) {
      try {
        m_monospaceLatinFont = createFont(new File(m_directory, getNotoFileName("Mono", "ttf")));
      }
      catch (Exception e) {
        m_monospaceLatinFont = m_latinFont;
      }
    }
    current.m_font = current.m_monospace ? m_monospaceLatinFont : m_latinFont;
  }
  
  private String getNotoFileName(String block) {
    if (block.equals("LATIN"))
      return getNotoFileName("", "ttf");
    else if (block.equals("KOREAN"))
      return getNotoFileName("CJKkr", "otf");
    else if (block.equals("JAPANESE"))
      return getNotoFileName("CJKjp", "otf");
    else if (block.equals("CHINESE"))
      return getNotoFileName("CJKsc", "otf");
    else {
      // Other groups are title-cased, so "ARABIC" becomes "NotoSansArabic-Regular.ttf".
      String s = block.toString().substring(0, 1) + block.toString().toLowerCase().substring(1);
      return getNotoFileName(s, "ttf");
    }
  }

  /**
   * Returns null for CJK blocks, leaving the language choice to getUnicodeBlock. Hiragana and
   * Katakana are tested before the CJK test, and each Hangul, kana or fullwidth character raises a
   * counter; a character that ends a run is counted again when the next run starts.
   */
  private String getUnicodeBlockExceptCJK(char c) {
    Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
    // A character in no assigned block goes with Latin, the default.
    if (block == null || block.toString().contains("LATIN"))
      return "LATIN";
    else if (block.toString().contains("HANGUL")) {
      m_koreanCount++;
      return "KOREAN";
    }
    else if (block.toString().contains("ARABIC"))
      return "ARABIC";
    else if (block == Character.UnicodeBlock.HIRAGANA || block == Character.UnicodeBlock.KATAKANA) {
      m_japaneseCount++;
      return "JAPANESE";
    }
    else if (block.toString().contains("CJK"))
      return null;
    else if (block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS || block == Character.UnicodeBlock.NUMBER_FORMS) {
      m_chineseCount++;
      return "CHINESE";
    }
    else if (block == Character.UnicodeBlock.ENCLOSED_ALPHANUMERICS || block == Character.UnicodeBlock.ALPHABETIC_PRESENTATION_FORMS) {
      return "SYMBOLS";
    }
    else {
      // keep only the script name before the first underscore
      String b = block.toString();
      // For example, GREEK_EXTENDED becomes "GREEK".
      int index = b.indexOf('_');
      if (index != -1)
        b = block.toString().substring(0, index);
      return b;
    }

  }
  private String getUnicodeBlock(char c) {
  
    // Report language "2", the default, matches none of the codes below, so the counts decide.
    String block = getUnicodeBlockExceptCJK(c);
    if (null != block)
      return block;
    
    // always use the report language if set
    if (m_reportLang.equalsIgnoreCase("j"))
      return "JAPANESE";
    if (m_reportLang.equalsIgnoreCase("k"))
      return "KOREAN";
    if (m_reportLang.equalsIgnoreCase("n"))
      return "CHINESE";
    if (m_reportLang.equalsIgnoreCase("o"))
      return "CHINESE";

    // else guess based on actual characters reported
    if (m_koreanCount > m_chineseCount  && m_koreanCount > m_japaneseCount) 
      return "KOREAN";
    if (m_japaneseCount > m_chineseCount)
      return "JAPANESE";
    
    return "CHINESE";
  
  }

  private String getNotoFileName(String name, String extension) {
    return "NotoSans" + name + "-Regular." + extension;
  }

  private File m_directory;
  private boolean m_debug = false;
  private ArrayList<String> m_debugLines = new ArrayList<String>();
  /**
   * Keys are absolute font file paths; values may be the Latin fallback for files that failed to
   * load.
   */
  private HashMap<String, PdfFont> m_fonts = new HashMap<String, PdfFont>();
 	private PdfFont m_latinFont;
 	private PdfFont m_monospaceLatinFont;
 	/**
 	 * Placeholder glyph; the strategies emit it only to count characters per run.
 	 */
 	public static final Glyph DUMMY = new Glyph(-1, -1, new char[]{'a'});
    
 	private PdfFont m_arialUni;
 	
 	private int m_koreanCount = 0;
 	private int m_japaneseCount = 0;
 	private int m_chineseCount = 0;
 	private String m_reportLang = "2";

@Override
public FontSelectorStrategy getStrategy(String text, List<String> fontFamilies) {
  // A font family list holding "Mono" selects the monospace Latin font for Latin chunks.
  return new NotoFontSelectorStrategy(text, this, null, fontFamilies.contains("Mono"));
}
  
}
