/*
 * Wraps a non-null Context in a Command. Construction fails with IllegalArgumentException on null,
 * so the stored context is always set. The static FACTORY builds instances from the first varargs
 * Context and ignores the rest.
 */
package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.Command;

public class StartUpdateActivityCommand implements Command {

    public static final StartUpdateActivityCommandFactory  FACTORY = new Factory();
    protected final Context context;

    public StartUpdateActivityCommand(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context cannot be a null reference.");
        this.context = context;
    }

    @Override
    public void executeCommand() {

    }

    private static class Factory implements StartUpdateActivityCommandFactory {
        @Override
        public StartUpdateActivityCommand createCommand(Context... param) {
            // Called with no arguments this throws ArrayIndexOutOfBoundsException.
            return new StartUpdateActivityCommand(param[0]);
        }
    }
}
