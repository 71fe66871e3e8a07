package com.calravio.bml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.birt.core.framework.Platform;

/**
 *  This class is the main class for the conversion from BML to BIRT
 *   
 */
public class BML2BIRT {

	/**
	 * Main Method 
	 * 
	 */
	public static void main( String[] args )
	{  
		
		//Get all files in current directory 
		File[] FileNames = new File(".").listFiles();
		// Holds the last XML path seen; it is only used inside the loop, so its value does not
		// carry meaning between files.
		String bmlFileName = null;
		
		//Loop through each file
		for (int i=0;i<FileNames.length;i++)
		{
			try {
				File current = FileNames[i];
				String abs = current.getAbsolutePath();

				//Get only the XML files 
				if  (abs.endsWith(".xml")) {
					
					//Skip the _temp and _data files
					bmlFileName = abs;
					if ((bmlFileName.endsWith("_temp.xml")) || (bmlFileName.endsWith("_data.xml")))
							continue;
					
					//Create csv file name and rptdesign file names
					String reportDesignFileName = bmlFileName.substring( 0, bmlFileName.length() - 4 ) + ".rptdesign";
					// Strips the four-character ".xml" suffix, so "a.xml" gives "a.rptdesign" and
					// "a.csv" in the same directory.
					String dataFileName =  bmlFileName.substring( 0, bmlFileName.length() - 4 ) + ".csv";

					String user = "";
					String version = "28";
					String templateRptDesign = "template.rptdesign";
					
					///Convert layout
					System.out.println("Converting " + reportDesignFileName + "...");
					// Each converter reads and parses the BML file on its own. The design is
					// written before the data file, so a design failure skips the CSV for that
					// file.
					BML2BIRTDesign.convertBML(version, bmlFileName, reportDesignFileName, templateRptDesign);

					//Convert data
					System.out.println("Converting " + dataFileName + "...");
					BML2BIRTData.convertBML(user, version, bmlFileName, dataFileName);
					
					System.out.println("Finished");
				}
			} catch (Throwable t) {
				// Catching Throwable per file lets the remaining files convert and still reaches
				// Platform.shutdown.
				System.out.println ("Error converting: "+FileNames[i].getAbsolutePath());
				t.printStackTrace();
			}
		}
		
		//Shutdown platform
		Platform.shutdown();
	}
	
	
	/**
	 * Reads a BML file into a string, making sure it is terminated by </report>
	 * and that it starts with the first '<'.
	 * @param fileName the name of the BML file.
	 * @return the string content of the BML file.
	 * @throws IOException if the file cannot be read.
	 */
	static String BML2String( String fileName )
	throws IOException
	{
		//1. builds string representing the input BML file
		FileInputStream fis = new FileInputStream(fileName);
		InputStreamReader isr = new InputStreamReader( fis, "UTF8" );
		BufferedReader br = new BufferedReader(isr);
		StringBuffer inputBufferStr = new StringBuffer();
		String line = br.readLine();
		while( line != null )
		{
			inputBufferStr.append( line );
			// Lines are re-joined with the platform separator, so the original line endings of the
			// file are not kept.
			inputBufferStr.append( System.getProperty("line.separator") );
			line = br.readLine();
		}
		br.close();
		isr.close();
		fis.close();

		//2. Makes sure that the content is terminated by the string </report>.
		//If it is not present then add this termination string.
		String terminalRecord = "</report>";
		// Looks anywhere in the text, so a "</report>" that is present but not at the end
		// suppresses the append.
		int pos = inputBufferStr.lastIndexOf( terminalRecord );
		if( pos < 0 )
		{
			inputBufferStr.append( terminalRecord );
			inputBufferStr.append( System.getProperty("line.separator") );
		}

		//3. removes any leading characters before the first '<'
		while( inputBufferStr.length() > 0 )
		{
			// Step 2 guarantees a '<' exists, so this loop always stops at one and never empties
			// the buffer.
			char c = inputBufferStr.charAt(0);
			if( c == '<' ) 
			{
				break;
			}
			else inputBufferStr = inputBufferStr.deleteCharAt( 0 );

		}

		return inputBufferStr.toString();
	}
	
}
