/*
 * Raw HashMap subtype whose only added member is the DATE_TO key.
 */
package pl.com.zalneren;

import java.util.HashMap;

/**
 * Filtr wyszukiwania
 */
public class SFilter extends HashMap {

    public static final String DATE_TO = "DateTo";

}
