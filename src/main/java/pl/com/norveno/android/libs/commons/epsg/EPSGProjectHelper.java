/*
 * Stores a project's EPSG code as the decimal text of an int in a file and reads it back from the
 * first line. Both methods turn any I/O or parse failure into IllegalStateException, so callers
 * get an unchecked error instead of a default value.
 */
package pl.com.norveno.android.libs.commons.epsg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class EPSGProjectHelper {
	public static final String PROJECT_CRS_FILE = "prj";
	public static int readProjectEpsg(File projectDir) {
		BufferedReader reader = null;
		try {
			// The File argument is opened as the file to read; PROJECT_CRS_FILE is not applied to
			// it here.
			reader = new BufferedReader(new FileReader(projectDir));
			// On an empty file readLine returns null, and Integer.valueOf then throws
			// NumberFormatException, which also ends in IllegalStateException.
			return Integer.valueOf(reader.readLine());
		} catch (IOException | NumberFormatException e) {
			throw new IllegalStateException("Invalid stored project EPSG");
		} finally {
			try {
				if(reader != null) reader.close();
			} catch (IOException e) {
				throw new IllegalStateException("Invalid stored project EPSG");
			}
		}
	}
	
	public static void writeProjectEpsg(int epsg, File projectDir) {
		BufferedWriter writer = null;
		try {
			// FileWriter replaces any existing content. The value is written without a trailing
			// newline, and readLine still returns it as the first line.
			writer = new BufferedWriter(new FileWriter(projectDir));
			writer.write(String.valueOf(epsg));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write project EPSG to file: " + e.getMessage());
		} finally {
			try {
				if(writer != null) writer.close();
			} catch (IOException e) {
				throw new IllegalStateException("Cannot write project EPSG to file: " + e.getMessage());
			}
		}
	}
}
