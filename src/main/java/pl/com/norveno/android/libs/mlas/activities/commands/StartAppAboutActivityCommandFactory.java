package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.CommandFactory;

/**
 * Creates StartAppAboutActivityCommand from a Context parameter.
 */
public interface StartAppAboutActivityCommandFactory extends CommandFactory<StartAppAboutActivityCommand, Context> {

}
