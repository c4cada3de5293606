package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.CommandFactory;

/**
 * Creates StartUpdateActivityCommand from a Context parameter.
 */
public interface StartUpdateActivityCommandFactory extends CommandFactory<StartUpdateActivityCommand, Context> {

}
