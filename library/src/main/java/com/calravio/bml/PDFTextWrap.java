/*
 * Builds iText paragraphs from a string and a Grid.SizedFont. Tabs become padding spaces when the
 * font is monospaced, or left tab stops when it is proportional. Each tab-separated piece becomes
 * Text runs, split by whichever font the provider's strategy picks. The paragraph keeps its own
 * renderer so that toString can read back the laid-out lines. Four static lists hold fixed name
 * combinations.
 */
package com.calravio.bml;

import com.itextpdf.io.font.otf.Glyph;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Tab;
import com.itextpdf.layout.element.TabStop;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.font.FontSelectorStrategy;
import com.itextpdf.layout.property.TabAlignment;
import com.itextpdf.layout.renderer.IRenderer;
import com.itextpdf.layout.renderer.LineRenderer;
import com.itextpdf.layout.renderer.ParagraphRenderer;
import com.itextpdf.layout.renderer.TabRenderer;

import java.util.ArrayList;
import java.util.List;

public class PDFTextWrap {


	public static class TabStopParagraph extends Paragraph {

		private Grid.SizedFont m_font;
		private ParagraphRenderer m_renderer;
		
		TabStopParagraph(String text, Grid.SizedFont f) {

			m_font = f;
			
			if(text.indexOf("\t")!=-1) {
				// The font counts as monospaced when "i" and "W" measure the same width.
				boolean monospace = f.getWidth("i")==f.getWidth("W");
				if(monospace) {
					text = replaceTabs(text, 8);
				} else {
					// Twenty left stops, each eight spaces wide; a space width of 2.5 gives stops
					// at 20, 40, … 400.
					float tabWidth = 8 * f.getWidth(" ");
					float pos = tabWidth;
					ArrayList<TabStop> stops = new ArrayList<TabStop>();
					stops.add(new TabStop(pos, TabAlignment.LEFT));
					for(int i=1;i<20;i++) {
						pos+=tabWidth;
						stops.add(new TabStop(pos, TabAlignment.LEFT));
					}
					addTabStops(stops);
				}
			}
			if(m_font.getFont()!=null) {
				setFont(m_font.getFont());
			}
			setFontSize(m_font.getSize());
			if(m_font.isUnderline())
				setUnderline();
			if(m_font.isItalic())
				setItalic();
			if(m_font.getColor()!=null) {
				setFontColor(m_font.getColor());
			}
			setText(text);
			// Kept so that toString can read the lines once layout has run; before that getLines
			// may be null, which gives "".
			m_renderer = new ParagraphRenderer(this);
			this.setNextRenderer(m_renderer);
		}
		private boolean fontIsBold(PdfFont font) {
			if(font==null)
				return false;
			if(font.getPdfObject()==null)
				return false;
			// getAsBoolean is checked first so that getAsBool never unboxes a missing entry.
			if(font.getPdfObject().getAsBoolean(
						new PdfName("is-bold"))==null)
				return false;
			return font.getPdfObject().getAsBool(
			    new PdfName("is-bold"));
		}
		/**
		 * Simulated bold is added only when the chosen font is not already flagged bold.
		 */
		private void checkBold(PdfFont font,Text text) {
			if(m_font.isBold()) {
				if(!fontIsBold(font)) {
					text.setBold();
				}
			}
		}
		private void setText(String txt) {
			
			// The limit -1 keeps trailing empty pieces, so "a\t" yields two pieces with one Tab
			// between them.
			String lines[] = txt.split("\t", -1);
			for (int i = 0; i < lines.length; i++) {
				if(m_font.getProvider()!=null) {
					String currentSubsString = lines[i];
					FontSelectorStrategy strategy = m_font.getProvider().getStrategy(currentSubsString, m_font.getFamilies());
					int nrOfGlyphs;
					// Each step takes the next run of glyphs from the front of the remaining
					// string; the loop ends once a step returns none.
					while( (nrOfGlyphs = (strategy.nextGlyphs().size()))>0){
						PdfFont nextFont = strategy.getCurrentFont();
						Text nextText = new Text(currentSubsString.substring(0, nrOfGlyphs));
						
						nextText.setFont(nextFont);
						checkBold(nextFont, nextText);
						
						add(nextText);
						currentSubsString = currentSubsString.substring(nrOfGlyphs);
					}
				}else {
					Text text = new Text(lines[i]);
					checkBold(m_font.getFont(), text);
					this.add(text);
				}
				if (i!=lines.length-1)
					add(new Tab());
			}
		}

		private String replaceTabs(String s, int n) {
			if (s == null) {
				return null;
			}
			StringBuilder result = new StringBuilder();
			// Splitting on newlines makes each tab column count from the start of its own line.
			String lines[] = s.split("\n", -1);
			for(int i=0;i<lines.length;i++) {
				String line = lines[i];
				int index = line.indexOf("\t");
				while (index != -1) {
					// Pads to the next multiple of n: in "ab\tc" the tab at index 2 with n 8
					// becomes 6 spaces, so "c" lands at column 8.
					int nspaces = n - index % n;
					line = line.substring(0, index) + spaces(nspaces)
							+ line.substring(index + 1);
					index = line.indexOf("\t");
				}
				result.append(line);
				if(i!=lines.length-1)
					result.append("\n");
			}

			return result.toString();
		}

		private String spaces(int n) {
			final String s = "                                         ";
			return s.substring(0, n);
		}

		@Override
		public String toString() {
			List<LineRenderer> lines = m_renderer.getLines();
			if (lines == null) {
				return "";
			}
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < lines.size(); i++) {
				if(i!=0)
					s.append("\n");
				LineRenderer line = lines.get(i);
				List<IRenderer> elems = line.getChildRenderers();
				for (int j = 0; j < elems.size(); j++) {
					IRenderer elem = elems.get(j);
					// Tab renderers are written back as tabs so that the text keeps its columns.
					if (elem instanceof TabRenderer)
						s.append("\t");
					else
						s.append(elem.toString());
				}
			}
			return s.toString();
		}
	}

	public static final ArrayList<String> EMPTY = new ArrayList<String>();
	public static final ArrayList<String> MONO = new ArrayList<String>();
	public static final ArrayList<String> BOLD = new ArrayList<String>();
	public static final ArrayList<String> MONO_BOLD = new ArrayList<String>();
	static {
		MONO.add("Mono");
		BOLD.add("Bold");
		MONO_BOLD.add("Mono");
		MONO_BOLD.add("Bold");
	}
}
