/*
 * Parcelable holder for classification style options: a column name, a class count, a color array
 * and a color count, so they can be passed through a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.os.Parcel;
import android.os.Parcelable;

public class ClassificationSettings implements Parcelable {
    String columnName;
    int numberOfClasses;
    /**
     * The constructor, setColors and getColors store and return this array reference as is.
     * Nothing here ties numberOfColor to its length.
     */
    int[] colors;
    int numberOfColor;

    public static final Parcelable.Creator<ClassificationSettings> CREATOR = new Parcelable.Creator<ClassificationSettings>()
    {
        public ClassificationSettings createFromParcel(Parcel pIn)
        {
            return new ClassificationSettings(pIn);
        }

        public ClassificationSettings[] newArray(int pSize)
        {
            return new ClassificationSettings[pSize];
        }
    };

    /**
     * Reads a string, an int, an int array and an int in exactly the order writeToParcel writes
     * them. Reordering either side corrupts every later field.
     */
    public ClassificationSettings(Parcel pIn)
    {
        columnName = pIn.readString();
        numberOfClasses = pIn.readInt();
        // createIntArray pairs with writeIntArray and returns null when a null array was written.
        colors = pIn.createIntArray();
        numberOfColor = pIn.readInt();
    }

    /**
     * Leaves columnName and colors null and both counts at 0.
     */
    public ClassificationSettings(){

    }

    public ClassificationSettings(String columnName, int numberOfClasses, int[] colors,
            int numberOfColor) {
        this.columnName = columnName;
        this.numberOfClasses = numberOfClasses;
        this.colors = colors;
        this.numberOfColor = numberOfColor;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setNumberOfClasses(int numberOfClasses) {
        this.numberOfClasses = numberOfClasses;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setNumberOfColor(int numberOfColor) {
        this.numberOfColor = numberOfColor;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getNumberOfClasses() {
        return numberOfClasses;
    }

    public int[] getColors() {
        return colors;
    }

    public int getNumberOfColor() {
        return numberOfColor;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(columnName);
        dest.writeInt(numberOfClasses);
        dest.writeIntArray(colors);
        dest.writeInt(numberOfColor);
    }
}
