package com.calravio.bml;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Rules that the PDF conversion rests on, behind its licence check.
 */
public class LayoutRulesTest {
    @Test
    public void aQrCodeHoldsLettersBeyondLatin1() throws Exception {
        BarcodeImageFactory factory = new BarcodeImageFactory(BarcodeImageFactory.QRCODE, "Łódź, Brno-Žabovřesky", new HashMap<>(), -1, -1, 1.0);
        factory.createBarcode();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(factory.getBarcodeImage())));
        assertEquals("Łódź, Brno-Žabovřesky", new MultiFormatReader().decode(bitmap).getText());
    }

    @Test
    public void pageNumbersFollowTheirPagesWhenAPageHasNone() {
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
        for (int i = 0; i < 4; i++, pageNo.nextPage(2)) {
            pages.append('[').append(pageNo.getText()).append('/').append(pageNo.getNumberOfPages()).append(']');
        }
        assertEquals("[/0][1/3][2/3][3/3]", pages.toString());
    }
}
