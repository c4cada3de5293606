/*
 * Abstract FrameLayout base for styler panels: subclasses refresh from a list of symbolizers and a
 * last-selected index, build styled rules, and report whether such rules are ready.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Rule;

public abstract class StylerView extends FrameLayout {
  public StylerView(Context context) {
    super(context);
  }
  public abstract void updateAdapter(Context context, ArrayList<BaseSymbolizer>  baseSymbolizers, int lastSelectedView);
  public abstract ArrayList<Rule> prepareStyledRule();
  public abstract boolean hasPreparedStyledRule();
}
