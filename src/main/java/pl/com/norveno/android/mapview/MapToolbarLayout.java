/*
 * Holds toolbar item views as children of a LinearLayout and reports every add, remove or replace
 * to one optional listener. Each of these methods rejects a null view with
 * IllegalArgumentException, changes the children first and only then notifies, so the listener
 * sees the updated layout. Emptiness is judged by child count alone.
 */
package pl.com.norveno.android.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MapToolbarLayout extends LinearLayout implements
    CustomMapToolbar
{
    /**
     * Single slot: setting a listener replaces the previous one, and null turns notifications off.
     */
    private OnItemCollectionChangeListener itemCollectionChangeListener = null;

    public MapToolbarLayout(Context context)
    {
        super(context);
    }

    public MapToolbarLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void addItem(View item)
    {
        if (item == null)
        {
            throw new IllegalArgumentException("Item cannot be a null reference."); //$NON-NLS-1$
        }

        this.addView(item);
        raiseItemCollectionChange();
    }

    @Override
    public boolean isEmpty()
    {
        return this.getChildCount() == 0;
    }

    @Override
    public void removeItem(View item)
    {
        if (item == null)
        {
            throw new IllegalArgumentException("Item cannot be a null reference."); //$NON-NLS-1$
        }

        this.removeView(item);
        raiseItemCollectionChange();
    }

    @Override
    public void setOnItemCollectionChangeListener(OnItemCollectionChangeListener listener)
    {
        this.itemCollectionChangeListener = listener;
    }

    private void raiseItemCollectionChange()
    {
        if (this.itemCollectionChangeListener != null)
        {
            this.itemCollectionChangeListener.onCollectionChange(this);
        }
    }

    @Override
    public void replaceItem(View oldItem, View newItem)
    {
        if (oldItem == null)
        {
            throw new IllegalArgumentException("Old item cannot be a null reference."); //$NON-NLS-1$
        }
        if (newItem == null)
        {
            throw new IllegalArgumentException("New item cannot be a null reference."); //$NON-NLS-1$
        }

        // Adding the new view at the old item's index before removing the old one puts the new
        // view in its place. For example, replacing B in A, B, C with D gives A, D, C. If oldItem
        // is not a child, its index is -1 and the new view is appended.
        addView(newItem, indexOfChild(oldItem));
        removeView(oldItem);
        raiseItemCollectionChange();
    }

}
