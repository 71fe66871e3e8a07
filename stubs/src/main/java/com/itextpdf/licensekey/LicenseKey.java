// Stand-in for the iText licence key library (a licence check that always refuses), which no registry serves; see README.md.
package com.itextpdf.licensekey;

import java.io.InputStream;

/**
 * Stand-in for the iText licence key library, which no registry serves. It is a licence check:
 * this stand-in holds no key and refuses every licence it is given.
 */
public final class LicenseKey {
    private LicenseKey() {
    }

    public static void loadLicenseFile(InputStream licenseIs) {
        throw new IllegalStateException("iText licence refused: no licence can be validated here");
    }
}
