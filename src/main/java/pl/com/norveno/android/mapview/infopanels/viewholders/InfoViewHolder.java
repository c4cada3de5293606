/*
 * Base RecyclerView holder for every info panel row. Each holder keeps an expanded flag, loaded at
 * construction from InfoPanelPersister under the subclass's simple name, and bind shows either the
 * opened title with the details or the closed title without them. A touch listener flips the flag
 * when the press and release are under 10 pixels apart, tells the listener the row position and
 * stores the new state. Subclasses fill their detail views only while isExpanded is true.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.InfoPanelPersister;
import pl.com.norveno.android.mapview.infopanels.InfoPanelsRecyclerView;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public abstract class InfoViewHolder extends RecyclerView.ViewHolder {

    private LinearLayout details;
    private TextView title;
    /**
     * Read once in the constructor; holders of the same subclass start from the same stored value
     * but then change independently in memory.
     */
    protected boolean isExpanded;
    private ImageView expandImg;
    private ViewHolderChangeListener viewHolderChangeListener;
    /**
     * Touch x positions at press and at release or cancel, compared to tell a tap from a
     * horizontal drag.
     */
    private float x1;
    private float x2;

    public InfoViewHolder(View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView);
        this.viewHolderChangeListener = viewHolderChangeListener;
        isExpanded = InfoPanelPersister.getPanelState(itemView.getContext(),this.getClass().getSimpleName());
        setExpandListener(itemView);
        this.title = itemView.findViewById(R.id.list_item_info_title);
        this.details = itemView.findViewById(R.id.list_item_info_details);
        this.expandImg = itemView.findViewById(R.id.list_item_info_expand);
    }

    public void bind(InfoModel model) {
        if(isExpanded) {
            title.setText(model.getTitleOpened());
            details.setVisibility(View.VISIBLE);
            expandImg.setImageResource(R.drawable.ic_round_expand_less_24);
        } else {
            title.setText(model.getTitleClosed());
            details.setVisibility(View.GONE);
            expandImg.setImageResource(R.drawable.ic_round_expand_more_24);
        }
    }

    private void setExpandListener(View itemView) {
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pass event to InfoPanelsRecyclerView
                ((InfoPanelsRecyclerView) v.getParent()).onTouchEvent(event);
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        x2 = event.getX();
                        // Example: a press at x=100 and a release at x=106 give 6 < 10, so the
                        // panel toggles; a release at x=130 gives 30 and nothing changes. The
                        // toggle also needs InfoPanelPersister.isExpanded to report true for this
                        // context.
                        if(Math.abs(x2 - x1) < 10 && InfoPanelPersister.isExpanded(v.getContext())){
                            isExpanded = !isExpanded;
                            viewHolderChangeListener.onViewHolderChange(getLayoutPosition());
                            InfoPanelPersister.persistPanelState(itemView.getContext(),InfoViewHolder.this.getClass().getSimpleName(),isExpanded);
                            Log.d("AnotherAdapter","setExpandListener " + getLayoutPosition() + " " + isExpanded);
                        }
                        break;
                }
                // Returning true consumes every event, after the parent has already received it
                // above.
                return true;
            }
        });

    }

    /**
     * A null, empty or whitespace-only value hides the view and leaves its old text in place; any
     * other value is set and made visible, so a view hidden on one bind reappears once a value
     * arrives.
     */
    protected void setValueWithVisibility(TextView valueText, String value){
        if(value == null || value.trim().isEmpty()) {
            valueText.setVisibility(View.GONE);
        } else {
            valueText.setText(value);
            valueText.setVisibility(View.VISIBLE);
        }
    }

}
