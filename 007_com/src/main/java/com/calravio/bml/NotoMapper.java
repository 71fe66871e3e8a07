package com.calravio.bml;

import com.itextpdf.io.font.PdfEncodings;
import com.itextpdf.io.font.otf.Glyph;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.layout.font.FontCharacteristics;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.font.FontSelectorStrategy;
import com.itextpdf.layout.font.FontSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps Unicode blocks to Noto fonts found in a directory. Text is split into
 * runs of the same block and each run gets the matching Noto font; Latin text
 * and blocks without a font file use the Latin font. CJK characters are mapped
 * by the report language or, failing that, by the CJK script seen most often so far.
 */
public class NotoMapper extends FontProvider {

    /**
     * Per-run state for next(). m_remainderTxt holds the text still to split, and m_txt and m_font
     * hold the latest run and its font.
     */
    public static class CurrentFont {

        public PdfFont m_font;
        public String m_txt;
        // internal use
        public String m_remainderTxt;
        public boolean m_monospace;
        public boolean m_bold;
    }

    private File m_directory;
    private boolean m_simulateBold = false;
    private PdfFont m_latinFont;
    private PdfFont m_symbolsFont;
    /**
     * One shared placeholder instance, returned once per character.
     */
    public final static Glyph DUMMY = new Glyph(-1, -1, new char[]{'a'});
    /**
     * Loaded fonts keyed by absolute path, so a file is normally loaded once per mapper.
     */
    private HashMap<String, PdfFont> m_fonts = new HashMap<>();
    // font used by ArialUniFontSelectorStrategy
    private PdfFont m_arialUni;
    /**
     * These counts only grow while characters are classified, until reset(). They decide only
     * characters whose CJK language is ambiguous.
     */
    private int m_koreanCount = 0;
    private int m_japaneseCount = 0;
    private int m_chineseCount = 0;
    // the report language is checked before the CJK counts to choose a CJK font
    private String m_reportLang = "2";

    public class NotoFontSelectorStrategy extends FontSelectorStrategy {

        private CurrentFont m_current = new CurrentFont();

        protected NotoFontSelectorStrategy(String text, FontProvider provider, FontSet tempFonts, boolean monospace, boolean bold) {
            super(text, provider, tempFonts);
            // The whole text starts as the remainder, which nextGlyphs consumes one run per call.
            m_current.m_remainderTxt = text;
            m_current.m_monospace = monospace;
            m_current.m_bold = bold;
        }

        public PdfFont getCurrentFont() {
            return m_current.m_font;
        }

        public List<Glyph> nextGlyphs() {
            // Advances one run, and getCurrentFont then returns its font. Once the text is used
            // up, this returns an empty list with the Latin font.
            next(m_current);
            ArrayList<Glyph> glyphs = new ArrayList<>();
            // itext wants one glyph per character ... however we only know what
            // font the glyphs belong to, so set each glyph to dummy
            for (int i = 0; i < m_current.m_txt.length(); i++) {
                glyphs.add(DUMMY);
            }
            return glyphs;
        }
    }

    public class ArialUniFontSelectorStrategy extends FontSelectorStrategy {

        private String m_txt;

        protected ArialUniFontSelectorStrategy(String text, FontProvider provider, FontSet tempFonts) {
            super(text, provider, tempFonts);
            m_txt = text;
            if (m_arialUni == null) {
                try {
                    // Loaded on first use only. If loading fails, the trace is printed and
                    // getCurrentFont returns null.
                    m_arialUni = createFont(new File("c:/windows/fonts/arialuni.ttf"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public PdfFont getCurrentFont() {
            return m_arialUni;
        }

        public List<Glyph> nextGlyphs() {
            ArrayList<Glyph> glyphs = new ArrayList<>();
            for (int i = 0; i < m_txt.length(); i++) {
                glyphs.add(DUMMY);
            }
            // The whole text is returned as one run, and later calls return an empty list.
            m_txt = "";
            return glyphs;
        }
    }

    public NotoMapper(File directory, boolean simulateBold) {
        m_directory = directory;
        m_simulateBold = simulateBold;
        // The regular Latin font is required because it is the fallback for every other case. The
        // constructor fails if it cannot be loaded.
        File fontFile = new File(m_directory, getNotoFileName("LATIN", false));
        try {
            m_latinFont = createFont(fontFile);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot create latin font");
        }
    }

    /**
     * Clears the counts and language so one report's text does not sway the next report's CJK
     * choice.
     */
    public void reset() {
        m_koreanCount = 0;
        m_japaneseCount = 0;
        m_chineseCount = 0;
        m_reportLang = "2";
    }

    public void setReportLanguage(String reportLang) {
        if (reportLang == null) {
            // Null maps to "2", the same default reset() uses.
            reportLang = "2";
        }
        m_reportLang = reportLang;
    }

    private PdfFont createFont(File fontFile) throws IOException {
        PdfFont font = m_fonts.get(fontFile.getAbsolutePath());
        if (font == null) {
            fontFile = FileCache.getInstance().getLocalFile(fontFile.getAbsolutePath());
            // Identity-H encoding lets any glyph in the font file be used.
            font = PdfFontFactory.createFont(fontFile.getAbsolutePath(), PdfEncodings.IDENTITY_H);
            m_fonts.put(fontFile.getAbsolutePath(), font);
        }
        return font;
    }

    /**
     * Get next section from m_remainderTxt. A section has a contiguous range of
     * the same unicode block. From the unicode block determine the font.
     */
    public void next(CurrentFont current) {
        if (current.m_remainderTxt == null || current.m_remainderTxt.isEmpty()) {
            // nothing left: empty text with the latin font
            current.m_txt = "";
            current.m_font = m_latinFont;
            return;
        }
        int i = 0;
        char c = current.m_remainderTxt.charAt(i);
        // get the unicode block of next character
        String block = getUnicodeBlock(c);
        String block2 = null;
        // Stops on the first character of a different block, leaving i there, or on the last
        // character.
        while (i < current.m_remainderTxt.length() - 1) {
            i++;
            c = current.m_remainderTxt.charAt(i);
            block2 = getUnicodeBlock(c);
            if (!block.equals(block2)) {
                // current char is a new block
                break;
            }
        }
        // Examples: for "ab", both characters are LATIN, the loop ends at i=1 with equal blocks,
        // and i becomes 2. For "a" plus a Cyrillic letter, the loop breaks at i=1 and the run is
        // "a". block2 is null only for a one-character remainder, and i then becomes 1.
        if (i == current.m_remainderTxt.length() - 1) {
            // end of the line
            if (block.equals(block2)) {
                // same block
                i++;
            } else {
                // new block or unknown
                if (block2 == null) {
                    // unknown block ... increment so it gets printed
                    i++;
                }
            }
        }
        // i is end of the range + 1
        current.m_txt = current.m_remainderTxt.substring(0, i);
        current.m_remainderTxt = current.m_remainderTxt.substring(i);
        if (block.equals("LATIN")) {
            setLatinFont(current);
        } else {
            // set some defaults
            boolean simulateBold = false;
            // With m_simulateBold, the regular file is always used and bold is faked. Otherwise a
            // missing bold file falls back to regular with faked bold. A missing regular file or a
            // load failure hands the run to the Latin fonts.
            File fontFile = (m_simulateBold) ? null : new File(m_directory, getNotoFileName(block, current.m_bold));
            if (m_simulateBold || (current.m_bold && !fontFile.exists())) {
                simulateBold = true;
                fontFile = new File(m_directory, getNotoFileName(block, false));
            }
            if (!fontFile.exists()) {
                setLatinFont(current);
                return;
            }
            try {
                current.m_font = createFont(fontFile);
                // Passes false when bold has to be simulated.
                BML2PDF.markfontAsBold(current.m_font, !simulateBold);
            } catch (Exception ex) {
                setLatinFont(current);
                return;
            }
        }
    }

    private void setLatinFont(CurrentFont current) {
        boolean simulateBold = false;
        PdfFont font;
        File file = null;
        // Monospace takes precedence over bold. Plain regular text leaves file null and uses
        // m_latinFont.
        if (current.m_monospace) {
            file = (m_simulateBold) ? null : new File(m_directory, getNotoFileName("Mono", "ttf", current.m_bold));
            if (m_simulateBold || (current.m_bold && !file.exists())) {
                // bold is simulated or bold file not found
                file = new File(m_directory, getNotoFileName("Mono", "ttf", false));
                simulateBold = true;
            }
        } else if (current.m_bold) {
            file = (m_simulateBold) ? null : new File(m_directory, getNotoFileName("", "ttf", true));
            if (m_simulateBold || !file.exists()) {
                // bold is simulated or bold file not found
                file = new File(m_directory, getNotoFileName("", "ttf", false));
                simulateBold = true;
            }
        }
        if (file == null) {
            font = m_latinFont;
            // mark the font bold unless it doesn't have a bold version
            BML2PDF.markfontAsBold(font, !simulateBold);
        } else {
            try {
                font = createFont(file);
                // mark the font bold unless it doesn't have a bold version
                BML2PDF.markfontAsBold(font, !simulateBold);
            } catch (Exception ex) {
                font = m_latinFont;
                BML2PDF.markfontAsBold(font, !simulateBold);
            }
        }
        current.m_font = font;
    }

    /**
     * Examples: "CYRILLIC" gives "NotoSansCyrillic-Regular.ttf", and "SYMBOLS2" gives
     * "NotoSansSymbols2-Regular.ttf". The CJK languages use .otf files.
     */
    private String getNotoFileName(String block, boolean bold) {
        if (block.equals("LATIN")) {
            return getNotoFileName("", "ttf", bold);
        } else if (block.equals("KOREAN")) {
            return getNotoFileName("CJKkr", "otf", bold);
        } else if (block.equals("JAPANESE")) {
            return getNotoFileName("CJKjp", "otf", bold);
        } else if (block.equals("CHINESE")) {
            return getNotoFileName("CJKsc", "otf", bold);
        }
        // use First upper second lower as filenames as that is their true name
        String fileName = block.toString().substring(0, 1) + block.toString().toLowerCase().substring(1);
        return getNotoFileName(fileName, "ttf", bold);
    }

    private String getUnicodeBlockExceptCJK(char c) {
        // split based on script
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        // Order matters: HANGUL, ARABIC, HIRAGANA and KATAKANA are settled before the CJK name
        // test, and they bump the counts.
        // A character in no assigned block goes with Latin, the default.
        if (block == null || block.toString().contains("LATIN")) {
            // Latin is a number of blocks, so use them all to simplify things
            return "LATIN";
        } else if (block.toString().contains("HANGUL")) {
            // there is a single Korean Noto font in several weights (ignore weights)
            m_koreanCount++;
            return "KOREAN";
        } else if (block.toString().contains("ARABIC")) {
            return "ARABIC";
        } else if ((block == Character.UnicodeBlock.HIRAGANA) || (block == Character.UnicodeBlock.KATAKANA)) {
            m_japaneseCount++;
            return "JAPANESE";
        } else if (!block.toString().contains("CJK")) {
            // not CJK
            if (block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    || block == Character.UnicodeBlock.NUMBER_FORMS) {
                m_chineseCount++;
                return "CHINESE";
            }
            if ((block == Character.UnicodeBlock.CURRENCY_SYMBOLS)) {
                // Latin font
                return "LATIN";
            }
            if (block == Character.UnicodeBlock.BOX_DRAWING) {
                // Mono font
                return "MONO";
            }
            // convert block to string 
            String b = block.toString();
            // Cut at the first underscore, e.g. "CYRILLIC_SUPPLEMENTARY" gives "CYRILLIC", so
            // related blocks share one font file.
            int index = b.indexOf('_');
            if (index != -1) {
                b = b.substring(0, index);
            }
            File fontFile = new File(m_directory, getNotoFileName(b, false));
            if (fontFile.exists()) {
                return b;
            }
            // Without a script font, this falls back to Latin, then Symbols, then Symbols2.
            // Symbols2 is returned even if its file is missing, and next() then uses the Latin
            // fonts.
            if (m_latinFont.containsGlyph(c)) {
                // will be part of the Latin range, so use Latin font 
                return "LATIN";
            }
            // see if symbols font can be used
            if (m_symbolsFont == null) {
                // Loaded only when first needed, but required then. A load failure throws.
                try {
                    File symbolsFontFile = new File(m_directory, getNotoFileName("Symbols", "ttf", false));
                    m_symbolsFont = createFont(symbolsFontFile);
                } catch (Exception ex) {
                    throw new IllegalArgumentException("Cannot create symbol font");
                }
            }
            if (m_symbolsFont.containsGlyph(c)) {
                return "SYMBOLS";
            }
            // use symbols2 regardless
            return "SYMBOLS2";
        }
        // can't determine lang based on character ... use CJK if hard coded lang or if CJK
        // counts are set
        return null;
    }

    private String getUnicodeBlock(char c) {
        // get block ... if CJK return block based on hard coded language if
        // reports language is a hard coded CJK "j" -> Japanese "k" -> Korean
        // "n" -> Chinese "o" -> Chinese ... else use CJK counts to determine
        // which CJK block to use
        String block = getUnicodeBlockExceptCJK(c);
        if (block != null) {
            return block;
        }
        // A CJK report language overrides the counts. The comparison ignores case.
        if (m_reportLang.equalsIgnoreCase("j")) {
            return "JAPANESE";
        } else if (m_reportLang.equalsIgnoreCase("k")) {
            return "KOREAN";
        } else if (m_reportLang.equalsIgnoreCase("n")) {
            return "CHINESE";
        } else if (m_reportLang.equalsIgnoreCase("o")) {
            return "CHINESE";
        }
        // base it on what is the most frequent CJK block seen so far in the report
        if (m_koreanCount > m_chineseCount && m_koreanCount > m_japaneseCount) {
            return "KOREAN";
        }
        if (m_japaneseCount > m_chineseCount) {
            return "JAPANESE";
        }
        return "CHINESE";
    }

    /**
     * Example: ("Mono", "ttf", true) gives "NotoSansMono-Bold.ttf".
     */
    private String getNotoFileName(String name, String extension, boolean bold) {
        if (bold) {
            return "NotoSans" + name + "-Bold." + extension;
        }
        return "NotoSans" + name + "-Regular." + extension;
    }

    @Override
    public FontSelectorStrategy getStrategy(String text, List<String> fontFamilies, FontCharacteristics fc) {
        // Every call gets a fresh strategy. Requested font families are ignored, and only
        // monospace and bold are taken from fc.
        return new NotoFontSelectorStrategy(text, this, null, fc.isMonospace(), fc.isBold());
    }
}
