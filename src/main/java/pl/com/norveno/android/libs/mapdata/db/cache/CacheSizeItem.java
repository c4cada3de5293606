/*
 * A Parcelable pair of a cache kind and its size in bytes; the kind travels as a Serializable enum
 * and the size as a long.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Item representing size of cache database. Holds type of cache and size in
 * bytes.
 * 
 */
public class CacheSizeItem implements Parcelable {

        public final CacheDbExtensions cacheType;
        /**
         * Must be non-null when the item is written to a Parcel, since writeLong unboxes it.
         */
        public Long cacheSize;
        
        public static final Parcelable.Creator<CacheSizeItem> CREATOR = new Parcelable.Creator<CacheSizeItem>() {
            public CacheSizeItem createFromParcel(Parcel in) {
                return new CacheSizeItem(in);
            }

            public CacheSizeItem[] newArray(int size) {
                return new CacheSizeItem[size];
            }
        };

        public CacheSizeItem(CacheDbExtensions cacheType, Long cacheSized) {
            super();
            this.cacheType = cacheType;
            this.cacheSize = cacheSized;
        }

        public CacheSizeItem(Parcel in) {
            // Reads fields in the same order writeToParcel writes them: kind first, then size.
            cacheType = (CacheDbExtensions) in.readSerializable();
            cacheSize = in.readLong();
        }
        
        public void updateSize(Long cacheSize) {
            
            this.cacheSize = cacheSize;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(cacheType);
            dest.writeLong(cacheSize);
        }
    }
