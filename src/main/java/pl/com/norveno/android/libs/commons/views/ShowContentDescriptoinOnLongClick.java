/*
 * A single shared long-click listener, created lazily under the class lock, that shows the clicked
 * view's content description in a short toast.
 */
package pl.com.norveno.android.libs.commons.views;

import android.view.View;
import android.widget.Toast;

/**
 * <strong>Singleton</strong>
 */
public class ShowContentDescriptoinOnLongClick implements View.OnLongClickListener {
    private static ShowContentDescriptoinOnLongClick instance;

    public static synchronized ShowContentDescriptoinOnLongClick getInstance() {
        if (instance == null) {
            instance = new ShowContentDescriptoinOnLongClick();
        }
        return instance;
    }

    @Override
    public boolean onLongClick(View view) {
        CharSequence desc = view.getContentDescription();
        // Returning false leaves the long click unconsumed when the view has no description.
        if (desc==null) return false;
        Toast.makeText(view.getContext(), desc, Toast.LENGTH_SHORT).show();
        return true;
    }

}
