/*
 * Lists the three fill modes a style can choose from: none, solid or pattern.
 */
package pl.com.norveno.android.libs.mlas.style.views;

public enum FillStyle {
	NONE, SOLID, PATTERN
}
