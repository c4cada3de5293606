/*
 * Factory contract for StartNotesSettingsCommand whose parameters are typed as Context.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.CommandFactory;

public interface StartNotesSettingsCommandFactory extends CommandFactory<StartNotesSettingsCommand, Context> {

}
