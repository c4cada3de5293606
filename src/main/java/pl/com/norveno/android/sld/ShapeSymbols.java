package pl.com.norveno.android.sld;

/**
 * The well-known marks of a pattern fill (shape://name in SLD).
 */
public enum ShapeSymbols {
	BACKSLASH, SLASH, VERTLINE, HORLINE, DOT, PLUS, TIMES, OARROW, CARROW
}
