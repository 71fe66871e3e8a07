/*
 * After drawing each line to the page content, this document also writes that line's text to an
 * optional Writer. Tab chunks become tab characters, and lines are separated by CRLF.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.Writer;

public class MyPdfDocument extends PdfDocument {
	private Writer m_writer = null;
	/**
	 * Set after each line so the CRLF comes before the next line, leaving no newline after the
	 * last one.
	 */
	private boolean m_writeNewLine = false;

	void writeLineToContent(PdfLine line, PdfContentByte text, PdfContentByte graphics, Object currentValues[], float ratio)
	  throws DocumentException {
		super.writeLineToContent(line, text, graphics, currentValues, ratio);
		if (m_writer != null) {
			try {
				if (m_writeNewLine) {
					m_writer.write("\r\n");
					m_writeNewLine = false;
				}
				for (int k = 0; k < line.size(); k++) {
					PdfChunk chunk = line.getChunk(k);
					if (chunk.getAttribute("TAB") != null)
						m_writer.write('\t');
					else {
						String value = chunk.toString();
						m_writer.write(value);
					}
				}
				// The first line gets no leading CRLF because the flag starts false.
				m_writeNewLine = true;
			} catch (IOException e) {
				// Writer I/O errors surface to callers as DocumentException.
				throw new DocumentException(e);
			}
		}
	}

	public void setWriter(Writer writer) {
		m_writer = writer;
	}
}
