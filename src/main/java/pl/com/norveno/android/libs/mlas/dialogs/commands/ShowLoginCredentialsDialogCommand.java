/*
 * Wraps a FragmentManager as a Command and exposes a shared FACTORY that builds one from untyped
 * parameters.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import androidx.fragment.app.FragmentManager;

import pl.com.norveno.android.libs.commons.commands.Command;

public class ShowLoginCredentialsDialogCommand implements Command {
	
	public final static ShowLoginCredentialsDialogCommandFactory FACTORY = new Factory();
	
	protected final FragmentManager fragmentManager;
	
	public ShowLoginCredentialsDialogCommand(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	@Override
	public void executeCommand() {

	}
	
	private static class Factory implements ShowLoginCredentialsDialogCommandFactory {
		@Override
		public ShowLoginCredentialsDialogCommand createCommand(Object... parameters) {
			// Expects a FragmentManager as the first parameter; a wrong type throws
			// ClassCastException and an empty array throws ArrayIndexOutOfBoundsException.
			return new ShowLoginCredentialsDialogCommand((FragmentManager) parameters[0]);
		}
	}
}
