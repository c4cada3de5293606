package pl.com.norveno.android.libs.security.utils;

import java.util.HashMap;

/**
 * Converts between bytes and hex strings. Output is lowercase, and input accepts either case.
 */
public final class HexStringByteConverter
{

    private static HashMap<Character, Integer> charToByte = new HashMap<>();

    static
    {
        charToByte.put('0', 0x0);
        charToByte.put('1', 0x1);
        charToByte.put('2', 0x2);
        charToByte.put('3', 0x3);
        charToByte.put('4', 0x4);
        charToByte.put('5', 0x5);
        charToByte.put('6', 0x6);
        charToByte.put('7', 0x7);
        charToByte.put('8', 0x8);
        charToByte.put('9', 0x9);

        charToByte.put('a', 0xa);
        charToByte.put('b', 0xb);
        charToByte.put('c', 0xc);
        charToByte.put('d', 0xd);
        charToByte.put('e', 0xe);
        charToByte.put('f', 0xf);

        charToByte.put('A', 0xa);
        charToByte.put('B', 0xb);
        charToByte.put('C', 0xc);
        charToByte.put('D', 0xd);
        charToByte.put('E', 0xe);
        charToByte.put('F', 0xf);
    }

    /**
     * 
     * @param bytes
     * @return {@code null} if bytes is {@code null}. The string if conversion was successful.
     */
    public static String fromBytes(byte[] bytes)
    {
        if (bytes == null)
            return null;

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bytes.length; i++)
            sb.append(byteToChars(bytes[i]));

        return sb.toString();
    }

    /**
     * 
     * @param str
     * @return {@code null} if the sequence is null. An array of bytes when conversion was successful. Simple alghorytm.
     * @throws IllegalArgumentException
     *             when unsupported character is found in the string.
     */
    public static byte[] toBytes(CharSequence str)
    {
        if (str == null)
            return null;

        int length = str.length();

        // For example, a length of 5 gives 3 bytes.
        byte[] bytes = new byte[(length + 1) / 2];

        // j advances one character for the leading odd nibble and two characters per full byte.
        // For example, "abc" becomes {0x0a, 0xbc}.
        for (int i = 0, j = 0; i < bytes.length; i++)
        {
            // an odd-length string gets its leading character as a single nibble
            if (i == 0 && length % 2 == 1)
            {
                bytes[i] = (byte) charToInteger(str.charAt(j++));
            }
            else
            {
                // Java evaluates the two operands left to right, so the high nibble is read first.
                bytes[i] = (byte) (16 * charToInteger(str.charAt(j++)) + charToInteger(str.charAt(j++)));
            }
        }

        return bytes;
    }

    private static String byteToChars(byte b)
    {
        // The mask turns negative bytes into 0..255. For example, (byte)-1 becomes 255, which is
        // "ff".
        int i = b & 0xff;

        String str = Integer.toHexString(i);

        if (i < 16) // Integer.toHexString could have show '4' instead of '04'
            return "0" + str;

        return str;
    }

    /**
     * 
     * @param c
     *            One of: 0..9, a..f, A..F
     * @return
     * @throws IllegalArgumentException
     *             for unsupported character
     */
    private static int charToInteger(char c)
    {
        Integer i = charToByte.get(Character.valueOf(c));

        if (i == null)
            throw new IllegalArgumentException(String.format("Unexpected character '%c'", c));

        return i.intValue();
    }
}
