/*
 * InstantAutoComplete that shows an expand icon as its right compound drawable, installed by every
 * constructor. The icon gets square button_size_drop_down bounds before setCompoundDrawables,
 * because that call draws with the bounds the drawable already has. The code here attaches no
 * touch handling to the icon, so it only marks the field.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import pl.com.norveno.android.libs.commons.R;

/**
 * Klasa poszerzająca AutoComplete o drop down przy kursorze.
 */

public class DropDownInstantAutoComplete extends InstantAutoComplete {

    protected Drawable dropDownDrawable;

    public DropDownInstantAutoComplete(Context context) {
        super(context);

        createDropDownDrawable();
    }

    public DropDownInstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);

        createDropDownDrawable();
    }

    public DropDownInstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        createDropDownDrawable();
    }

    private void createDropDownDrawable() {
        dropDownDrawable = getResources().getDrawable(R.drawable.ic_action_expand);
        dropDownDrawable.setBounds(0, 0, (int) getResources().getDimension(R.dimen.button_size_drop_down),
                (int) getResources().getDimension(R.dimen.button_size_drop_down));

        setCompoundDrawables(null, null, dropDownDrawable, null);
    }


}
