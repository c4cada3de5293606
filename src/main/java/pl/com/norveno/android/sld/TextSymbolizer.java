/*
 * Holds the text-label settings of a symbolizer (font style, weight and size, colours, halo,
 * anchor point, displacement, line placement and rotation) and turns them into Android Paint
 * objects for drawing. getLabelPaint and getLabelHaloPaint build the two Paints lazily and cache
 * them. Every setter that changes a value a Paint reads clears that cache through resetLabelPaint
 * or resetLabelHaloPaint, and font style or weight changes go through updateLabelFontTypeface
 * first. writeToParcel appends to the base class's parcel data, and the Parcel constructor reads
 * it back in the same order, rebuilding the typeface at the end.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class TextSymbolizer extends BaseSymbolizer {

    /**
     * Same value the constructors assign to maxDisplacement.
     */
    public static final float defaultMaxDisplacement = 120f;

    public static final float customMaxDisplacement = 50F;

    /**
     * <p> Domyslna wartosc anchor point</p>
     */
    public static final float defaultLabelAnchorPoint = 0.0f;

    /**
     * <p> Domyslna wartosc promienia <i>halo</i></p>
     */
    public static final float defaultLabelHaloRadius = 0.0f;

    public static final int defaultLabelSpaceAround = -1; // -1 means compute automatically, internally
    /**
     * Opaque white: the starting label and halo colour, and the fallback when an empty or null
     * fill colour string is given.
     */
    private static final int defaultLabelColor = Color.WHITE;
    /**
     * Alpha in the range 0 to 255; 255 makes the halo fully opaque.
     */
    public static final int defaultLabelOpacity = 255;

    /**
     * Stroke width of the label paint when the halo radius is exactly zero.
     */
    private static final float defaultLabelStrokeWidth = 1.0f;

    /**
     * Only the exact, case-sensitive string "italic" changes the typeface; see
     * updateLabelFontTypeface.
     */
    private String LabelFontStyle = "";
    private float labelFontSize;
    /**
     * Only the exact, case-sensitive string "bold" changes the typeface.
     */
    private String LabelFontWeight = "";
    /**
     * Only FixedValue and ValueFromAttribute keep their data through parcelling; any other kind
     * comes back as AutoValue.
     */
    private LabelRotation.RotationType rotationType;

    public static final Parcelable.Creator<TextSymbolizer> CREATOR = new Parcelable.Creator<TextSymbolizer>() {
        @Override
        public TextSymbolizer createFromParcel(Parcel parcel) {
            return new TextSymbolizer(parcel);
        }

        @Override
        public TextSymbolizer[] newArray(int i) {
            return new TextSymbolizer[i];
        }
    };
    private boolean LabelGrouping;              // grupowaie etykiet
    private LabelContent labelContent;

    /**
     * Anchor point, parsed from strings by its setters; 0 by default.
     */
    private float LabelAnchorPointX;
    private float LabelAnchorPointY;

    /**
     * Nullable: null means no displacement was set. The getters report null as 0, and the parcel
     * code writes these values as possibly null strings, so the null survives a round trip.
     */
    private Float displacementX;
    private Float displacementY;
    private float maxDisplacement;

    private boolean linePlacement;              // czy lokowac etykiety przy liniach
    private boolean followLine;                 // czy etykieta ma podazac za kształtem linii
    private float perpendicularOffset;          // przesunięcie prostopadłe od linii

    /**
     * The halo radius is also the halo stroke width; a value of 0 or less means there is no halo
     * paint.
     */
    private float LabelHaloRadius;
    private int LabelHaloColor;
    /**
     * Halo alpha from 0 to 255, as converted by setLabelHaloFillOpacity.
     */
    private int LabelHaloFillOpacity;
    private int LabelColor;

    /**
     * Derived from style and weight; only updateLabelFontTypeface assigns it after construction.
     */
    private Typeface LabelFontTypeface;
    /**
     * Automatically computes space around label if set to -1 (default)
     */
    private float labelSpaceAround;

    /**
     * Sets every default explicitly. Font size starts at 0 and the style and weight strings start
     * empty, so the typeface is the default one.
     */
    public TextSymbolizer(String name, float minScaleDenominator, float maxScaleDenominator) {
        super(name, minScaleDenominator, maxScaleDenominator);
        LabelGrouping = false;
        LabelAnchorPointX = 0.0f;
        LabelAnchorPointY = 0.0f;
        maxDisplacement = 120f;
        linePlacement = false;
        followLine = false;
        perpendicularOffset =0.0f;
        LabelHaloRadius = defaultLabelHaloRadius;
        LabelHaloColor = defaultLabelColor;
        LabelHaloFillOpacity = defaultLabelOpacity;
        LabelColor = defaultLabelColor;
        LabelFontTypeface = Typeface.DEFAULT;
        rotationType = new LabelRotation.AutoValue(); // auto is default
        this.labelSpaceAround = -1;
    }

    /**
     * zaimplementowanie Parcelable
     */
    public TextSymbolizer(Parcel parcel) {
        // Fields are first reset to defaults, then overwritten from the parcel in exactly the
        // order writeToParcel wrote them, after super has read the base class data.
        super(parcel);
        LabelGrouping = false;
        LabelAnchorPointX = 0.0f;
        LabelAnchorPointY = 0.0f;
        maxDisplacement = 120f;
        linePlacement = false;
        followLine = false;
        perpendicularOffset = 0.0f;
        LabelHaloRadius = 0.0f;
        LabelHaloColor = Color.WHITE;
        LabelHaloFillOpacity = 255;
        LabelColor = Color.WHITE;
        LabelFontTypeface = Typeface.DEFAULT;
        rotationType = new LabelRotation.AutoValue(); // auto is default
        labelSpaceAround = -1;
        LabelFontStyle = parcel.readString();
        labelFontSize = parcel.readFloat();
        LabelFontWeight = parcel.readString();
        LabelGrouping = (parcel.readInt() == 1);
        labelContent = parcel.readParcelable(LabelContent.class.getClassLoader());
        LabelAnchorPointX = parcel.readFloat();
        LabelAnchorPointY = parcel.readFloat();
        LabelHaloRadius = parcel.readFloat();
        LabelHaloColor = parcel.readInt();
        LabelHaloFillOpacity = parcel.readInt();
        LabelColor = parcel.readInt();
        labelSpaceAround = parcel.readFloat();
        // Displacements travel as strings so that null, meaning unset, stays distinct from an
        // explicit 0.
        String displacementXS = parcel.readString();
        if (displacementXS != null) {
            displacementX = Float.valueOf(displacementXS);
        }
        String displacementYS = parcel.readString();
        if (displacementYS != null) {
            displacementY = Float.valueOf(displacementYS);
        }
        maxDisplacement = parcel.readFloat();
        linePlacement = (parcel.readInt() == 1);
        followLine = (parcel.readInt() == 1);
        perpendicularOffset = parcel.readFloat();
        // The rotation kind: 1 a fixed angle, 2 an attribute, anything else auto.
        int rotationKind = parcel.readInt();
        if (rotationKind == 1) {
            rotationType = new LabelRotation.FixedValue(parcel.readFloat());
        } else if (rotationKind == 2) {
            rotationType = new LabelRotation.ValueFromAttribute(parcel.readString());
        }

        // The typeface is not parcelled. It is rebuilt here from the restored style and weight,
        // because the direct field writes above bypass the setters that would otherwise rebuild
        // it.
        updateLabelFontTypeface();
    }

    /**
     * @return the perpendicularOffset. jesli nie ma to 0
     */
    public float getPerpendicularOffset() {
        return perpendicularOffset;
    }

    /**
     * ustawianie przesunięcia prostopadłego od linii
     *
     * @param perpendicularOffset the perpendicularOffset to set
     */
    public void setPerpendicularOffset(float perpendicularOffset) {
        this.perpendicularOffset = perpendicularOffset;
    }

    public boolean isLinePlacement() {
        return linePlacement;
    }

    /**
     * ustawianie czy lokować etykiety przy liniach
     *
     * @param linePlacement the linePlacement to set
     */
    public void setLinePlacement(boolean linePlacement) {
        this.linePlacement = linePlacement;
    }

    public boolean isFollowLine() {
        return followLine;
    }

    /**
     * ustawianie czy etykieta ma podażać za kształtem linii
     *
     * @param followLine the boolean to set
     */
    public void setFollowLine(boolean followLine) {
        this.followLine = followLine;
    }

    public boolean isLabelGrouping() {
        return LabelGrouping;
    }

    public LabelContent getLabelContent() {
        return labelContent;
    }

    public float getLabelHaloRadius() {
        return LabelHaloRadius;
    }

    public void setLabelContent(LabelContent labelContent) {
        this.labelContent = labelContent;
    }

    /**
     * Ustawianie grupowania etykiet
     */
    public void setLabelGrouping(boolean LabelGrouping) {
        this.LabelGrouping = LabelGrouping;
    }

    /**
     * <p> Ustawia styl czcionki etykiety </p>
     */
    public void setLabelFontStyle(String LabelFontStyle) {
        // Always recomputes the typeface, even when the style is unchanged; the paints are reset
        // only if the resulting typeface differs.
        this.LabelFontStyle = LabelFontStyle;
        updateLabelFontTypeface();
    }

    public String getLabelFontStyle() {
        return LabelFontStyle;
    }

    public float getLabelFontSize() {
        return labelFontSize;
    }

    public String getLabelFontWeight() {
        return LabelFontWeight;
    }

    public int getLabelHaloColor() {
        return LabelHaloColor;
    }

    public int getLabelHaloFillOpacity() {
        return LabelHaloFillOpacity;
    }

    public int getLabelColor() {
        return LabelColor;
    }

    public float getMaxDisplacement() {
        return maxDisplacement;
    }

    public void setMaxDisplacement(float maxDisplacement) {
        this.maxDisplacement = maxDisplacement;
    }

    /**
     * Ustawia wielkosc czcionki etykiety
     */
    public void setLabelFontSize(float LabelFontSize) {
        // Skips the typeface rebuild when the size is unchanged; a new size drops both cached
        // Paint objects, which hold the text size.
        if (this.labelFontSize != LabelFontSize) {
            this.labelFontSize = LabelFontSize;
            updateLabelFontTypeface();
            resetLabelHaloPaint();
            resetLabelPaint();
        }
    }

    /**
     * Replaces any attribute-based or automatic rotation with a fixed angle.
     */
    public void setRotationValue(float rotationValue){
        rotationType = new LabelRotation.FixedValue(rotationValue);
    }

    /**
     * Rotation will come from the named attribute instead of a fixed angle.
     */
    public void setRotationAttribute(String rotationAttributeName) {
        rotationType = new LabelRotation.ValueFromAttribute(rotationAttributeName);
    }

    public LabelRotation.RotationType getRotationType(){
        return rotationType;
    }

    public float getLabelSpaceAround() {
        return labelSpaceAround;
    }

    public void setLabelSpaceAround(float labelSpaceAround) {
        // A value of -1 asks for automatic computation; no paint reads this value, so nothing is
        // reset.
        this.labelSpaceAround = labelSpaceAround;
    }

    /**
     * <p> Ustawia grubosc czcionki</p>
     */
    public void setLabelFontWeight(String LabelFontWeight) {
        // The typeface is rebuilt only when the weight string actually changes.
        if (!StringUtils.equals(this.LabelFontWeight, LabelFontWeight)) {
            this.LabelFontWeight = LabelFontWeight;
            updateLabelFontTypeface();
        }
    }

    public void setLabelAnchorPointX(String LabelAnchorPointXStr) {
        // A non-numeric string throws NumberFormatException and null throws NullPointerException;
        // in both cases the old value stays.
        LabelAnchorPointX = Float.valueOf(LabelAnchorPointXStr);
    }

    public void setLabelAnchorPointY(String LabelAnchorPointYStr) {
        LabelAnchorPointY = Float.valueOf(LabelAnchorPointYStr);
    }

    public float getLabelAnchorPointX() {
        return LabelAnchorPointX;
    }

    public float getLabelAnchorPointY() {
        return LabelAnchorPointY;
    }


    /**
     * <p>Ustawia promien <i>halo</i> labela </p>
     */
    public void setLabelHaloRadius(float labelHaloRadius) {
        // Resets both paints: the label paint also reads the halo radius for its stroke width.
        if (!NumberUtils.equals(LabelHaloRadius, labelHaloRadius)) {
            LabelHaloRadius = labelHaloRadius;
            resetLabelHaloPaint();
            resetLabelPaint();
        }
    }


    /**
     * <p>Ustawia kolor <i>halo</i> labela </p>
     */
    public void setLabelHaloFill(String labelHaloColor) {
        // A null or empty string falls back to white. Otherwise Color.parseColor accepts forms
        // such as #RRGGBB or #AARRGGBB and throws IllegalArgumentException for anything it cannot
        // parse. Only the halo paint is reset, because the label paint does not read the halo
        // colour.
        int color = Color.WHITE;
        if (!StringUtils.isNullOrEmpty(labelHaloColor)) {
            color = Color.parseColor(labelHaloColor);
        }
        if (LabelHaloColor != color) {
            LabelHaloColor = color;
            resetLabelHaloPaint();
        }
    }

    public void setLabelHaloFill(int color) {
        // Unlike the string overload, this resets the halo paint even when the colour is
        // unchanged.
        LabelHaloColor = color;
        resetLabelHaloPaint();
    }

    /**
     * <p>Ustawia opacity <i>halo</i> labela </p>
     */
    public void setLabelHaloFillOpacity(float haloOpacity) {
        // Converts an opacity from 0 to 1 into an alpha from 0 to 255: 0.5 gives 127.5, which
        // rounds to 128, and 1.0 gives 255.
        Float opacity = Float.valueOf(haloOpacity * 255);
        int labelHaloFillOpacity = Math.round(opacity);

        if (LabelHaloFillOpacity != labelHaloFillOpacity) {
            LabelHaloFillOpacity = labelHaloFillOpacity;
            resetLabelHaloPaint();
        }
    }

    /**
     * <p> Ustawia kolor </p>
     */
    public void setLabelFillColor(String labelFillColor) {
        // Same fallback and parsing rules as setLabelHaloFill, but only the label paint is reset,
        // and only when the colour changes.
        int color = defaultLabelColor;
        if (!StringUtils.isNullOrEmpty(labelFillColor)) {
            color = Color.parseColor(labelFillColor);
        }
        if (LabelColor != color) {
            LabelColor = color;
            resetLabelPaint();
        }
    }

    public void setLabelFillColor(int labelFillColor) {
        // Always resets the label paint, even when the colour is unchanged.
        LabelColor = labelFillColor;
        resetLabelPaint();
    }

    /**
     * Updates label font
     */
    private void updateLabelFontTypeface() {
        // Matches exact strings: italic with bold gives BOLD_ITALIC, italic alone gives ITALIC,
        // bold alone gives BOLD, and anything else, null included, gives the default typeface.
        Typeface typeface = Typeface.DEFAULT;
        if ((LabelFontStyle != null) && (LabelFontStyle.equals("italic")) && (LabelFontWeight != null) && (LabelFontWeight.equals("bold"))) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        } else if ((LabelFontStyle != null) && (LabelFontStyle.equals("italic"))) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        } else if ((LabelFontWeight != null) && (LabelFontWeight.equals("bold"))) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        }
        // Both paints hold the typeface, so they are dropped only when the typeface really
        // changes.
        if (!LabelFontTypeface.equals(typeface)) {
            LabelFontTypeface = typeface;
            resetLabelHaloPaint();
            resetLabelPaint();
        }
    }

    /**
     * <p>
     * Zwraca obiekt wykorzystywany przy rysowaniu <i>halo</i> labela,
     * jesli jestb  nullem to nie rysuje halolabela
     * </p>
     */
    private Paint labelHaloPaint = null;

    public Paint getLabelHaloPaint() {
        // A null result from createLabelHaloPaint is not kept as a cache hit, so each call
        // rebuilds until the radius becomes positive.
        if (labelHaloPaint != null)
            return labelHaloPaint;
        labelHaloPaint = createLabelHaloPaint();
        return labelHaloPaint;
    }

    private Paint createLabelHaloPaint() {
        // Returns null for a radius of 0 or less.
        if (LabelHaloRadius <= 0f) {
            return null;
        } else {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(LabelHaloColor);
            p.setTextSize(this.labelFontSize);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            // Stroke width equals the radius, so a radius of 3 strokes the text outline 3 pixels
            // wide in the halo colour. The alpha is set after setColor because setColor also
            // replaces the alpha with the colour's own alpha byte.
            p.setStrokeWidth(LabelHaloRadius);
            p.setAlpha(LabelHaloFillOpacity);
            p.setTypeface(LabelFontTypeface);
            return p;
        }
    }

    public void resetLabelHaloPaint() {
        // The next getLabelHaloPaint call builds a fresh paint from the current fields.
        labelHaloPaint = null;
    }

    /**
     * <p> obiekt Paint - wskaznik na obiekt do ustawion etykiety</p>
     */
    private Paint labelPaint = null;

    public Paint getLabelPaint() {
        // Built on first use and reused until resetLabelPaint clears it.
        if (labelPaint != null) {
            return labelPaint;
        }
        labelPaint = createLabelPaint();
        return labelPaint;
    }

    private Paint createLabelPaint() {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(LabelColor);
        p.setTextSize(this.labelFontSize);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        // With a non-zero halo radius the text stroke is three quarters of it, so a radius of 4
        // gives 3; with a zero radius the stroke width is 1.
        if (LabelHaloRadius != 0f) {
            p.setStrokeWidth(LabelHaloRadius * 0.75f);
        } else {
            p.setStrokeWidth(defaultLabelStrokeWidth);
        }
        p.setTypeface(LabelFontTypeface);
        return p;
    }

    public void resetLabelPaint() {
        labelPaint = null;
    }

    // Parcelable implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base class fields come first; the Parcel constructor reads them through super(parcel)
        // before the fields below.
        super.writeToParcel(dest, flags);
        dest.writeString(LabelFontStyle);
        dest.writeFloat(labelFontSize);
        dest.writeString(LabelFontWeight);
        dest.writeInt((LabelGrouping) ? 1 : 0);
        dest.writeParcelable(labelContent, flags);
        dest.writeFloat(LabelAnchorPointX);
        dest.writeFloat(LabelAnchorPointY);
        dest.writeFloat(LabelHaloRadius);
        dest.writeInt(LabelHaloColor);
        dest.writeInt(LabelHaloFillOpacity);
        dest.writeInt(LabelColor);
        dest.writeFloat(labelSpaceAround);
        if (displacementX == null) {
            dest.writeString(null);
        } else {
            dest.writeString(String.valueOf(displacementX));
        }
        if (displacementY == null) {
            dest.writeString(null);
        } else {
            dest.writeString(String.valueOf(displacementY));
        }
        dest.writeFloat(maxDisplacement);
        dest.writeInt((linePlacement) ? 1 : 0);
        dest.writeInt((followLine) ? 1 : 0);
        dest.writeFloat(perpendicularOffset);
        // Rotation is written as a kind tag (1 for fixed with its angle, 2 for attribute with its
        // name, 0 otherwise), matching the reads in the Parcel constructor.
        if (rotationType instanceof LabelRotation.FixedValue) {
            dest.writeInt(1);
            dest.writeFloat(((LabelRotation.FixedValue) rotationType).getValue());
        } else if (rotationType instanceof LabelRotation.ValueFromAttribute) {
            dest.writeInt(2);
            dest.writeString(((LabelRotation.ValueFromAttribute) rotationType).getAttribute());
        } else {
            dest.writeInt(0);
        }
    }


    public void setLabelDisplacementX(Float displacementX) {
        // Null clears the displacement; the getters then report 0.
        this.displacementX = displacementX;
    }

    public void setLabelDisplacementY(Float displacementY) {
        this.displacementY = displacementY;
    }

    public Float getDisplacementX() {
        // Returns 0 rather than null when unset, so callers cannot tell an unset displacement from
        // an explicit 0.
        return displacementX == null ? 0 : displacementX;
    }

    public Float getDisplacementY() {
        return displacementY == null ? 0 : displacementY;
    }
}
