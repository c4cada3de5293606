/*
 * Lists the four line modes: none, solid, dashed, and dashed with colour.
 */
package pl.com.norveno.android.libs.mlas.style.views;

public enum LineStyle {
	NONE, SOLID, DASHED, DASHED_WITH_COLOR
}
