/*
 * Accepts a file only when its name ends in .shp, in any case, and its .shx and .dbf companions
 * exist in the same directory.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.File;
import java.io.FilenameFilter;

import pl.com.norveno.android.libs.commons.io.FileHelper;

public class ShpFileFilter implements FilenameFilter {
	
	private final String SHP = ".shp";		// *.shp
	private final String SHX = ".shx";		// *.shx
	private final String DBF = ".dbf";		// *.dbf
	

	@Override
	public boolean accept(File dir, String filename) {
		// Lower-casing is used only for the extension test; the companion lookups below use the
		// original name.
		final String f = filename.toLowerCase();
		if (!f.endsWith(SHP)) {		// selects only *.shp files
			return false;
		} 
		
		// Companion names are the base name from FileHelper.getFileWithoutExtension plus a
		// lower-case suffix, so "Roads.SHP" needs "Roads.shx" and "Roads.dbf".
		return containsShx(dir, filename) && containsDbf(dir, filename);
		
	}
	
	
	private boolean containsShx(File dir, String filename) {
		return new File(dir, FileHelper.getFileWithoutExtension(filename)+SHX).exists();
	}
	
	private boolean containsDbf(File dir, String filename) {
		return new File(dir, FileHelper.getFileWithoutExtension(filename)+DBF).exists();
	}

}
