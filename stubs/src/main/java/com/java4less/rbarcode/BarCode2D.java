// Stand-in for the java4less bar code library, which no registry serves; see README.md.
package com.java4less.rbarcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import java.util.Collections;

/**
 * Stand-in for the java4less PDF417 barcode, which no registry serves; ZXing encodes the symbol.
 */
public class BarCode2D extends BarCode {
    @Override
    protected BitMatrix encode() throws WriterException {
        return new PDF417Writer().encode(code, BarcodeFormat.PDF_417, 0, 0, Collections.singletonMap(EncodeHintType.MARGIN, 0));
    }
}
