/*
 * Keeps one process-wide factory that may be registered only once. A second registration throws
 * IllegalStateException, and getInstance returns null until the first registration.
 */
package pl.com.norveno.android.amldata.dataimport;

public abstract class ShpFileImportTaskFactory {
	
	private static ShpFileImportTaskFactory instance;

	protected ShpFileImportTaskFactory() {
		
	}
	
	public abstract ShpFileImportTask createTask();
	
	public static ShpFileImportTaskFactory getInstance() {
		return instance;
	}

	public static synchronized void registerInstance(
			ShpFileImportTaskFactory customInstance) {
		if (instance != null)
			throw new IllegalStateException("Factory instance cannot be registered twice.");
		instance = customInstance;
	}

}
