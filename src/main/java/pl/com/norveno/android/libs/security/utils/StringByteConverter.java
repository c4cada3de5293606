/*
 * Static, non-instantiable helper that encodes strings as UTF-8 and passes null through unchanged.
 */
package pl.com.norveno.android.libs.security.utils;

import java.nio.charset.Charset;

/**
 * Converts between strings and their UTF-8 bytes.
 */
public final class StringByteConverter
{
    /**
     * Looked up once; every Java platform must support UTF-8, so forName does not fail here.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private StringByteConverter() {}

    /**
     * @return {@code null} if str is {@code null}.
     */
    public static byte[] toBytes(String str)
    {
        if (str == null)
            return null;

        return str.getBytes(UTF_8);
    }
}
