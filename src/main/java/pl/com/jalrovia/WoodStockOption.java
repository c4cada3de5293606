/*
 * Two stock choices, STOCK and ALL, holding no data or behaviour.
 */
package pl.com.jalrovia;

public enum WoodStockOption
{
	STOCK,
	ALL,
}
