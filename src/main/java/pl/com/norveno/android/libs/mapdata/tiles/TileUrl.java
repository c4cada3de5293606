/*
 * Identifies a map tile by zoom level, tile column and tile row. It converts that tile between a
 * "zoom/x/y" path string, a single packed long id and an Android Parcel. Instances are immutable:
 * changeTilePosition and clone return new objects. Ordering compares the column, then the row,
 * then the zoom.
 */
package pl.com.norveno.android.libs.mapdata.tiles;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class TileUrl implements Parcelable, Comparable<TileUrl> {
    private final int tileX;
    private final int tileY;
    private final int zoom;
    
    /** Parses a path in the form "zoom/tileX/tileY". */
    public TileUrl(String urlPath){
        // Parts are read in the order zoom, x, y. A part that is not a decimal integer makes
        // Integer.valueOf throw NumberFormatException, and any parts after the third are ignored.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('/');
        splitter.setString(urlPath);
        zoom = Integer.valueOf(splitter.next());
        tileX = Integer.valueOf(splitter.next());
        tileY = Integer.valueOf(splitter.next());
    }

    public TileUrl(int zoom, int tileX, int tileY) {
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public TileUrl changeTilePosition(int newTileX, int newTileY) {
        return new TileUrl(zoom, newTileX, newTileY);
    }

    @Override
    public TileUrl clone() {
        return new TileUrl(zoom, tileX, tileY);
    }

    public String getUrlString() {
        return String.valueOf(zoom) + "/" + String.valueOf(tileX) + "/" + String.valueOf(tileY);
    }

    public long getTileId() {
        long tileId = 0L;
        // Bit layout: tileY uses bits 0-27, tileX bits 28-55 and zoom bits 56-63, so only the low
        // 28 bits of each coordinate and the low 8 bits of zoom are kept. Example: zoom 3, x 5, y
        // 2 gives (3 << 56) | (5 << 28) | 2.
        tileId |= (long)(tileY & 0xFFFFFFF);
        tileId |= (long)(tileX & 0xFFFFFFF) << 28;
        tileId |= (long)(zoom & 0xFF) << 56;

        return tileId;
    }

    public static TileUrl getFromId(long tileId) {
        // The unsigned shift keeps zoom in 0..255 even when bit 63 is set. Ids therefore
        // round-trip for zoom 0-255 and coordinates from 0 to 2^28-1.
        int zoom = (int)(tileId >>> 56);
        int tileX = (int)((tileId >>> 28) & 0xFFFFFFF);
        int tileY = (int)(tileId & 0xFFFFFFF);

        return new TileUrl(zoom, tileX, tileY);
    }


    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
	public String toString() {
		return getUrlString();
	}

	/* -----------------------------------------------------------------
	 * Parcelable
	 ------------------------------------------------------------------ */

    public TileUrl(Parcel parcel){
        // Fields are read in the order writeToParcel writes them (x, y, zoom). Changing one order
        // without the other would swap the values.
        tileX = parcel.readInt();
        tileY = parcel.readInt();
        zoom = parcel.readInt();
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(tileX);
		dest.writeInt(tileY);
		dest.writeInt(zoom);
	}
	
	public static final Parcelable.Creator<TileUrl> CREATOR = new Creator<TileUrl>() {
        @Override
        public TileUrl createFromParcel(Parcel source) {
            return new TileUrl(source);
        }

        @Override
        public TileUrl[] newArray(int count) {
            return new TileUrl[count];
        }
    };

	/* -----------------------------------------------------------------
	 * Comparable
	 ------------------------------------------------------------------ */
	@Override
	public int compareTo(TileUrl another) {
		// Sorts by tileX, then tileY, and only then by zoom, so tiles of different zoom levels
		// interleave. The result is 0 only when all three values match.
		if (tileX < another.tileX)
			return -1;
		else if (tileX > another.tileX)
			return 1;
		else if (tileY < another.tileY)
			return -1;
		else if (tileY > another.tileY)
			return 1;
		else if (zoom < another.zoom)
			return -1;
		else if (zoom > another.zoom)
			return 1;
		else
			return 0;
	}
}
