/*
 * Stand-in for xerces-for-android's mf.javax.xml.transform.stream.StreamSource (the library is not
 * served). It is the JDK's StreamSource, so the JDK's validator reads it.
 */
package mf.javax.xml.transform.stream;

import java.io.InputStream;

public class StreamSource extends javax.xml.transform.stream.StreamSource {

    public StreamSource(InputStream inputStream) {
        super(inputStream);
    }
}
