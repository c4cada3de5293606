/*
 * Holds an encoding code and an optional alternative code. EncodingFileReader passes null as
 * altCode for lines that have no alternative.
 */
package pl.com.norveno.android.libs.commons.encoding;

public class EncodingDefinition {

	private String code;
	private String altCode;

	public EncodingDefinition(String code, String altCode) {
		this.code = code;
		this.altCode = altCode;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getAltCode() {
		return altCode;
	}
}
