/*
 * Holds the process's heap memory class in megabytes, clamped to 32–192, and derives cache sizes
 * in bytes from it. initInstance must run once before getInstance returns anything but null; a
 * second call throws.
 */
package pl.com.norveno.android.libs.commons.util;

import android.app.ActivityManager;
import android.content.Context;

/** Singleton Object. Provide device memory range.
 * */

public class DeviceMemoryClass {

    private final int deviceMemoryClass;
    private final int memoryClass;

    private static final int MAX_MEMORY_CLASS = 192;
    private static final int MIN_MEMORY_CLASS = 32;

    /**
     * Reads and writes happen only in the synchronized static methods, so they share the class
     * monitor.
     */
    private static DeviceMemoryClass instance = null;

    public static synchronized DeviceMemoryClass getInstance() {
    	return instance;
    }

    public static synchronized void initInstance(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Memory Class instance cannot be initialized twice.");
        }
        instance = new DeviceMemoryClass(context);
    }


    private DeviceMemoryClass(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        deviceMemoryClass = activityManager.getMemoryClass();

        memoryClass = calcMemoryClass(context);
    }


    private int calcMemoryClass(Context context){
        // The clamp takes 256 to 192, 24 to 32, and leaves 64 as 64.
        return deviceMemoryClass >= MAX_MEMORY_CLASS?MAX_MEMORY_CLASS:deviceMemoryClass <= MIN_MEMORY_CLASS ? MIN_MEMORY_CLASS : deviceMemoryClass;
    }

    public int getMemoryClass() {
        return memoryClass;
    }

    /**
     * With memoryClass 64 and percent 25, the result is 67108864 * 25 / 100 = 16777216 bytes;
     * percents above 100 are accepted.
     */
    public int getPercentageCacheSize(int percent){
        if (percent<=0){
            throw new IllegalArgumentException("Percentage size of cache is <= 0");
        }
        return Long.valueOf(calcCacheSize()*percent/100).intValue();
    }


    /** Return Cache Size */
    private long calcCacheSize(){
        // The product is computed as an int and then widened; at the 192 maximum it is 201326592,
        // which fits.
        return 1048576 * memoryClass;
    }
}
