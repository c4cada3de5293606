/*
 * Wraps a Context as a Command and exposes a shared FACTORY whose parameters are typed as Context,
 * so no cast is needed.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.Command;

public class StartNotesSettingsCommand implements Command {
	
	public final static StartNotesSettingsCommandFactory FACTORY = new Factory();
	
	protected final Context context;
	
	public StartNotesSettingsCommand(Context context) {
		this.context = context;
	}

	@Override
	public void executeCommand() {

	}
	
	private static class Factory implements StartNotesSettingsCommandFactory {
		@Override
		public StartNotesSettingsCommand createCommand(Context ...parameters) {
			// Only the first Context is used; an empty call throws ArrayIndexOutOfBoundsException.
			return new StartNotesSettingsCommand(parameters[0]);
		}
	}
}
