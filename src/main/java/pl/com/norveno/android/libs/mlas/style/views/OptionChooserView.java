/*
 * Wraps an option chooser scroll inflated from a layout resource and forwards options and the
 * change listener to it. Both constructors inflate view_option_chooser into this view and look up
 * symbol_scroll, which both forwarding methods depend on.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import pl.com.norveno.android.libs.mlas.R;

public class OptionChooserView extends LinearLayout {

	private OptionChooserScroll pointSymbolsScroll;
	
	public OptionChooserView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as root attaches the inflated contents to this layout and returns this
		// view, so the lookup searches the new children.
		View view = inflater.inflate(R.layout.view_option_chooser, this);
		pointSymbolsScroll = view.findViewById(R.id.symbol_scroll);
	}

	public OptionChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_option_chooser, this);
		pointSymbolsScroll = view.findViewById(R.id.symbol_scroll);
	}
	
	public void setSymbolOptions(List<? extends OptionPreviewView> symbolOptions) {
		// Replaces any earlier options; a null list makes the scroll throw IllegalStateException.
		pointSymbolsScroll.setOptions(symbolOptions);
	}
	
	public void setOnSymbolChangedListener(OptionChooserScroll.OnOptionChangedListener listener) {
		pointSymbolsScroll.setOnSymbolChangesListener(listener);
	}
}
