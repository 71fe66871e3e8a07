/*
 * Builds a PDF writer whose document can also copy each laid-out text line to a character Writer;
 * getInstance links a MyPdfDocument to the Document and to this writer.
 */
package com.calravio.bml;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.MyPdfDocument;
import com.lowagie.text.pdf.PdfDocument;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;
import java.io.Writer;

public class MyPdfWriter extends PdfWriter {
	protected MyPdfWriter(PdfDocument document, OutputStream os) {
		super(document, os);
	}

	/**
	 * Works only when pdf is a MyPdfDocument, as getInstance arranges.
	 */
	public void setWriter(Writer writer) {
		((MyPdfDocument) pdf).setWriter(writer);
	}

	public static MyPdfWriter getInstance(Document document, OutputStream os) throws DocumentException {
		MyPdfDocument pdf = new MyPdfDocument();
		document.addDocListener(pdf);
		MyPdfWriter writer = new MyPdfWriter(pdf, os);
		pdf.addWriter(writer);
		return writer;
	}
}
