/*
 * Tells a date callback which end of a range was picked.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

enum DateRange
{
	FROM,
	TO
}
