package pl.com.norveno.android.amldata;

import java.util.Collection;

/**
 * Stores and manages record selections over referenced tables.
 */
public interface RecordSelectionService {

	/**
	 * Gets information about current selection
	 */
	RecordSelectionInfo getSelection();
	
	/**
	 * Gets list of items in current selection
	 * 
	 * @param type - table identifier
	 */
	Collection<RecordSelectionInfo> getSelectionList(int type);
	
	/**
	 * Adds new selection
	 * 
	 * @param selectionInfo - selection info object with all information about added selection (all fields except selectionId)
	 * @param items - collection of item Ids from reference table, belonging to current selection
	 */
	RecordSelectionInfo addSelection(RecordSelectionInfo selectionInfo, Collection<Long> items);

	/**
	 * Get id of the last added selection
	 */
	Long getLastSelectionId();

	/**
	 * Removes selection
	 */
	void removeSelection(long selectionId);

	/**
	 * Removes all existing selections
	 */
	void clearSelection();

}
