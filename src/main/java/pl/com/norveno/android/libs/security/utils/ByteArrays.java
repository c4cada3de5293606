/*
 * Joins any number of byte arrays into one new array, in argument order.
 */
package pl.com.norveno.android.libs.security.utils;

public final class ByteArrays
{
    public static byte[] append(byte[]... byteArrays)
    {
        if (byteArrays == null)
            return null;

        int totalSize = 0;
        // A null argument list or any null element gives null before anything is allocated; with
        // no arguments the result is an empty array.
        for(byte[] arr : byteArrays) {
            if (arr == null)
                return null;
            
            totalSize += arr.length;
        }
        
        byte[] result = new byte[totalSize];
        
        int pos = 0;
        for(byte[] arr : byteArrays) {
            System.arraycopy(arr, 0, result, pos, arr.length);
            pos += arr.length;
        }
        
        return result;
    }
}
