/*
 * Holds one EPSG entry parsed by EPSGFileReader: the code as a string, its name and its projection
 * string.
 */
package pl.com.norveno.android.libs.commons.epsg;

public class EPSGDefinition {
	
	private String code;
	private String name;
	private String projStr;
	
	public EPSGDefinition(String code, String name, String projStr) {
		this.code = code;
		this.name = name;
		this.projStr = projStr;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getName() {
		return name;
	}
	
	public String getProjStr() {
		return projStr;
	}
	
	@Override
	public String toString() {
		// For example, code "123", name "N" and projStr "P" render as "123 (N) P".
		return code + " (" + name + ") " + projStr;
	}
}
