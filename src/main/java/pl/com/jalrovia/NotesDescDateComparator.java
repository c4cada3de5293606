/*
 * Sorts notes descending by control date by swapping the compareTo arguments.
 */
package pl.com.jalrovia;

import java.util.Comparator;

class NotesDescDateComparator implements Comparator<NoteItem> {

	@Override
    public int compare(NoteItem first, NoteItem second) {
		return second.getControlDate().compareTo(first.getControlDate());
	}

}
