/*
 * Frame layout that inflates either a horizontal or a vertical licence layout and shows HTML
 * licence text in its inner TextView. The choice comes from the vertical styleable attribute, read
 * once in the constructor. Only the horizontal variant makes links in the text clickable.
 */
package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class MapViewLicenceText extends FrameLayout {
    private TextView licenceTextView;

    public MapViewLicenceText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MapViewLicenceText);
        boolean vertical = typedArray.getBoolean(R.styleable.MapViewLicenceText_vertical, false);
        // The flag is already copied into a local, so the TypedArray can be returned to its pool
        // straight away.
        typedArray.recycle();

        if (vertical) {
            inflate(context, R.layout.map_view_licence_vert, this);
        } else {
            inflate(context, R.layout.map_view_licence, this);
        }

        // Both layouts need a view with this id, since it is looked up for either orientation and
        // then used without a null check.
        licenceTextView = findViewById(R.id.map_view_licence_textView);
        if (!vertical) {
            licenceTextView.setMovementMethod(LinkMovementMethod.getInstance());    // enable to click links within underlying text
        }
    }

    public void setLicenceText(String licenceText) {
        // Null or empty input clears the text instead of being passed to Html.fromHtml.
        if (!StringUtils.isNullOrEmpty(licenceText)) {
            licenceTextView.setText(Html.fromHtml(licenceText));
        } else {
            licenceTextView.setText(StringUtils.EMPTY);
        }
    }

}
