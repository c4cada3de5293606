/*
 * File kinds offered to pickers, each with an extension and one or more MIME strings. The
 * extension is empty for ALL and the media kinds, and the first MIME string serves as the default.
 */
package pl.com.norveno.android.libs.commons.filepicker;

public enum FilePickerTypes {
	ALL("", "*/*"),
	ZIP("zip", "application/zip", "multipart/x-zip", "application/zip-compressed", "application/x-zip-compressed"),
    DXF("dxf", "application/dxf"),
	TIF("tif", "image/tif"),
    TIFF("tiff", "image/tiff"),
    GPKG("gpkg", "application/octet-stream"),
    TXT("txt", "text/plain"),
    CSV("csv", "text/csv", "text/comma-separated-values"),
    XLS("xls", "application/vnd.ms-excel"),
    KML("kml", "application/vnd.google-earth.kml+xml"),
    GPX("gpx", "application/gpx+xml"),
	PDF("pdf", "application/pdf"),

    PHOTOS("", "image/*"),
    MOVIES("", "video/*"),
    RECORDS("", "audio/*");

	private final String[] mimes;
    public String ext;

	FilePickerTypes(String ext, String... mimes) {
		this.mimes = mimes;
        this.ext = ext;
	}

	/**
	 * Returns the first listed MIME string, for example application/zip for ZIP.
	 */
	public String getDefaultMime() {
		return mimes[0];
	}

	public String[] getAllMimes() {
		return mimes;
	}

	public boolean hasMultipleMimeTypes() {
		return mimes.length > 1;
	}

    /**
     * Strips one leading dot and compares case-insensitively in declaration order, so ".KML" gives
     * KML and an empty string matches ALL first. An unknown extension throws
     * IllegalStateException.
     */
    public static FilePickerTypes determineByExtension(String ext) {
        String extWithoutDot = ext;
        if(ext.startsWith(".")) {
            extWithoutDot = ext.substring(1);
        }
        for (FilePickerTypes value: values()){
            if(value.ext.equalsIgnoreCase(extWithoutDot)) {
                return value;
            }
        }
        throw new IllegalStateException("unknown extenstion: " + ext);
    }
}
