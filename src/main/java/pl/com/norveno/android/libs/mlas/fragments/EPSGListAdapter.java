/*
 * Shows EPSG definitions as list rows with their code and name, and tracks one selected position
 * that is highlighted and whose code getSelectedSrid returns. setSelectedEPSGPosition only stores
 * the new index and does not call notifyDataSetChanged, so the owner must refresh the list for the
 * highlight to move.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.mlas.R;

public class EPSGListAdapter extends ArrayAdapter<EPSGDefinition> {

    /**
     * Index into the adapter's items; getSelectedSrid needs it to be a valid position, since
     * getItem reads the list at this index.
     */
    int selectedEPSGPosition;

    public EPSGListAdapter(Context context, List<EPSGDefinition> ePSGDefinitionList, int preSelectedPos) {
        super (context, R.layout.dialog_epsg_picker_list_item,ePSGDefinitionList);
        selectedEPSGPosition = preSelectedPos;
    }

    public void setSelectedEPSGPosition(final int position){
        selectedEPSGPosition = position;
    }

    public String getSelectedSrid() {
        return getItem(selectedEPSGPosition).getCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled: a new row caches its two text views in a ViewHolder set as its tag,
        // and a reused row reads them back instead of searching the layout again.
        ViewHolder viewHolder;
        if (view == null ) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.dialog_epsg_picker_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.epsgCode = view.findViewById(R.id.epsg_code);
            viewHolder.epsgName = view.findViewById(R.id.epsg_name);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        EPSGDefinition epsgDefinition = getItem(position);
        viewHolder.epsgCode.setText(epsgDefinition.getCode());
        viewHolder.epsgName.setText(epsgDefinition.getName());

        // The else branch matters because a recycled row may still carry the highlight from the
        // position it showed before.
        if (selectedEPSGPosition == position)
            view.setBackgroundColor(getContext().getResources().getColor(R.color.last_picked_item_background));
        else
            view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

        return view;
    }


    private class ViewHolder {
        public TextView epsgCode;
        public TextView epsgName;
    }

}
