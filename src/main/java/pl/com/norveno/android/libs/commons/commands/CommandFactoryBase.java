package pl.com.norveno.android.libs.commons.commands;

/**
 * Common type of all command factories kept in CommandFactoryContainer.
 */
public interface CommandFactoryBase {
}
