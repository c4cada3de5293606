/*
 * Base of every info panel model: a fixed type code plus two titles, one shown while the panel is
 * expanded and one while it is collapsed. Equality and hash use only the runtime class and the
 * type code, so titles and subclass fields never affect them.
 */
package pl.com.norveno.android.mapview.infopanels.models;

import java.util.Objects;

public abstract class InfoModel {
    /**
     * Set once by the subclass constructor and never changed afterwards.
     */
    private final int modelType;
    private String titleOpened;
    private String titleClosed;

    /**
     * Leaves both titles null until set.
     */
    public InfoModel(int modelType) {
        this.modelType = modelType;
    }

    public InfoModel(int modelType, String titleOpened, String titleClosed) {
        this.modelType = modelType;
        this.titleOpened = titleOpened;
        this.titleClosed = titleClosed;
    }

    public int getModelType() {
        return this.modelType;
    }

    public String getTitleOpened() {
        return titleOpened;
    }

    public void setTitleOpened(String titleOpened) {
        this.titleOpened = titleOpened;
    }

    public String getTitleClosed() {
        return titleClosed;
    }

    public void setTitleClosed(String titleClosed) {
        this.titleClosed = titleClosed;
    }

    @Override
    public boolean equals(Object object) {
        if(this == object) return true;
        // The getClass comparison makes a subclass instance unequal to a parent-class instance
        // even when both carry the same type code.
        if(object == null || getClass() != object.getClass()) return false;
        InfoModel that = (InfoModel) object;
        return this.modelType == that.modelType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(modelType);
    }
}
