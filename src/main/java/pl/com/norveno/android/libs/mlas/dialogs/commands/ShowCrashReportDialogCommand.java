/*
 * Wraps a FragmentManager as a Command and exposes a shared FACTORY that builds one from untyped
 * parameters.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import androidx.fragment.app.FragmentManager;

import pl.com.norveno.android.libs.commons.commands.Command;

public class ShowCrashReportDialogCommand implements Command {
	
	public static final ShowCrashReportDialogCommandFactory FACTORY = new Factory();

	protected final FragmentManager fragmentManager;
		
	public ShowCrashReportDialogCommand(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
		
	}
	
	@Override
	public void executeCommand() {
	}
	
	private static class Factory implements ShowCrashReportDialogCommandFactory {
		@Override
		public ShowCrashReportDialogCommand createCommand(Object... parameters) {
			// Expects a FragmentManager as the first parameter; a wrong type throws
			// ClassCastException and an empty array throws ArrayIndexOutOfBoundsException.
			return new ShowCrashReportDialogCommand((FragmentManager) parameters[0]);
		}
	}
}
