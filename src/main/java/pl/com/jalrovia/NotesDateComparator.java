/*
 * Sorts notes ascending by control date, using the date's own compareTo.
 */
package pl.com.jalrovia;

import java.util.Comparator;

class NotesDateComparator implements Comparator<NoteItem> {

	@Override
    public int compare(NoteItem first, NoteItem second) {
		return first.getControlDate().compareTo(second.getControlDate());
	}

}
