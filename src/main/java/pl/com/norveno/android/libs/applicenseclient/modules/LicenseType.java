/*
 * Two license kinds, each carrying a fixed display string in funnyName.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

public enum LicenseType {
	SUBSCRIPTION("subskrypcyjna"), 
	FULL("bezterminowa");

	public final String funnyName;

	LicenseType(String funnyName) {
		this.funnyName = funnyName;
	}

}
