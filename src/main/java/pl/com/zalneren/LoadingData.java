/*
 * Two-valued outcome of a load attempt: succeeded or failed.
 */
package pl.com.zalneren;

public enum LoadingData {
	SUCCESS,
	FAILED;
}
