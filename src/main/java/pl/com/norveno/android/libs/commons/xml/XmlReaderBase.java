package pl.com.norveno.android.libs.commons.xml;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base class for XML readers. It implements additional reading methods, specific for project.
 * It hides underlying XML parser api.
 * To add specific tag reader from XML file, user should override {@link #readFeed(XmlPullParser)}.
 */

public abstract class XmlReaderBase<T> {
    private static final String TAG = XmlReaderBase.class.getSimpleName();

    /**
     * Entrance point for reading XML from file. See notes on {@link #parseInputStream(InputStream)}.
     *
     * @throws IOException thrown when there was any problems with reading from file or parsing.
     *                     Inheriting classes are allowed to throw exceptions: {@link org.xmlpull.v1.XmlPullParserException},
     *                     subclasses of {@link IOException} or add more serious exceptions like
     *                     {@link AssertionError}.
     */
    public T readFile(File file) throws IOException {
        // Checked up front so a missing file fails with a short message carrying only the file
        // name.
        if (!file.exists())
            throw new FileNotFoundException("No such file: " + file.getName());
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return parseInputStream(inputStream);
        } finally {
            // The stream is null only when the FileInputStream constructor threw, so there is
            // nothing to close then.
            if (inputStream != null)
                inputStream.close();
        }
    }

    /**
     * Entrance point for reading XML from any {@link InputStream}. Underlying XML parser is hidden,
     * and all called delegated calls are executed on {@link org.xmlpull.v1.XmlPullParser}.
     * This method constructs parser, and call {@link #readFeed(XmlPullParser)} which it is assumed in inherited
     * class will populate local lists with parsed data.
     *
     * @throws IOException Rewrapped {@link org.xmlpull.v1.XmlPullParserException}
     */
    public T parseInputStream(InputStream inputStream) throws IOException {
        try {
            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // Namespaces are off, so tag names are matched as written, prefix included, and
            // require() is given a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the XML declaration or the byte order
            // mark.
            parser.setInput(inputStream, null);
            // Moves past the prolog to the root start tag, so readFeed always begins on a
            // START_TAG event.
            parser.nextTag();
            return readFeed(parser);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error while parsing XML: " + e.getMessage());
            // Parse errors leave this method as IOException with the parser exception as cause.
            throw new IOException(e);
        }
    }

    /**
     * Read single XML tag. In inherited classes this method should be overridden, and should call calls on
     * {@link #readTextTag(XmlPullParser, String)} and {@link #readIntegerTag(XmlPullParser, String)} which
     * are able to read data from tag text.
     */
    protected abstract T readFeed(XmlPullParser parser) throws XmlPullParserException, IOException;

    /**
     * Read XML text
     *
     * @throws XmlPullParserException it may be returned because {@link XmlPullParser#getText()} may throw it
     *                                when parser is not on start or text event.
     */
    protected String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // An empty element such as <a></a> yields END_TAG here, so the result is "" and the parser
        // already sits on the end tag.
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
            stringBuilder.append(parser.getText());
            // After the text the parser is moved to the closing tag, which readTextTag then
            // requires.
            parser.nextTag();
        }
        return stringBuilder.toString();
    }

    /**
     * Read integer from tag text. It parsed integer in base 10 using {@link Integer#valueOf(String)}.
     * @throws IOException when the text is not a valid number; the {@link NumberFormatException}
     *                     of {@link Integer#valueOf(String)} is turned into an {@link IOException}.
     */
    protected int readInteger(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // An empty element leaves the text empty, so the number parse below fails with
        // IOException.
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
            stringBuilder.append(parser.getText());
            parser.nextTag();
        }
        try {
            // The text is not trimmed, so " 12" with surrounding whitespace is rejected.
            return Integer.valueOf(stringBuilder.toString());
        } catch (NumberFormatException e) {
            throw new IOException("Not a valid number: " + stringBuilder.toString());
        }

    }

    /**
     * Handy function for skipping unspecified tags.
     */
    protected void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stops at the first END_TAG, which for nested content is the end of the innermost child,
        // not of the tag being skipped.
        while (parser.getEventType() != XmlPullParser.END_TAG)
            parser.next();
    }

    /**
     * Read tag and return it string value.
     */
    protected String readTextTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        // Fails with XmlPullParserException unless the parser is on the start of the named tag.
        parser.require(XmlPullParser.START_TAG, null, tag);
        String text = readText(parser);
        // On return the parser is left on the end tag, so callers advance it themselves.
        parser.require(XmlPullParser.END_TAG, null, tag);
        return text;
    }

    /**
     * Read tag and return it's integer data. See notes on {@link #readInteger(XmlPullParser)}.
     */
    protected int readIntegerTag(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        int integer = readInteger(parser);
        parser.require(XmlPullParser.END_TAG, null, tag);
        return integer;
    }
}
