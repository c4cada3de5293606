/*
 * Reads a font file fully into memory and saves its bytes as a font-type StyleResource row keyed
 * by the file name, under the group given to the constructor. importFontFile looks up an existing
 * row by that name, then updates it if found or creates it otherwise. A missing font file is only
 * logged. A database failure is logged and rethrown as an IOException so the caller can abort its
 * import.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.properties.AppProperties;

public class FontResourceImporter {
	private static final String TAG = FontResourceImporter.class.getSimpleName();
	/**
	 * Group written on every resource saved by this instance; ImportOSMDataService passes "osm".
	 */
	private String groupName;
	
	public FontResourceImporter(String groupName) {
		this.groupName = groupName;
	}
	
	public void importFontFile(File fontFile, MetaDatabaseHelper metaDb) throws IOException {
        InputStream fin;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
	        fin = new FileInputStream(fontFile);
	        try {
		        Dao<StyleResource, String> dao = metaDb.getDao(StyleResource.class);
		        // The file name alone is the row id, so two fonts with the same name in different
		        // folders share one row; null means no row exists yet.
		        StyleResource resource = dao.queryForId(fontFile.getName());
		        IOUtils.copy(fin, bout);
	
		        String path = AppProperties.getInstance().getAppPath();
		        
		        File font_faFile = new File(path, fontFile.getName());
		        // A file with the same name under the app path is removed if present; the result
		        // of delete is not checked.
		        if(font_faFile.exists()) {
		        	font_faFile.delete();
		        }
	        
		        // Existence has to be recorded before the null branch below, because after it
		        // resource is never null and update versus create could no longer be told apart.
		        boolean exists = resource != null;
		        if(resource == null) {
		        	resource = new StyleResource();
		        	resource.setName(fontFile.getName());
		        }
	        	// Type, group and data are overwritten on existing rows too, so re-importing a
	        	// font replaces its bytes and moves it into this importer's group.
	        	resource.setType(StyleResource.StyleResourceType.FONT.toString());
				resource.setGroup(groupName);
				resource.setData(bout.toByteArray());	
	        
				if(exists) {
					dao.update(resource);
				} else {
					dao.create(resource);
				}
	        } finally {
		        fin.close();
		        bout.close();
	        }
        } catch (FileNotFoundException e) {
	        // Ignoruj brak pliku czcionki
	        Log.e(TAG,"Could not find OSM font file "+fontFile.getName());
        } catch (SQLException e) {
        	Log.e(TAG,"Could not save font resource "+fontFile.getName()+": "+e.getMessage());
        	// Rethrowing lets importExtractedPackage turn the failure into an SQLException, which
        	// rolls back the whole package import.
        	throw new IOException(e);
        }
	}
	
}
