/*
 * Lazily created singleton mapping a factory class to one registered factory instance.
 * registerFactory adds a factory only when its class is absent and reports whether it did,
 * unregisterFactory removes it, and getFactory returns the instance stored under that exact class,
 * or null when none is.
 */
package pl.com.norveno.android.libs.commons.commands;

import java.util.HashMap;

public final class CommandFactoryContainer {

	private static CommandFactoryContainer instance = null;
	private final HashMap<Class<CommandFactoryBase>, CommandFactoryBase> interfaceToFactoryMap = new HashMap<Class<CommandFactoryBase>, CommandFactoryBase>();
	private final Object interfaceToFactoryLock = new Object();

	@SuppressWarnings("unused")
	private CommandFactoryContainer() {}

	public static synchronized CommandFactoryContainer getInstance() {
		if (instance == null) instance = new CommandFactoryContainer();
		return instance;
	}

	public <T extends CommandFactoryBase> T getFactory(Class<T> factoryClass) {
		return (T) interfaceToFactoryMap.get(factoryClass);
	}

	public <T extends CommandFactoryBase> boolean registerFactory(Class<T> factoryClass, final T factory) {
		// The unlocked check skips the lock for classes already present; the repeat under the lock
		// keeps two concurrent registrations of one class from both inserting.
		if (interfaceToFactoryMap.containsKey(factoryClass))
			return false;
		
		synchronized (interfaceToFactoryLock) {
			if (interfaceToFactoryMap.containsKey(factoryClass))
				return false;
			interfaceToFactoryMap.put((Class<CommandFactoryBase>) factoryClass, factory);
		}

		return true;
	}

	public boolean unregisterFactory(Class<CommandFactoryBase> factoryClass ) {
		synchronized (interfaceToFactoryLock) {
			if (interfaceToFactoryMap.containsKey(factoryClass) == false)
				return false;
			interfaceToFactoryMap.remove(factoryClass);
		}
		
		return true;
	}
}
