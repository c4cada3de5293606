/*
 * Carries one result of the update check: the result code and, for successful items, the year
 * range and the import option it applies to. It implements `Parcelable` so lists of items can
 * travel through Android bundles and intents. Only `SUCCESS` items write their range and option
 * into the parcel; other items travel as the result code alone.
 */
package pl.com.norveno.android.amldata.dataimport;

import static pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult.SUCCESS;

import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.amldata.silp.SilpImportOptions;

public class AMLDatabaseWoodUpdateItem implements Parcelable
{
  public final AMLDatabaseImportResult result;
  /**
   * For success the range comes from the check query. It is -1 for both ends when the local table
   * is empty, and null for non-success items.
   */
  public final Integer                 from;
  public final Integer                 to;
  public final SilpImportOptions       importOption;

  public AMLDatabaseWoodUpdateItem(AMLDatabaseImportResult result, Integer from, Integer to,
      SilpImportOptions importOption)
  {
    super();
    this.result = result;
    this.from = from;
    this.to = to;
    this.importOption = importOption;
  }

  /**
   * Must read fields in exactly the order `writeToParcel` writes them, and decide on the same
   * `SUCCESS` test whether the range and option follow.
   */
  protected AMLDatabaseWoodUpdateItem(Parcel in)
  {
    this.result = (AMLDatabaseImportResult) in.readSerializable();
    if (SUCCESS.equals(this.result))
    {
      this.from = in.readInt();
      this.to = in.readInt();
      // Relies on `toString` of the option returning its constant name, which is what `valueOf`
      // looks up.
      this.importOption = SilpImportOptions.valueOf(in.readString());
    }
    else
    {
      this.from = null;
      this.to = null;
      this.importOption = null;
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeSerializable(this.result);
    // A `SUCCESS` item must have non-null `from`, `to` and `importOption`, since they are unboxed
    // and `toString` is called on the option here.
    if (SUCCESS.equals(this.result))
    {
      dest.writeInt(this.from);
      dest.writeInt(this.to);
      dest.writeString(this.importOption.toString());
    }
  }

  @Override
  public int describeContents()
  {
    // Zero means the parcel holds no special objects such as file descriptors.
    return 0;
  }

  public static final Parcelable.Creator<AMLDatabaseWoodUpdateItem> CREATOR = new Parcelable.Creator<AMLDatabaseWoodUpdateItem>()
                                                                                                    {
                                                                                                      @Override
                                                                                                      public AMLDatabaseWoodUpdateItem createFromParcel(
                                                                                                          Parcel in)
                                                                                                      {
                                                                                                        return new AMLDatabaseWoodUpdateItem(
                                                                                                            in);
                                                                                                      }

                                                                                                      @Override
                                                                                                      public AMLDatabaseWoodUpdateItem[] newArray(
                                                                                                          int size)
                                                                                                      {
                                                                                                        return new AMLDatabaseWoodUpdateItem[size];
                                                                                                      }
                                                                                                    };
}
