/*
 * Builds an iText paragraph from one string in one sized font and turns its tab characters into
 * layout. A monospace font (equal widths for "i" and "W") gets its tabs expanded to spaces at
 * 8-column stops. Any other font gets 20 left tab stops, 8 space-widths apart, and a Tab element
 * at each tab. Text pieces become Text runs, split by the font provider's selector strategy when
 * there is one, with bold added where a run's font does not look bold. The paragraph keeps its
 * ParagraphRenderer so toString can read back the laid-out lines.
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
import com.itextpdf.layout.font.FontCharacteristics;
import com.itextpdf.layout.font.FontSelectorStrategy;
import com.itextpdf.layout.properties.TabAlignment;
import com.itextpdf.layout.renderer.IRenderer;
import com.itextpdf.layout.renderer.LineRenderer;
import com.itextpdf.layout.renderer.ParagraphRenderer;
import com.itextpdf.layout.renderer.TabRenderer;

import java.util.ArrayList;
import java.util.List;

public class PDFTextWrap
{
	public static ArrayList<String> EMPTY_LIST = new ArrayList<String>();

	
	public static class TabStopParagraph extends Paragraph
	{
		private Grid.SizedFont m_font;
		private ParagraphRenderer m_renderer;
		
		TabStopParagraph(String text,Grid.SizedFont font)
		{
			m_font = font;
			
			if(text.indexOf("\t")!=-1)
			{
				boolean monospace = font.getWidth("i") == font.getWidth("W"); 
				
				if(monospace)
				{
					// Expanding tabs to spaces leaves no tabs, so setText adds no Tab elements in
					// this case.
					text = replaceTabs(text,8);//8 charachters*font-width
				}
				else
				{
    				// Example: a space 3 units wide gives stops at 24, 48 and so on up to 480.
    				float tabWidth = 8*font.getWidth(" ");//8 charachters*font-width
    
    				float pos = tabWidth;
    
    				ArrayList<TabStop> stops = new ArrayList<TabStop>();
    				stops.add(new TabStop(pos, TabAlignment.LEFT));
    
    				for (int i = 1; i < 20; i++)
    				{
    					pos = pos + tabWidth;
    					stops.add(new TabStop(pos, TabAlignment.LEFT));
    				}
    
    				addTabStops(stops);
				}
			}
			
			if(m_font.getFont() != null)
				setFont(m_font.getFont());
			setFontSize(m_font.getSize());
			if(m_font.isUnderline())
				setUnderline();
			if(m_font.isItalic())
				setItalic();
			
			if(m_font.getColor() != null)
				setFontColor(m_font.getColor());
			
			setText(text);
			m_renderer = new ParagraphRenderer(this);
	        
			setNextRenderer(m_renderer);
		}
		
		/**
		 * Treats a font as bold when its toString contains "bold" in any letter case, or when its
		 * PDF dictionary holds an "is-bold" boolean that is true. A null font, a missing
		 * dictionary or a missing entry all count as not bold.
		 */
		private boolean fontIsBold(PdfFont font)
		{
			if(font == null)
				return false;
			
			if(font.toString().toLowerCase().contains("bold"))
				return true;
			
			if(font.getPdfObject() == null)
				return false;
			
			if(((PdfDictionary) font.getPdfObject()).getAsBoolean(new PdfName("is-bold")) == null)
				return false;
			
			return ((PdfDictionary) font.getPdfObject()).getAsBool(new PdfName("is-bold"));
		}
		
		/**
		 * Adds synthetic bold only when the style wants bold and the run's font is not already
		 * bold, so a bold face is not emboldened twice.
		 */
		private void checkBold(PdfFont font,Text text)
		{
			if(m_font.isBold() && !fontIsBold(font))
				text.setBold();
		}
		
		private void setText(String txt)
		{
			// The -1 limit keeps empty pieces: "a\t\tb" gives "a", "" and "b" with two Tabs
			// between them, and a trailing tab still yields a Tab.
			String[] lines = txt.split("\t", -1);
			
			for(int i=0;i<lines.length;i++)
			{
				if(m_font.getProvider() != null)
				{
					String currentSubsString = lines[i];
					
					FontCharacteristics fc = new FontCharacteristics();
					fc.setBoldFlag(m_font.isBold());
					fc.setMonospaceFlag(m_font.isMonospace());
					
			        FontSelectorStrategy strategy = m_font.getProvider().getStrategy(currentSubsString, EMPTY_LIST, fc);
			        
			        while (true) 
			        {
			            List<Glyph> nextGlyphs = strategy.nextGlyphs();
			            int nrOfGlyphs = nextGlyphs.size();
			            if (nrOfGlyphs <= 0) {
			                break;
			            }
			            PdfFont nextFont = strategy.getCurrentFont();
			            
			            // This takes the characters that the returned glyphs stand for: a glyph
			            // may stand for two chars (a surrogate pair).
			            int nrOfChars = 0;
			            for (Glyph glyph : nextGlyphs)
			                nrOfChars += (glyph.getChars() != null) ? glyph.getChars().length : 1;
			            // Capping at the remaining length keeps substring from throwing when the
			            // glyphs account for more characters than are left.
			            nrOfChars = Math.min(nrOfChars, currentSubsString.length());
			            String subtxt = currentSubsString.substring(0, nrOfChars);
						Text nextText = new Text(subtxt);
						nextText.setFont(nextFont);
						
						checkBold(nextFont,nextText);
						
						add(nextText);
			            
			            currentSubsString = currentSubsString.substring(nrOfChars);
			        }
				}
				else
				{
					Text text = new Text(lines[i]);
					checkBold(m_font.getFont(),text);
					add(text);
				}
				
				if(i!=lines.length-1)
					add(new Tab());
			}
		}
		
	    /**
	     * Expands tabs line by line, so columns restart after each newline. Each tab becomes n -
	     * (column % n) spaces: with n = 8, a tab at column 2 gives 6 spaces and a tab at column 8
	     * gives 8. The search starts again from the line start because the line is rebuilt after
	     * each replacement.
	     */
	    private String replaceTabs(String s, int n) 
	    {
	         if (s == null)
	             return null;

	         StringBuilder result = new StringBuilder();
	         String[] lines = s.split("\n", -1);
	         
	         for (int lineidx = 0; lineidx < lines.length; lineidx++) 
	         {
	        	 String line = lines[lineidx];
	        	 
	        	 for (int index = line.indexOf("\t"); index != -1; index = line.indexOf("\t")) 
	        	 {
	        		 int nspaces = n - index % n;
	        		 line = line.substring(0, index) + spaces(nspaces) + line.substring(index + 1);
	        	 }
	        	 
	        	 result.append(line);
	        	 if(lineidx !=lines.length-1)
	        		 result.append("\n");

	         }

	         return result.toString();
	    }

	     /**
	      * n must not exceed the literal's length; replaceTabs passes values from 1 to 8 here.
	      */
	     private String spaces(int n) 
	     {
	         String s = "                                         ";
	         return s.substring(0, n);
	     }
	     
	     /**
	      * Rebuilds the text from the laid-out lines: lines are joined by newlines, tab renderers
	      * become tab characters and other children use their own toString. With no lines it
	      * returns an empty string.
	      */
	     @Override
	     public String toString() 
	     {
	    	 List<LineRenderer> lines = m_renderer.getLines();
	    	 if (lines == null)
	    		 return "";
	    	 
	    	 StringBuffer s = new StringBuffer();
	    	 
	    	 for(int i=0;i<lines.size();i++)
	    	 {
	    		 if(i!=0)
	    			 s.append("\n");
	    		 
	    		 LineRenderer line = lines.get(i);
	    		 List<IRenderer> elems = line.getChildRenderers();

	    		 for(int j=0;j<elems.size();j++)
	    		 {
	    			 IRenderer elem = elems.get(j);
	    			 
	    			 if(elem instanceof TabRenderer)
	    				 s.append("\t");
	    			 else
	    			 	s.append(elem.toString());
	    		 }
	    	 }
	    	 return s.toString();
	     }
	}
}
