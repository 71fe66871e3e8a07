package com.calravio.bml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.birt.core.framework.Platform;

/**
 * This class converts a BML report file to two other files
 * - rptdesign - design file of the BIRT report
 * - csv - data file with the columns and lines of the BML report
 */

public class BML2BIRT 
{
   /**
    * Converts every .xml report in the working directory to a BIRT design and a CSV data file.
    */
   public static void main(String a_args[])
   {
        String dir = ".";
        File d = new File(dir);

        File[] files = d.listFiles();
        File file = null;

        for (int i = 0; i < files.length; i++) {
            file = files[i];
            try {
                if (file.getAbsolutePath().endsWith(".xml")) {
                    String bml = file.getAbsolutePath();
                    // Files ending in _temp.xml or _data.xml are skipped; every other .xml file is
                    // treated as a BML report.
                    if (!(bml.endsWith("_temp.xml") || bml.endsWith("_data.xml"))) 
                    {
                        // Cutting the 4 characters of ".xml" gives the output names, e.g.
                        // "sales.xml" becomes "sales.rptdesign" and "sales.csv".
                        String designFile = bml.substring(0, bml.length() - 4) + ".rptdesign";
                        String dataFile = bml.substring(0, bml.length() - 4) + ".csv";
                        String version = "28", user = "";

                        System.out.println("Converting " + designFile + "...");
                        BML2BIRTDesign.convertBML(version, bml, designFile, "template.rptdesign");

                        System.out.println("Converting " + dataFile + "...");
                        BML2BIRTData.convertBML(user, version, bml, dataFile);

                        System.out.println("Finished");
                    }
                }
            } catch (Throwable e) {
                System.out.println("Error converting: " + file.getAbsolutePath());
                e.printStackTrace();
            }
        }

        // The BIRT platform is shut down once, after all files have been converted.
        Platform.shutdown();

    }

   /**
    * Converts a bml file to a string
    * @param a_bmlFile - BML file that needs to be converted
    * @return String containing the BML contents
    * @throws IOException
    */
    static String BML2String(String a_bmlFile) throws IOException {
        StringBuffer xml = new StringBuffer();

        FileInputStream fis = new FileInputStream(a_bmlFile);
        InputStreamReader isr = new InputStreamReader(fis, "UTF8");
        BufferedReader br = new BufferedReader(isr);

        String line = br.readLine();
        while (line != null) {
            xml.append(line);
            // Lines are rejoined with the platform line separator, whatever the file itself used.
            xml.append(System.getProperty("line.separator"));
            line = br.readLine();
        }
        br.close();
        isr.close();
        fis.close();

        // make sure the report end tag is present
        String endtag = "</report>";
        int index = xml.lastIndexOf(endtag);
        // The tag is added only when "</report>" appears nowhere, so a cut-off file can still be
        // parsed.
        if (index < 0) {
            xml.append(endtag);
            xml.append(System.getProperty("line.separator"));
        }

        // throw away faulty stuff at the beginning
        while (xml.length() > 0 && xml.charAt(0) != '<') {
            // This removes anything before the first '<', such as a byte order mark, which the
            // UTF8 reader keeps. Input without any '<' ends up empty.
            xml = xml.deleteCharAt(0);
        }

        return xml.toString();
    }
}
