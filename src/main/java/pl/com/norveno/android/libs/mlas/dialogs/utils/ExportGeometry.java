/*
 * Writes one JTS geometry to a KML or GPX file under the current project's goToTmp directory and
 * hands the file path to a ShareIntentPicker dialog. export and open both go through getFile,
 * which calls generateGoToFile: createEmptyFile makes the directory and file, then the text from
 * generateKML or generateGPX is written into it. Any failure yields null and an error toast, with
 * no dialog. export shows the picker with a fixed MIME type; open passes the caller's MIME type
 * with sending and saving turned off. removeAllGoToTmpFiles deletes the directory.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ExportGeometry {

    private static final String GOTO_FILE_DIR = "goToTmp";
    public static final String KML = ".kml";
    public static final String GPX = ".gpx";
    /**
     * The header opens the Document and one Placemark, and the footer closes both, so the whole
     * geometry is written as a single placemark.
     */
    private static final String KML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<name>mLAS - KML</name>\n<Placemark>\n";
	private static final String KML_FOOTER = "</Placemark>\n</Document>\n</kml>";
	private static final String GPX_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx>\n\t<trk>\n";
	private static final String GPX_FOOTER = "\t</trk>\n</gpx>";

	private ExportGeometry() {

	}
	
	/**
	 * The kml argument is the file extension, KML or GPX; any other value makes generateGoToFile
	 * return null, so only the error toast appears.
	 */
	public static void export(String kml, String layerName, String description, Geometry geometry, AppCompatActivity activity) {

		File file = getFile(kml, layerName, description, geometry, activity);

		if(file == null) {
			return;
		}

		sendActionSendIntent(file.getAbsolutePath(), activity);
	}

	public static void open(String mimeType, String kml, String layerName, String description, Geometry geometry, AppCompatActivity activity) {
		File file = getFile(kml, layerName, description, geometry, activity);

		if(file == null) {
			return;
		}

		sendActionViewIntent(file.getAbsolutePath(), mimeType, activity);
	}

	private static File getFile(String kml, String layerName, String description, Geometry geometry, AppCompatActivity activity) {
		File file = generateGoToFile(kml, layerName, description, geometry);

		if(file == null) {
			Toast.makeText(activity, activity.getString(R.string.goto_error_during_file_generation), Toast.LENGTH_SHORT).show();
			return null;
		}
		return file;
	}

	private static void sendActionSendIntent(String absolutePath, AppCompatActivity activity) {
		ShareIntentPicker shareIntentPicker = new ShareIntentPicker();

		Bundle shareIntentBundle = new Bundle();
		// The picker reads the path, the MIME type and the flags from these bundle keys.
		shareIntentBundle.putString("fileUriKey", absolutePath);
		shareIntentBundle.putString("fileMimePicker", "application/txt");
		shareIntentBundle.putBoolean("viewFile", true);
		shareIntentPicker.setArguments(shareIntentBundle);

		// commitAllowingStateLoss lets the dialog be added even after the activity has saved its
		// state.
		activity.getSupportFragmentManager()
				.beginTransaction()
				.add(shareIntentPicker, "intent_picker_dialog_fragment")
				.commitAllowingStateLoss();
	}

	private static void sendActionViewIntent(String absolutePath, String mimeType, AppCompatActivity activity) {
        // Exceptions while adding the picker are printed and swallowed, so open returns normally.
        try {
        ShareIntentPicker shareIntentPicker = new ShareIntentPicker();

            Bundle shareIntentBundle = new Bundle();
            shareIntentBundle.putString("fileUriKey", absolutePath);
            shareIntentBundle.putString("fileMimePicker", mimeType);
            shareIntentBundle.putBoolean("viewFile", true);
            shareIntentBundle.putBoolean("sendFile", false);
            shareIntentBundle.putBoolean("saveFile", false);
            shareIntentPicker.setArguments(shareIntentBundle);

            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(shareIntentPicker, "intent_picker_dialog_fragment")
                    .commitAllowingStateLoss();
        }
        catch (Exception e){
            e.printStackTrace();
        }
	}

	private static String generateKML(String layerName, String description, Geometry geometry) {
		StringBuilder file = new StringBuilder();
		file.append(KML_HEADER);
		file.append("    <name>").append(escapeXml(layerName)).append("</name>\n");
		file.append("    <description>").append(escapeXml(description)).append("</description>\n");

		// MultiLineString and LineString become a KML LineString and Point becomes a Point; every
		// other type, including MultiPoint and MultiPolygon, goes to the Polygon branch.
		if("MultiLineString".equals(geometry.getGeometryType()) || "LineString".equals(geometry.getGeometryType())) {
			file.append(generateLineStringCore(geometry));
		} else if ("Point".equals(geometry.getGeometryType())) {
			file.append(generatePointCore(geometry));
		} else {
			file.append(generatePolygonCore(geometry));
		}

		file.append(KML_FOOTER);

		return file.toString();
	}

	private static StringBuilder generatePolygonCore(Geometry geometry) {
		StringBuilder builder = new StringBuilder();
		builder.append("    <Polygon>");
		builder.append("<extrude>1</extrude>");
		builder.append("<outerBoundaryIs><LinearRing>\n");
		builder.append("        <coordinates>\n");

		// getCoordinates returns all of the geometry's coordinates in one array, written in order
		// as x,y with no altitude; for example, (21.0, 52.2) becomes the line "21.0,52.2".
		Coordinate[] coords = geometry.getCoordinates();

		for(int i = 0; i<coords.length; i++) {
			Coordinate c = coords[i];
			builder.append("        ").
					append(c.x).
					append(",").
					append(c.y).
					append("\n");
		}

		builder.append("        </coordinates>\n");

		builder.append("    </LinearRing></outerBoundaryIs>");
		builder.append("</Polygon>\n");

		return builder;
	}

	private static StringBuilder generateLineStringCore(Geometry geometry) {
		StringBuilder builder = new StringBuilder();
		builder.append("    <LineString>\n");
		builder.append("        <coordinates>\n");

		Coordinate[] coords = geometry.getCoordinates();

		// Each coordinate becomes x,y,0; for example, (21.0, 52.2) gives "21.0,52.2,0".
		for(int i = 0; i<coords.length; i++) {
			Coordinate c = coords[i];
			builder.append("        ").
					append(c.x).
					append(",").
					append(c.y).
					append(",0\n");
		}

		builder.append("        </coordinates>\n");

		builder.append("    </LineString>\n");

		return builder;
	}
	
	private static StringBuilder generatePointCore(Geometry geometry) {
		StringBuilder builder = new StringBuilder();
		builder.append("    <Point>\n");
		builder.append("        <coordinates>\n");

		Coordinate[] coords = geometry.getCoordinates();

		// A Point yields at most one coordinate, so at most one line is written here.
		for(int i = 0; i<coords.length; i++) {
			Coordinate c = coords[i];
			builder.append("        ").
					append(c.x).
					append(",").
					append(c.y).
					append(",0\n");
		}

		builder.append("        </coordinates>\n");

		builder.append("    </Point>\n");

		return builder;
	}

	/**
	 * Each coordinate's x goes to lon and its y to lat, all within one trkseg; for example, (21.0,
	 * 52.2) gives <trkpt lon="21.0" lat="52.2"/>.
	 */
	public static String generateGPX(String layerName, String description, Geometry geometry) {
		StringBuilder file = new StringBuilder();
		file.append(GPX_HEADER);
		file.append("    <name>").append(escapeXml(layerName)).append("</name>\n");
		file.append("    <desc>").append(escapeXml(description)).append("</desc>\n");
		file.append("    <trkseg>\n");

		Coordinate[] coords = geometry.getCoordinates();

		for(int i = 0; i<coords.length; i++) {
			Coordinate c = coords[i];
			file.append("        <trkpt lon=\"").
					append(c.x).
					append("\" lat=\"").
					append(c.y).
					append("\"/>\n");
		}

		file.append("</trkseg>\n");
		file.append(GPX_FOOTER);

		return file.toString();
	}

	/**
	 * Null passes through, and StringBuilder.append then writes the text "null".
	 */
	private static String escapeXml(String text) {
		if(text == null) {
			return null;
		}
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// again; "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static File createEmptyFile(String fileType, String layerName) {
		String dirPath = AppProperties.getInstance().getProjectsPath();
		String projectName = AppProperties.getInstance().getCurrentProjectName();
		// mkdir creates only the last directory level and its result is ignored; an existing
		// directory is reused.
		File projectDir = new File(dirPath + File.separator + projectName + File.separator + GOTO_FILE_DIR);
		projectDir.mkdir();

		// The file name is the layer name plus the extension, so "Road" and ".kml" give
		// "Road.kml"; an existing file of that name is kept by createNewFile and its content is
		// replaced when it is opened for writing.
		File newFile = new File(projectDir, layerName+fileType);

		try {
			newFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return newFile;
	}

	public static File generateGoToFile(String kml, String layerName, String description, Geometry geometry) {
		File emptyFile = createEmptyFile(kml, layerName);

		if(emptyFile == null) {
			return null;
		}

		// try-with-resources closes the stream on every path; with an unknown extension null is
		// returned, but the empty file stays on disk.
		try (FileOutputStream out = new FileOutputStream(emptyFile)){
			if(KML.equals(kml)) {
				// getBytes uses the platform default charset, which is UTF-8 on Android and
				// matches the encoding the headers declare.
				out.write(generateKML(layerName, description, geometry).getBytes());
			} else if(GPX.equals(kml)) {
				out.write(generateGPX(layerName, description, geometry).getBytes());
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return emptyFile;
	}

	/**
	 * Removes the current project's whole goToTmp directory together with every file that export
	 * or open wrote there.
	 */
	public static void removeAllGoToTmpFiles() {
		String dirPath = AppProperties.getInstance().getProjectsPath();
		String projectName = AppProperties.getInstance().getCurrentProjectName();
		File projectDir = new File(dirPath + File.separator + projectName + File.separator + GOTO_FILE_DIR);
		FileHelper.deleteDirectoryWithContent(projectDir);
	}
}
