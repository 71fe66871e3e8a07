/*
 * Checks three building blocks of the PDF conversion directly, since the conversion itself stops
 * at the licence check: QR code encoding of text beyond Latin-1, the page-number bookkeeping of
 * PageNo, and how Grid draws a positioned line and its borders onto a PDF page. Each test builds
 * its object by hand, drives it, and inspects the raw result: the decoded barcode text, the
 * numbers PageNo reports for each page, or the content stream of the drawn page.
 */
package com.calravio.bml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Document;

/**
 * Rules that the PDF conversion rests on, behind its licence check.
 */
public class LayoutRulesTest {
    @Test
    public void aQrCodeHoldsLettersBeyondLatin1() throws Exception {
        BarcodeImageFactory factory = new BarcodeImageFactory(BarcodeImageFactory.QRCODE, "Łódź, Brno-Žabovřesky", new HashMap<>(), -1, -1, 1.0);
        factory.createBarcode();
        // The barcode image is read back with ZXing, and getting the exact string back shows that
        // the characters beyond ISO-8859-1 survived the encoding.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(factory.getBarcodeImage())));
        assertEquals("Łódź, Brno-Žabovřesky", new MultiFormatReader().decode(bitmap).getText());
    }

    @Test
    public void pageNumbersFollowTheirPagesWhenAPageHasNone() {
        // The first pass gives the first page an empty text and the next three pages 1, 2 and 3,
        // with 2 set twice on one page. After reset(2), each numbered page reports a total of 3,
        // while the empty page reports 0.
        PageNo pageNo = new PageNo();
        pageNo.setText("");
        pageNo.nextPage(1);
        pageNo.setText("1");
        pageNo.nextPage(1);
        pageNo.setText("2");
        pageNo.setText("2");
        pageNo.nextPage(1);
        pageNo.setText("3");
        pageNo.reset(2);
        StringBuilder pages = new StringBuilder();
        // nextPage(2) runs after each read, so the first page is read before any advance.
        for (int i = 0; i < 4; i++, pageNo.nextPage(2)) {
            pages.append('[').append(pageNo.getText()).append('/').append(pageNo.getNumberOfPages()).append(']');
        }
        assertEquals("[/0][1/3][2/3][3/3]", pages.toString());
    }

    @Test
    public void aRightToLeftGridMirrorsAnExactLineOnceAndDrawsSolidBordersSolid() throws Exception {
        // The document writes into a memory buffer, and only the page's content bytes are
        // inspected.
        PdfDocument pdf = new PdfDocument(new PdfWriter(new ByteArrayOutputStream()));
        PdfPage page = pdf.addNewPage(PageSize.A4);
        Grid grid = new Grid(new Document(pdf), 600, 800, 0, 0, ColorConstants.BLACK, true, false, false, 10, 0);
        Style style = new Style();
        style.setExactPosData(new ExactPosData(100, 700, 50, 10, 0, 1, 0));
        style.setBorderLeft(new Style.Border(1, Style.BorderType.dashed, "#000000"));
        style.setBorderTop(new Style.Border(1, Style.BorderType.solid, "#000000"));
        grid.addLine(grid.new Line(1, 0, 1, 1, style));
        grid.write(new PdfCanvas(page), false);
        // ISO-8859-1 maps each byte to one char, so the PDF operators can be matched as text.
        String content = new String(page.getContentBytes(), StandardCharsets.ISO_8859_1);
        // the line and its borders at x 600 - 100 - 50; the top border after the dashed left one is solid
        assertTrue(content, content.contains("450 695 m\n500 695 l") && content.contains("[] 0 d\n450 700.5 m\n500 700.5 l"));
    }
}
