/*
 * Opens the app's about screen: executeCommand builds an explicit Intent for AppAboutActivity from
 * the stored Context and starts it. Instances come from the constructor or from the shared
 * stateless FACTORY, which uses only the first varargs Context. A null Context is rejected when
 * the command is built, so execution never sees one.
 */
package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.activities.AppAboutActivity;

public class StartAppAboutActivityCommand implements Command {

    public static final StartAppAboutActivityCommandFactory FACTORY = new Factory();
    protected final Context context;

    public StartAppAboutActivityCommand(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context cannot be a null reference.");
        this.context = context;
    }

    @Override public void executeCommand() {
        Intent intent = new Intent(context, AppAboutActivity.class);
        context.startActivity(intent);

    }

    private static class Factory implements StartAppAboutActivityCommandFactory{

        @Override
        public StartAppAboutActivityCommand createCommand(Context... param) {
            // Called with no arguments this throws ArrayIndexOutOfBoundsException; arguments after
            // the first are ignored.
            return new StartAppAboutActivityCommand(param[0]);
        }
    }
}
