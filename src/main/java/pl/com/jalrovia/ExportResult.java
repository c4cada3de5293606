/*
 * The two possible outcomes of an export: SUCCESS or FAILED.
 */
package pl.com.jalrovia;

public enum ExportResult {

  SUCCESS, FAILED;
}
