/*
 * Contract between map tools and the view that hosts their buttons. Tools add, remove or swap View
 * items, and the registered listener is told, with the toolbar as sender, whenever the item set
 * changes.
 */
package pl.com.norveno.android.mapview;

import android.view.View;

/**
 * A toolbar that map tools fill with their own buttons; its listener hears each change of the
 * items.
 */
public interface CustomMapToolbar {

	void addItem(View item);

	boolean isEmpty();

	void removeItem(View item);

	void replaceItem(View oldItem, View newItem);

	void setOnItemCollectionChangeListener(OnItemCollectionChangeListener listener);

	interface OnItemCollectionChangeListener {
		void onCollectionChange(CustomMapToolbar sender);
	}
}
