/*
 * Keeps a process-wide factory slot and lazily builds one record selection service per factory.
 * getInstance returns null until registerInstance has been called; the code shown never puts
 * DEFAULT_INSTANCE into that slot.
 */
package pl.com.norveno.android.amldata;

public class RecordSelectionServiceFactory {

	public static final RecordSelectionServiceFactory DEFAULT_INSTANCE = new RecordSelectionServiceFactory();
			
	private static RecordSelectionServiceFactory instance = null;
	public static RecordSelectionServiceFactory getInstance() {
		return instance;
	}
	/**
	 * Accepts one non-null factory for the life of the process; a second call throws, even with
	 * the same object.
	 */
	public static synchronized void registerInstance(RecordSelectionServiceFactory instance) {
		if(instance == null) {
			throw new IllegalArgumentException("Service cannot be a null value.");
		}
		if(RecordSelectionServiceFactory.instance != null) {
			throw new IllegalStateException("Service instance cannot be registered twice.");
		}

		RecordSelectionServiceFactory.instance = instance;
	}
	
	private RecordSelectionService service = null;
	
	protected RecordSelectionServiceFactory() {
	}
	
	public RecordSelectionService getService() {
		
		// Locking on the factory makes concurrent first calls share a single
		// DorvoZaRecordSelectionService.
		synchronized (this) {
			if(service == null) {
				service = new DorvoZaRecordSelectionService();
			}
		}
		
		return service;
	}

}
