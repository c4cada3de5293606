/*
 * Declares an empty class with no fields or methods.
 */
package pl.com.norveno.android.apps.mlaslite8;

public class DataBindingTriggerClass {
}
