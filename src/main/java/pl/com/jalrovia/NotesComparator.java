/*
 * Sorts notes ascending by note address, using the address's own compareTo.
 */
package pl.com.jalrovia;

import java.util.Comparator;

class NotesComparator implements Comparator<NoteItem> {

	@Override
    public int compare(NoteItem first, NoteItem second) {
		return first.getNoteAddress().compareTo(second.getNoteAddress());
	}

}
