package pl.com.norveno.android.libs.security.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Class to hold the bytes with their length.<br><br>
 * 
 * The length is stored as a 32-bit number 
 * in big endian order and put in the array before actual data.<br><br>
 * 
 * The word 'total bytes' is mean all bytes of data plus 4-bytes 
 * of stored data length.
 */
public final class BytesWithLength
{
    /**
     * Layout is a 4-byte big-endian length N followed by exactly N data bytes, so the array length
     * is always 4 + N.
     */
    private final byte[] bytesWithLength;
    
    public BytesWithLength(byte[] bytesWithLength) 
    {
        if (bytesWithLength == null || bytesWithLength.length < 4)
            throw new IllegalArgumentException("Bytes with length cannot be shorter than 4 bytes");
        
        int bytesLength = getIntFromBytes(bytesWithLength, 0);
        
        // N must be between 0 and 10,000. Input bytes beyond 4 + N are ignored.
        if (bytesLength < 0 || bytesLength > 10_000)
            throw new IllegalArgumentException("Bytes has ivalid length: " + bytesLength);
        
        this.bytesWithLength = new byte[4 + bytesLength];
        
        // This throws if the input holds fewer than 4 + N bytes. For example, header 00 00 00 05
        // with only 3 data bytes fails here.
        System.arraycopy(bytesWithLength, 0, this.bytesWithLength, 0, 4 + bytesLength);
    }
    
    /**
     *  Just leave for convenience.
     */
    public BytesWithLength(BytesWithLength bytesWithLength)
    {
        // The argument must not be null. The copy is re-validated by the main constructor.
        this(bytesWithLength.bytesWithLength); 
    }
    
    /**
     * 
     * @return <em>Data length</em> contained in the object, not a length of array inside the object. 
     */
    public int length()
    {
        // The length is read back from the header on each call.
        return getIntFromBytes(bytesWithLength, 0);
    }
    
    private static int getIntFromBytes(byte[] buff, int offset)
    {
        return ByteBuffer.wrap(buff, offset, 4).getInt();
    }
    
    public static BytesWithLength fromBytes(byte[] data)
    {
        return fromBytes(data, 0, data.length);
    }
    
    public static BytesWithLength fromBytes(byte[] data, int offset, int length)
    {
        if (offset < 0)
            throw new IllegalArgumentException("Offset cannot be less than zero");
        
        if (length < 0)
            throw new IllegalArgumentException("Length cannot be less than zero");
        
        // A length over 10,000 passes these checks but is rejected by the constructor.
        if (data == null || data.length < offset + length)
            throw new IllegalArgumentException("Bytes array cannot be shorter than (offset+length)");
        
        byte[] bytesWithLength = new byte[4 + length];

        // putInt leaves the position at 4, so rewind is needed before the header can be read back
        // into the array. For example, length 5 gives 00 00 00 05.
        ByteBuffer bb = putIntToByteBuffer(length);
        ((Buffer) bb).rewind();
        bb.get(bytesWithLength, 0, 4);

        System.arraycopy(data, offset, bytesWithLength, 4, length);
        
        // The constructor copies the array again, so the returned object shares no array with the
        // caller.
        return new BytesWithLength(bytesWithLength);
    }

    /**
     * 
     * @return Only the received data (without data length prepended). 
     */
    public byte[] toBytes()
    {
        byte[] result = new byte[length()];
        System.arraycopy(bytesWithLength, 4, result, 0, result.length);
        return result;
    }
    
    /**
     * 
     * @return All the data in object (including the data length prepended).
     */
    public byte[] getData()
    {
        // A copy is returned so callers cannot change the internal array.
        byte[] copy = new byte[bytesWithLength.length];
        
        System.arraycopy(bytesWithLength, 0, copy, 0, copy.length);
        
        return copy;
    }

    
    private static final ByteBuffer putIntToByteBuffer(int num) {
        return ByteBuffer.allocate(4).putInt(num);
    }
    
}
