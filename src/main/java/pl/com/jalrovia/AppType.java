/*
 * The two application variants, FULL and LITE, as plain constants.
 */
package pl.com.jalrovia;

public enum AppType {

  FULL, LITE;

}
