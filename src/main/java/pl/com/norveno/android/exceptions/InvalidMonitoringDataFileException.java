/*
 * Checked exception whose message prefixes the given reason about a monitoring data file.
 */
package pl.com.norveno.android.exceptions;

public class InvalidMonitoringDataFileException extends Exception {
	public InvalidMonitoringDataFileException(String reason) {
		super("Invalid monitoring data file: " + reason);
	}
}
