/*
 * Sorts notes descending by note address by swapping the compareTo arguments.
 */
package pl.com.jalrovia;

import java.util.Comparator;

class NotesDescComparator implements Comparator<NoteItem> {

	@Override
    public int compare(NoteItem first, NoteItem second) {
		return second.getNoteAddress().compareTo(first.getNoteAddress());
	}

}
