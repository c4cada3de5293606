/*
 * Two stock modes, ROD and WOD, with no behaviour of their own.
 */
package pl.com.jalrovia;

public enum WoodStockMode
{
	ROD,
	WOD
}
