/*
 * Shows DefaultStyle entries as a list of names, one text row each. Row views that the list
 * recycles are reused, and each view keeps its TextView in a holder stored as the view tag.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mlas.R;

public class StyleSelectorAdapter extends ArrayAdapter<DefaultStyle> {
    public StyleSelectorAdapter(Context context, List<DefaultStyle> lista) {
        // The layout given to the superclass is the same one getView inflates itself.
        super(context, R.layout.list_item, lista);
    }

    @Override
    public @NonNull View getView(final int id, View layoutView, @NonNull ViewGroup parent) {
        if (layoutView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            layoutView = layoutInflater.inflate(R.layout.list_item, parent, false);
        }
        // A recycled row already carries its holder, so findViewById runs once per row view rather
        // than on every bind.
        ViewHolder viewHolder = (ViewHolder) layoutView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.textView = layoutView.findViewById(R.id.rowtext);
            layoutView.setTag(viewHolder);
        }

        // id is the position in the list, and it is used as such to fetch the item.
        DefaultStyle row = getItem(id);
        viewHolder.textView.setText(row.getName());
        return layoutView;
    }

    private class ViewHolder {
        TextView textView;
    }
}
