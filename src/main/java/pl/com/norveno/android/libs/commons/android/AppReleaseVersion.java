/*
 * Immutable holder of a release's code, full name, flavor and build type, read through AppRelease;
 * toString yields only the code.
 */
package pl.com.norveno.android.libs.commons.android;

public final class AppReleaseVersion {

	public final String code;
	public final String fullName;
	public final String flavor;
	public final String buildType;
	
	public AppReleaseVersion(String code, String fullName, String flavor, String buildType) {
		this.code = code;
		this.fullName = fullName;
		this.flavor = flavor;
		this.buildType = buildType;
	}
	
	@Override
	public String toString() {
		return code;
	}
}
